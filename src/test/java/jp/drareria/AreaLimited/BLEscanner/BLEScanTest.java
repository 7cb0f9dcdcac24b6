/*
 * Checks BLEScan's static beacon store as it is fed through the scan callback: which beacon is
 * current and at what RSSI, which advertisements are rejected, and how ties, deletion and expiry
 * are handled. Each test starts a scan on an enabled shadow adapter and takes its callback.
 * Teardown stops the scan and deletes both beacons, because the store is reached through static
 * calls and would otherwise carry entries into the next test.
 */
package jp.drareria.AreaLimited.BLEscanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static jp.drareria.Host.advertise;
import static jp.drareria.Host.beaconAdvertisement;
import static jp.drareria.Host.scanCallback;
import static jp.drareria.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BLEScanTest {

    /**
     * The info strings the store reports after hearing beaconAdvertisement(1) and
     * beaconAdvertisement(2).
     */
    private static final String BEACON_1 = "CE018101000102030405060708090A0B0C0D0E0F0000";
    private static final String BEACON_2 = "CE018102000102030405060708090A0B0C0D0E0F0000";

    private BLEScan bleScan;
    private ScanCallback scan;

    @Before
    public void startScanning() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bleScan = new BLEScan(RuntimeEnvironment.getApplication());
        bleScan.startBLEScan();
        scan = scanCallback();
    }

    @After
    public void stopScanning() {
        bleScan.stopBLEScan();
        BLEScan.deleteBeaconInfo(BEACON_1);
        BLEScan.deleteBeaconInfo(BEACON_2);
    }

    /** A device's first advertisement makes it known to the scanner, the next ones are stored. */
    private void hear(String address, byte[] advertisement, int rssi) {
        advertise(scan, address, advertisement, rssi);
        advertise(scan, address, advertisement, rssi);
    }

    @Test
    public void theStrongestTargetBeaconIsCurrentUntilItExpires() throws Exception {
        // Expiry runs again once a stopped scan starts again.
        bleScan.stopBLEScan();
        bleScan.startBLEScan();
        scan = scanCallback();
        // Taken before the first advertisement, so the expiry check below measures from the
        // earliest moment the beacon could have been stored.
        long heard = System.currentTimeMillis();
        hear("00:00:00:00:00:01", beaconAdvertisement(1), -70);
        hear("00:00:00:00:00:02", beaconAdvertisement(2), -60);

        // The stronger beacon, at -60 against -70, is current.
        assertEquals(BEACON_2, BLEScan.getCurrentBeaconInfo());
        assertEquals(-60, BLEScan.getCurrentBeaconRSSI(BEACON_2));
        // With a limit, -60 passes -65 but fails -55, and a failure returns an empty string.
        assertEquals(BEACON_2, BLEScan.getCurrentBeaconInfo(-65));
        assertEquals("", BLEScan.getCurrentBeaconInfo(-55));

        BLEScan.deleteBeaconInfo(BEACON_2);
        // A beacon absent from the store reads as -128.
        assertEquals(-128, BLEScan.getCurrentBeaconRSSI(BEACON_2));
        assertEquals(BEACON_1, BLEScan.getCurrentBeaconInfo());

        // BEACON_1 is never deleted, so the store can empty only by expiry, which must come six
        // seconds or more after the beacon was heard.
        waitFor(() -> BLEScan.getCurrentBeaconInfo().isEmpty());
        assertTrue(System.currentTimeMillis() - heard >= 6000);
    }

    @Test
    public void onlyTheTargetBeaconWithAnRssiIn127To0IsStored() {
        // Each pair gives an index and a value to overwrite in an otherwise valid advertisement,
        // and every such copy must be rejected; each copy uses its own address, so none is taken
        // for a device already known.
        int[][] changes = {{5, 0x00}, {6, 0x00}, {7, 0x16}, {9, 0x00}, {10, 0x00}, {11, 0x01}};
        for (int[] change : changes) {
            byte[] advertisement = beaconAdvertisement(1);
            advertisement[change[0]] = (byte) change[1];
            hear("00:00:00:00:01:" + (10 + change[0]), advertisement, -50);
        }
        // The first 30 bytes of a valid advertisement, which must also be rejected.
        byte[] tooShort = new byte[30];
        System.arraycopy(beaconAdvertisement(1), 0, tooShort, 0, 30);
        hear("00:00:00:00:01:99", tooShort, -50);
        assertEquals("", BLEScan.getCurrentBeaconInfo());

        // RSSI 1 lies above the accepted range and -128 below it, so neither beacon becomes
        // current.
        hear("00:00:00:00:00:01", beaconAdvertisement(1), 1);
        hear("00:00:00:00:00:02", beaconAdvertisement(2), -128);
        assertEquals("", BLEScan.getCurrentBeaconInfo());
        // 0, the top of the range, is stored.
        hear("00:00:00:00:00:02", beaconAdvertisement(2), 0);
        assertEquals(0, BLEScan.getCurrentBeaconRSSI(BEACON_2));
    }

    @Test
    public void onEqualRssiTheBeaconStoredLastWins() throws Exception {
        hear("00:00:00:00:00:01", beaconAdvertisement(1), -60);
        // Keeps the two stores from landing in the same millisecond, so one of them is clearly the
        // later.
        Thread.sleep(10);
        hear("00:00:00:00:00:02", beaconAdvertisement(2), -60);
        assertEquals(BEACON_2, BLEScan.getCurrentBeaconInfo());

        BLEScan.deleteBeaconInfo(BEACON_1);
        Thread.sleep(10);
        // One advertisement is enough here because the address is already known from the earlier
        // hear; stored after BEACON_2 at the same -60, BEACON_1 becomes current.
        advertise(scan, "00:00:00:00:00:01", beaconAdvertisement(1), -60);
        assertEquals(BEACON_1, BLEScan.getCurrentBeaconInfo());
    }
}
