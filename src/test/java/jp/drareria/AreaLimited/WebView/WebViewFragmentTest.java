/*
 * Runs the app against two stub servers launched as separate Java processes from stubs/, waited
 * for on ports 8080 and 9080; the dispatcher reads a properties file that the tests edit. Each
 * test starts from the default properties, with location granted, Bluetooth on, the activity
 * resumed and the base page loaded. Tests feed beacon advertisements into the scan callback and
 * check which page the web view loads. They also check how failures and empty answers from the
 * dispatcher are handled, and how the WebViewClient treats links, authentication, HTTP errors and
 * navigation.
 */
package jp.drareria.AreaLimited.WebView;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;

import jp.drareria.AreaLimited.BLEscanner.BLEScan;
import jp.drareria.AreaLimited.MainActivity;
import jp.drareria.AreaLimited.Preferences.UUIDPreferences;
import jp.drareria.AreaLimited.R;

import static jp.drareria.Host.advertise;
import static jp.drareria.Host.beaconAdvertisement;
import static jp.drareria.Host.scanCallback;
import static jp.drareria.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Page dispatch against the dispatcher and proxy stubs (stubs/), which this test starts. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * Prefix of every page URL the tests expect the web view to load.
     */
    private static final String SERVER = "http://127.0.0.1:8080/AreaLimitedManager/";
    /**
     * The default dispatcher data knows the first beacon and not the second, which
     * theNearestBeaconsPageIsDispatched relies on.
     */
    private static final String KNOWN_BEACON = "CE018101000102030405060708090A0B0C0D0E0F0000";
    private static final String UNKNOWN_BEACON = "CE018102000102030405060708090A0B0C0D0E0F0000";

    /**
     * Temporary copy of the dispatcher's data, shared by all tests and reset before each one.
     */
    private static Path data;
    private static Process dispatcher;
    private static Process proxy;

    @BeforeClass
    public static void startStubs() throws Exception {
        data = Files.createTempFile("dispatcher", ".properties");
        // The stubs run from their source files; the dispatcher gets the data file's path as its
        // argument, so tests steer it by rewriting that file.
        dispatcher = start("stubs/DispatcherStub.java", data.toString());
        proxy = start("stubs/ProxyStub.java");
        // Both ports must accept connections before any test runs.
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
        // Uses the java binary of the JVM running the tests, so the stubs run on the same Java
        // installation.
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        System.arraycopy(source, 0, command, 1, source.length);
        // inheritIO sends the stubs' output to the test's own console.
        return new ProcessBuilder(command).inheritIO().start();
    }

    private static void waitForPort(int port) throws InterruptedException {
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                // Polls every 100 ms; after 302 failed connects, about 30 seconds, the stub is
                // taken as not started.
                if (tries > 300) throw new AssertionError("stub on port " + port + " did not start");
                Thread.sleep(100);
            }
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    /** Starts the app and waits for the base page, which the dispatcher names. */
    @Before
    public void startApp() throws Exception {
        // Restores the default data before each test, since tests append to the file or delete it;
        // with REPLACE_EXISTING the copy also recreates a deleted file.
        Files.copy(Paths.get("stubs/dispatcher.properties"), data, StandardCopyOption.REPLACE_EXISTING);
        // Granted and enabled up front, so no permission or Bluetooth dialog interrupts start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).create().start();
        activity = controller.get();
        webView = activity.findViewById(R.id.webViewCustom);
        web = shadowOf(webView);
        // The device's web view reports the blank page as about:blank.
        web.pushEntryToHistory("about:blank");
        controller.resume().visible();
        waitFor(() -> (SERVER + "base.html").equals(web.getLastLoadedUrl()));
    }

    @After
    public void stopApp() {
        // The beacon store is static, so the beacon heard in a test is removed before the next
        // test begins.
        BLEScan.deleteBeaconInfo(KNOWN_BEACON);
        controller.pause().stop().destroy();
    }

    @Test
    public void theNearestBeaconsPageIsDispatched() throws Exception {
        // The user follows a link to the trigger page; a beacon the dispatcher doesn't know is heard.
        web.pushEntryToHistory(SERVER + "trigger.html");
        ScanCallback scan = scanCallback();
        long heard = System.currentTimeMillis();
        // Two advertisements from one address, as the scanner needs before it stores a beacon.
        advertise(scan, "00:11:22:33:44:66", beaconAdvertisement(2), -60);
        advertise(scan, "00:11:22:33:44:66", beaconAdvertisement(2), -60);
        // The unknown beacon is stored at first, with its RSSI.
        assertEquals(-60, BLEScan.getCurrentBeaconRSSI(UNKNOWN_BEACON));
        waitFor(() -> BLEScan.getCurrentBeaconRSSI(UNKNOWN_BEACON) == -128);
        // Reaching -128 well inside the six seconds a stored beacon lasts shows it was removed,
        // not left to expire.
        assertTrue("forgotten, not expired", System.currentTimeMillis() - heard < 6000);

        // A registered beacon, strong enough for its page's limitRssi of -80.
        advertise(scan, "00:11:22:33:44:55", beaconAdvertisement(1), -70);
        advertise(scan, "00:11:22:33:44:55", beaconAdvertisement(1), -70);
        // The dispatched page carries this app's UUID as the uuid query parameter, so the wait
        // compares against the exact URL.
        String page = SERVER + "page1.html?uuid=" + UUIDPreferences.loadUUIDPreferences(activity);
        waitFor(() -> page.equals(web.getLastLoadedUrl()));

        // Back on the trigger page, the dispatcher can't answer: the error page shows.
        web.pushEntryToHistory(SERVER + "trigger.html");
        // With its data file gone, the dispatcher cannot answer.
        Files.delete(data);
        waitFor(() -> web.getLastLoadDataWithBaseURL().data.contains("error.png"));
        // The error page is loaded as data with the drawable resources as its base URL, so its
        // error.png reference resolves there.
        assertEquals("file:///android_res/drawable/", web.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void anEmptyListWithSpacesLeavesDispatchRunning() throws Exception {
        // Appends a line giving the known beacon an empty list with a space inside; the default
        // file is put back later in this test.
        Files.write(data, ("beacon." + KNOWN_BEACON + "=[ ]\n").getBytes(), StandardOpenOption.APPEND);
        web.pushEntryToHistory(SERVER + "trigger.html");
        ScanCallback scan = scanCallback();
        advertise(scan, "00:11:22:33:44:55", beaconAdvertisement(1), -70);
        advertise(scan, "00:11:22:33:44:55", beaconAdvertisement(1), -70);
        // Waits a full second with no other condition, leaving the dispatcher time to return the
        // empty list while that line is still in the file.
        long answered = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > answered);

        // With the default data back, the known beacon's page must still arrive, which shows
        // dispatch kept running after the empty list.
        Files.copy(Paths.get("stubs/dispatcher.properties"), data, StandardCopyOption.REPLACE_EXISTING);
        String page = SERVER + "page1.html?uuid=" + UUIDPreferences.loadUUIDPreferences(activity);
        waitFor(() -> page.equals(web.getLastLoadedUrl()));
    }

    @Test
    public void aProxyThatRefusesTheConnectionIsAConnectError() throws Exception {
        int closed;
        // Binds a free port and closes it at once, leaving a port that refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The task uses that port both as its server port and in its target URL.
        WebViewURLConnAsyncTask task = new WebViewURLConnAsyncTask();
        task.setServerAddress("127.0.0.1");
        task.setServerPort(String.valueOf(closed));
        // The sentinel tells "callback not yet called" apart from a null answer, which is what a
        // refused connection must produce.
        String[] result = {"no answer"};
        task.setOnCallBack(answer -> result[0] = answer);
        task.execute("http://127.0.0.1:" + closed + "/");
        waitFor(() -> !"no answer".equals(result[0]));
        assertNull(result[0]);
    }

    @Test
    public void theBackKeyTheButtonsAndPullToRefreshNavigate() {
        // History is now about:blank, a.html, b.html.
        web.pushEntryToHistory(SERVER + "a.html");
        web.pushEntryToHistory(SERVER + "b.html");
        // The back key steps back one entry and returns false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(SERVER + "a.html", webView.getUrl());
        activity.findViewById(R.id.imageButtonBack).performClick();
        // The back button steps back again, to the blank page.
        assertEquals("about:blank", webView.getUrl());

        // The logo reloads the blank page, and leads elsewhere to the base page.
        activity.findViewById(R.id.imageViewLogo).performClick();
        assertEquals(1, web.getReloadInvocations());
        web.pushEntryToHistory(SERVER + "a.html");
        activity.findViewById(R.id.imageViewLogo).performClick();
        assertEquals(SERVER + "base.html", webView.getUrl());

        ((WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("frameWebView")).onRefresh();
        // Pull-to-refresh reloads the current page, the second reload in this test.
        assertEquals(2, web.getReloadInvocations());
    }

    /**
     * A main-frame GET made with a user gesture, which is all the client callbacks under test
     * read.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The device's networks: Wi-Fi in this state, no mobile connection. */
    private void wifi(NetworkInfo.State state) {
        // Sets both Wi-Fi and mobile, so the connectivity the app sees depends on the chosen Wi-Fi
        // state alone.
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", state));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.DISCONNECTED));
    }

    private static NetworkInfo network(int type, String name, NetworkInfo.State state) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
        // newInstance takes no type name, so the name is set through the private field mTypeName.
        ReflectionHelpers.setField(network, "mTypeName", name);
        return network;
    }

    @Test
    public void pdfMarketAndIntentLinksOpenOtherApps() {
        WebViewClient client = web.getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        wifi(NetworkInfo.State.DISCONNECTED);
        // Offline, a PDF link is not handed to another app, and the error page is loaded instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(SERVER + "guide.pdf")));
        assertEquals("file:///android_res/drawable/", web.getLastLoadDataWithBaseURL().baseUrl);
        wifi(NetworkInfo.State.CONNECTED);
        // Online, the PDF opens in another app with its URL as data; the uppercase extension shows
        // the match ignores case.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(SERVER + "guide.PDF")));
        assertEquals(Uri.parse(SERVER + "guide.PDF"), shadow.getNextStartedActivity().getData());
        // A market link opens as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=jp.example.viewer")));
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());

        String intentUrl = "intent://open/#Intent;scheme=example;S.note=;package=jp.example.viewer;end";
        // With its package not installed, the intent link leads to that package's market page.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(intentUrl)));
        assertEquals(Uri.parse("market://details?id=jp.example.viewer"), shadow.getNextStartedActivity().getData());
        ComponentName viewer = new ComponentName("jp.example.viewer", "jp.example.viewer.Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Once the package has a launcher activity, the same link starts that activity.
        packages.addActivityIfNotPresent(viewer);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(viewer, launcher);
        assertTrue(client.shouldOverrideUrlLoading(webView, request(intentUrl)));
        assertEquals(viewer, shadow.getNextStartedActivity().getComponent());

        // An ordinary page stays in the web view and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(SERVER + "a.html")));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void authRequestsAndErrorsAreAnswered() throws Exception {
        WebViewClient client = web.getWebViewClient();
        ScanCallback scan = scanCallback();
        advertise(scan, "00:11:22:33:44:55", beaconAdvertisement(1), -70);
        advertise(scan, "00:11:22:33:44:55", beaconAdvertisement(1), -70);
        String[] answer = new String[2];
        // With the known beacon stored, the auth request is answered with its info string as both
        // user name and password, and the page reloads once.
        client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username;
                answer[1] = password;
            }
        }, "127.0.0.1", "AreaLimited");
        assertArrayEquals(new String[]{KNOWN_BEACON, KNOWN_BEACON}, answer);
        assertEquals(1, web.getReloadInvocations());

        // A 407 reloads once a beacon exists, else the blank page shows.
        WebResourceResponse proxyAuthRequired = new WebResourceResponse("text/html", "UTF-8", 407,
                "Proxy Authentication Required", Collections.emptyMap(), null);
        client.onReceivedHttpError(webView, request(SERVER + "page1.html"), proxyAuthRequired);
        // The reload after a 407 happens asynchronously, so the test waits for it.
        waitFor(() -> web.getReloadInvocations() == 2);
        BLEScan.deleteBeaconInfo(KNOWN_BEACON);
        // Without a beacon, the same 407 shows the blank page at once.
        client.onReceivedHttpError(webView, request(SERVER + "page1.html"), proxyAuthRequired);
        assertEquals(": about:blank", web.getLastLoadDataWithBaseURL().baseUrl);

        // A connection error shows the error page based on the drawable resources.
        client.onReceivedError(webView, request(SERVER + "page1.html"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "unreachable"; }
        });
        assertEquals("file:///android_res/drawable/", web.getLastLoadDataWithBaseURL().baseUrl);
    }
}
