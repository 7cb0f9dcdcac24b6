/*
 * Drives BeaconManager through Robolectric's LE scanner. The test starts a scan and feeds
 * advertisements to the registered callback through Host. It then checks that only the iBeacon is
 * listed, with its fields, averaged signal and distance. Last, it checks that the beacon drops out
 * once its allowance runs out.
 */
package jp.drareria.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static jp.drareria.Host.advertise;
import static jp.drareria.Host.beaconAdvertisement;
import static jp.drareria.Host.scanCallback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {

    /** An iBeacon advertisement: UUID E2C56DB5-DFFB-48D2-B060-D0F5A71096E0, major 258, minor 3, -59 dBm at 1 m. */
    private static final byte[] IBEACON = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
            (byte) 0xE2, (byte) 0xC5, 0x6D, (byte) 0xB5, (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2,
            (byte) 0xB0, 0x60, (byte) 0xD0, (byte) 0xF5, (byte) 0xA7, 0x10, (byte) 0x96, (byte) 0xE0,
            0x01, 0x02, 0x00, 0x03, (byte) 0xC5};

    @Test
    public void iBeaconsAreListedWithAnAveragedRssiAndADistance() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BeaconManager manager = new BeaconManager(RuntimeEnvironment.getApplication());
        manager.startBeaconScan();
        // scanCallback blocks, idling the main looper, until the manager's scan has registered its
        // callback.
        ScanCallback scan = scanCallback();
        // Two readings from one address, -60 and -70, make one entry whose expected rssi is their
        // mean, -65. The third address sends the FDAE advertisement, which is expected not to be
        // listed.
        advertise(scan, "00:00:00:00:00:0A", IBEACON, -60);
        advertise(scan, "00:00:00:00:00:0A", IBEACON, -70);
        advertise(scan, "00:00:00:00:00:0B", beaconAdvertisement(1), -50);

        List<Beacon> beacons = manager.getScannedBeaconList();
        assertEquals(1, beacons.size());
        Beacon beacon = beacons.get(0);
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", beacon.getUuid());
        assertEquals(258, (int) beacon.getMajor());
        assertEquals(3, (int) beacon.getMinor());
        assertEquals(-59, (int) beacon.getMeasuredPower());
        assertEquals(-65, beacon.getRssi());
        // The expected distance follows from the measured power and the mean: (-59 - -65) / 20 =
        // 0.3, and 10^0.3 ≈ 2.0.
        assertEquals(Math.pow(10, 6 / 20.0), beacon.getDistance(), 1e-9);

        // The manager's settings are the scanner's: a beacon unheard for longer than the allowance goes.
        manager.setAllowanceTime(50);
        // Sleeping 100 ms, twice the 50 ms allowance, puts the last reading past the limit.
        Thread.sleep(100);
        assertTrue(manager.getScannedBeaconList().isEmpty());
        manager.stopBeaconScan();
    }
}
