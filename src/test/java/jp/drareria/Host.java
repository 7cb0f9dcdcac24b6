package jp.drareria;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part in the tests: advertisements heard by the scanner, and waiting on the app's threads. */
public final class Host {

    private Host() {
    }

    /** Runs the main looper, with the device's clock keeping pace, until the condition holds (10 s at the most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * The target beacon's 31-byte advertisement: flags, service UUID 0xFDAE, then 23 bytes of
     * manufacturer data (company 0x01CE, service id 0x81, lot1, a 16-byte body 00..0F, lot2, opt).
     */
    public static byte[] beaconAdvertisement(int lot1) {
        return new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAE, (byte) 0xFD, 0x17, (byte) 0xFF,
                (byte) 0xCE, 0x01, (byte) 0x81, (byte) lot1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0, 0};
    }

    /** Whether the adapter's LE scanner has a scan running. */
    public static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** The scanner's registered callback, once the app has started scanning. */
    public static ScanCallback scanCallback() throws InterruptedException {
        waitFor(Host::scanning);
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** Hands one advertisement from the device at this address to the callback. */
    public static void advertise(ScanCallback callback, String address, byte[] advertisement, int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, 0L));
    }
}
