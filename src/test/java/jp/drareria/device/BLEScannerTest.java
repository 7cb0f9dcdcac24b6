/*
 * Drives BLEScanner through Robolectric's LE scanner shadow, feeding advertisements to its
 * registered callback with Host and recording the delegate's and listener's calls in order. The
 * tests check that only devices advertising a target service UUID are reported, and that a first
 * sighting creates a device while later ones update it. They also check that stale devices drop
 * out after the allowance and that intermittent scanning starts and stops on the looper's clock.
 * Last, they check that an adapter reset waits on the listener's consent.
 */
package jp.drareria.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.drareria.Host;

import static jp.drareria.Host.advertise;
import static jp.drareria.Host.beaconAdvertisement;
import static jp.drareria.Host.scanCallback;
import static jp.drareria.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BLEScannerTest {

    /**
     * Shared by the delegate and the listener: one entry per call, "create", "update" or "scan"
     * followed by the address.
     */
    private final List<String> calls = new ArrayList<>();

    /** Records the delegate's and the listener's calls; the delegate makes a plain BLEDevice. */
    private BLEScanner recordingScanner() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLEScanner scanner = new BLEScanner(RuntimeEnvironment.getApplication());
        // createBLEDevice is expected for an address's first matching advertisement, and
        // updateBLEDevice for each later one.
        scanner.setDelegate(new BLEScanner.BLEScannerDelegate() {
            public BLEDevice createBLEDevice(BluetoothDevice device, int rssi, AdvertiseData advertiseData) {
                calls.add("create " + device.getAddress());
                return new BLEDevice(device, rssi, advertiseData);
            }

            public void updateBLEDevice(BLEDevice device, int rssi, AdvertiseData advertiseData) {
                calls.add("update " + device.getBTDevice().getAddress());
            }
        });
        scanner.setListener(new BLEScanner.BLEScannerListener() {
            public void onScanDevice(BLEDevice device) {
                calls.add("scan " + device.getBTDevice().getAddress());
            }

            // Returning false vetoes any adapter reset.
            public boolean onBluetoothAdapterWillReset() {
                return false;
            }
        });
        return scanner;
    }

    private static UUID uuid(String uuid) {
        return UUID.fromString(uuid);
    }

    @Test
    public void devicesWithATargetServiceAreReportedAndDroppedAfterTheAllowance() throws Exception {
        BLEScanner scanner = recordingScanner();
        // The target list is changed in place through its getter, before the scan starts.
        scanner.getTargetServiceUUIDs().add(uuid("0000fdae-0000-1000-8000-00805f9b34fb"));
        List<ScanFilter> filters = List.of(new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000fdae-0000-1000-8000-00805f9b34fb")).build());
        // The filters are expected to reach the platform scan unchanged, as the assertion after
        // scanCallback checks.
        scanner.setScanFilters(filters);
        scanner.startBLEScan();
        ScanCallback scan = scanCallback();
        assertEquals(filters, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().get(0).scanFilters());
        // Two readings from one address yield create then scan, followed by update then scan.
        advertise(scan, "00:00:00:00:00:01", beaconAdvertisement(1), -60);
        advertise(scan, "00:00:00:00:00:01", beaconAdvertisement(1), -61);
        // The first of these holds only the flags bytes that open beaconAdvertisement. Neither of
        // the two matches a target, and neither is expected to produce any call.
        advertise(scan, "00:00:00:00:00:02", new byte[]{0x02, 0x01, 0x06}, -50);
        advertise(scan, "00:00:00:00:00:03", new byte[]{0x03, 0x03, 0x0F, 0x18}, -50);

        assertEquals(List.of("create 00:00:00:00:00:01", "scan 00:00:00:00:00:01",
                "update 00:00:00:00:00:01", "scan 00:00:00:00:00:01"), calls);
        // One device remains, and its rssi is the latest, -61, even though the recording
        // delegate's update never touches it.
        List<BLEDevice> devices = scanner.getScannedDeviceList();
        assertEquals(1, devices.size());
        assertEquals(-61, devices.get(0).getRssi());

        // After 100 ms, twice the 50 ms allowance, the device is gone from the list.
        scanner.setAllowanceTime(50);
        Thread.sleep(100);
        assertTrue(scanner.getScannedDeviceList().isEmpty());
        scanner.stopBLEScan();
        // Stopping is expected to unregister the callback from the shadow scanner.
        assertFalse(Host.scanning());
    }

    @Test
    public void serviceUuidsOf32And128BitsAreMatched() throws Exception {
        BLEScanner scanner = recordingScanner();
        // No ScanFilter is set here, so matching is left to the scanner's own comparison with
        // these UUIDs.
        scanner.getTargetServiceUUIDs().add(uuid("12345678-0000-1000-8000-00805f9b34fb"));
        scanner.getTargetServiceUUIDs().add(uuid("e2c56db5-dffb-48d2-b060-d0f5a71096e0"));
        scanner.startBLEScan();
        ScanCallback scan = scanCallback();
        advertise(scan, "00:00:00:00:00:01", new byte[]{0x05, 0x05, 0x78, 0x56, 0x34, 0x12}, -60);
        advertise(scan, "00:00:00:00:00:02", new byte[]{0x11, 0x07, (byte) 0xE0, (byte) 0x96, 0x10, (byte) 0xA7,
                (byte) 0xF5, (byte) 0xD0, 0x60, (byte) 0xB0, (byte) 0xD2, 0x48, (byte) 0xFB, (byte) 0xDF,
                (byte) 0xB5, 0x6D, (byte) 0xC5, (byte) 0xE2}, -60);
        // This advertisement differs from the first only in one UUID byte and is expected to be
        // ignored, so the calls hold only addresses 01 and 02.
        advertise(scan, "00:00:00:00:00:03", new byte[]{0x05, 0x05, 0x79, 0x56, 0x34, 0x12}, -60);
        assertEquals(List.of("create 00:00:00:00:00:01", "scan 00:00:00:00:00:01",
                "create 00:00:00:00:00:02", "scan 00:00:00:00:00:02"), calls);
        scanner.stopBLEScan();
    }

    @Test
    public void intermittentScanningTurnsTheScanOnAndOff() throws Exception {
        BLEScanner scanner = recordingScanner();
        // Each waitFor step advances the main looper's clock by 20 ms, so the scan's on and off
        // timers fire without the test waiting out these spans.
        scanner.setScanTime(200);
        scanner.setScanInterval(400);
        scanner.startBLEScan();
        // Seeing the scan on, then off, then on again shows at least one full off-and-on cycle.
        waitFor(Host::scanning);
        waitFor(() -> !Host.scanning());
        waitFor(Host::scanning);
        scanner.stopBLEScan();
    }

    @Test
    public void theAdapterIsResetAfterASilenceUnlessTheListenerVetoes() throws Exception {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // The adapter is TURNING_ON rather than ON, and this test sends no advertisements, so the
        // scanner hears nothing.
        adapter.setState(BluetoothAdapter.STATE_TURNING_ON);
        AtomicInteger asked = new AtomicInteger();
        AtomicBoolean allowed = new AtomicBoolean(false);
        BLEScanner scanner = new BLEScanner(RuntimeEnvironment.getApplication());
        scanner.setListener(new BLEScanner.BLEScannerListener() {
            public void onScanDevice(BLEDevice device) {
            }

            public boolean onBluetoothAdapterWillReset() {
                asked.incrementAndGet();
                return allowed.get();
            }
        });
        // A 200 ms silence is expected to trigger the question to the listener.
        scanner.setDeviceResetInterval(200);
        scanner.setScanInterval(100);
        scanner.setScanTime(100);
        scanner.startBLEScan();
        // The first answer is a veto, so the adapter state must still be TURNING_ON.
        waitFor(() -> asked.get() == 1);
        assertEquals(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.getDefaultAdapter().getState());

        allowed.set(true);
        // Once allowed, the reset brings the adapter to ON. The count of 2 shows that the scanner
        // asks again after a vetoed reset rather than giving up.
        waitFor(() -> BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON);
        assertEquals(2, asked.get());
        scanner.stopBLEScan();
    }
}
