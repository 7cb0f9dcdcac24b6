package jp.drareria.AreaLimited.WebView;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import jp.drareria.AreaLimited.BLEscanner.BLEScan;
import jp.drareria.AreaLimited.MainActivity;
import jp.drareria.AreaLimited.Preferences.UUIDPreferences;
import jp.drareria.AreaLimited.R;

import static jp.drareria.Host.advertise;
import static jp.drareria.Host.beaconAdvertisement;
import static jp.drareria.Host.scanCallback;
import static jp.drareria.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Page dispatch against the dispatcher and proxy stubs (stubs/), which this test starts. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    private static final String SERVER = "http://127.0.0.1:8080/AreaLimitedManager/";
    private static final String KNOWN_BEACON = "CE018101000102030405060708090A0B0C0D0E0F0000";
    private static final String UNKNOWN_BEACON = "CE018102000102030405060708090A0B0C0D0E0F0000";

    private static Path data;
    private static Process dispatcher;
    private static Process proxy;

    @BeforeClass
    public static void startStubs() throws Exception {
        data = Files.createTempFile("dispatcher", ".properties");
        Files.copy(Paths.get("stubs/dispatcher.properties"), data, StandardCopyOption.REPLACE_EXISTING);
        dispatcher = start("stubs/DispatcherStub.java", data.toString());
        proxy = start("stubs/ProxyStub.java");
        waitForPort(8080);
        waitForPort(9080);
    }

    @AfterClass
    public static void stopStubs() throws Exception {
        dispatcher.destroy();
        proxy.destroy();
        Files.deleteIfExists(data);
    }

    private static Process start(String... source) throws Exception {
        String[] command = new String[source.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        System.arraycopy(source, 0, command, 1, source.length);
        return new ProcessBuilder(command).inheritIO().start();
    }

    private static void waitForPort(int port) throws InterruptedException {
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (tries > 300) throw new AssertionError("stub on port " + port + " did not start");
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void theNearestBeaconsPageIsDispatched() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webViewCustom);
        ShadowWebView web = shadowOf(webView);
        // The device's web view reports the blank page as about:blank.
        web.pushEntryToHistory("about:blank");
        controller.resume().visible();
        waitFor(() -> (SERVER + "base.html").equals(web.getLastLoadedUrl()));

        // The user follows a link to the trigger page; a beacon the dispatcher doesn't know is heard.
        web.pushEntryToHistory(SERVER + "trigger.html");
        ScanCallback scan = scanCallback();
        advertise(scan, "00:11:22:33:44:66", beaconAdvertisement(2), -60);
        advertise(scan, "00:11:22:33:44:66", beaconAdvertisement(2), -60);
        assertEquals(-60, BLEScan.getCurrentBeaconRSSI(UNKNOWN_BEACON));
        waitFor(() -> BLEScan.getCurrentBeaconRSSI(UNKNOWN_BEACON) == -128);

        // A registered beacon, strong enough for its page's limitRssi of -80.
        advertise(scan, "00:11:22:33:44:55", beaconAdvertisement(1), -70);
        advertise(scan, "00:11:22:33:44:55", beaconAdvertisement(1), -70);
        String page = SERVER + "page1.html?uuid=" + UUIDPreferences.loadUUIDPreferences(activity);
        waitFor(() -> page.equals(web.getLastLoadedUrl()));

        // Back on the trigger page, the dispatcher can't answer: the error page shows.
        web.pushEntryToHistory(SERVER + "trigger.html");
        Files.delete(data);
        waitFor(() -> web.getLastLoadDataWithBaseURL().data.contains("error.png"));
        assertEquals("file:///android_res/drawable/", web.getLastLoadDataWithBaseURL().baseUrl);

        BLEScan.deleteBeaconInfo(KNOWN_BEACON);
        controller.pause().stop().destroy();
    }
}
