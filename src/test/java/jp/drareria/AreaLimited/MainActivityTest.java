/*
 * Drives MainActivity through its Robolectric lifecycle to check startup and each path to
 * scanning. On start the activity shows the splash theme, adds the web view and top bar fragments
 * under their tags, and loads the blank page. It asks for fine location, finishing on a denial and
 * scanning on a grant when the adapter is on. With the adapter off it asks for Bluetooth to be
 * enabled and scans after RESULT_OK but not after a cancel; without an adapter it asks nothing.
 * Scanning state is read through Host.
 */
package jp.drareria.AreaLimited;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;

import jp.drareria.AreaLimited.BLEscanner.BLEScan;

import jp.drareria.AreaLimited.WebView.WebViewFragment;
import jp.drareria.AreaLimited.WebView.WebViewTopBarFragment;
import jp.drareria.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheBlankPageAndADenialFinishes() {
        // Not yet visible: the web view's 100 ms updates wait in its queue.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);

        assertEquals(R.style.SplashTheme, (int) shadow.callGetThemeResId());
        // The fragments are looked up by these tags, so renaming a tag in the activity breaks
        // these checks.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("frameWebView") instanceof WebViewFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("topBarCustom") instanceof WebViewTopBarFragment);
        assertNotNull(activity.findViewById(R.id.imageButtonBack));
        assertNotNull(activity.findViewById(R.id.imageViewLogo));
        WebView webView = activity.findViewById(R.id.webViewCustom);
        assertEquals(": about:blank", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        // Mixed content is expected to be refused, so an HTTPS page cannot load HTTP resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // Fine location is the one permission requested.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial by itself finishes the activity.
        assertTrue(activity.isFinishing());
        // An interrupted request comes back with no results.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        // Reaching this line shows the empty-result call above did not throw; nothing else about
        // it is asserted.
        controller.stop().destroy();
    }

    @Test
    public void aGrantStartsScanning() throws Exception {
        // Enabled before create, so the grant below finds Bluetooth on and can start a scan at
        // once.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A registered callback is taken as proof that the grant started a scan.
        assertNotNull(Host.scanCallback());

        // Stopped right after a start, the scan stays off and the beacon list's cleanup ends.
        controller.start().stop();
        // Leaves background work time to settle before the scan state and the executor are
        // checked.
        Thread.sleep(300);
        assertFalse(Host.scanning());
        // Reads the private fields mBLEScan and mUpdateBeaconListWatchExecuter by name, so
        // renaming either field breaks this test; stopping must have shut that executor down.
        BLEScan bleScan = ReflectionHelpers.getField(controller.get(), "mBLEScan");
        assertTrue(ReflectionHelpers.<ExecutorService>getField(bleScan, "mUpdateBeaconListWatchExecuter").isShutdown());
        controller.destroy();
    }

    @Test
    public void bluetoothOffIsAskedToBeEnabledAndScansOnlyAfterAYes() throws Exception {
        // Pre-granted so that no permission dialog is involved and the pending request is the one
        // to enable Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // The adapter is turned on before the cancel, so a scan starting now would come from
        // ignoring the user's answer, not from the adapter being off.
        adapter.setEnabled(true);
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Thread.sleep(300);
        assertFalse(Host.scanning());

        // The same request answered with RESULT_OK starts a scan.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertNotNull(Host.scanCallback());
        Thread.sleep(100);
        // Stopping the activity ends the scan.
        controller.stop();
        assertFalse(Host.scanning());
        controller.destroy();
    }

    @Test
    public void withoutAnAdapterNothingIsAskedOrScanned() {
        // Robolectric then reports Bluetooth as unsupported, leaving no adapter to enable.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        // No request to enable Bluetooth was started.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        controller.stop().destroy();
    }
}
