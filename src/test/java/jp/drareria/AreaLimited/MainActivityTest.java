package jp.drareria.AreaLimited;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import jp.drareria.AreaLimited.WebView.WebViewFragment;
import jp.drareria.AreaLimited.WebView.WebViewTopBarFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("frameWebView") instanceof WebViewFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("topBarCustom") instanceof WebViewTopBarFragment);
        assertNotNull(activity.findViewById(R.id.imageButtonBack));
        assertNotNull(activity.findViewById(R.id.imageViewLogo));
        WebView webView = activity.findViewById(R.id.webViewCustom);
        assertEquals(": about:blank", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);

        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        controller.stop().destroy();
    }
}
