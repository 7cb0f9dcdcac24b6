/*
 * Builds a beacon from a raw advertisement. It walks the length-prefixed structures until one
 * holds the iBeacon manufacturer payload, then reads UUID, major, minor and measured power from
 * fixed offsets in that payload. Distance comes from measured power and RSSI through
 * estimateDistance, which the averaging wrapper also calls. The scan date is the moment the object
 * is created.
 */
package jp.drareria.beacon;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

/**
 * iBeaconのAdvertiseデータから生成するBeaconクラスです。
 */
public class DefaultBeacon implements Beacon {

    /** Manufacturer Specific DataのAD Type */
    private static final int AD_TYPE_MANUFACTURER = 0xff;
    /** iBeaconの接頭辞（Apple社のCompany ID 0x004C、タイプ0x02、長さ0x15） */
    private static final byte[] IBEACON_PREFIX = {0x4c, 0x00, 0x02, 0x15};

    private final String uuid;
    private final Integer major;
    private final Integer minor;
    private final Integer measuredPower;
    private final int rssi;
    private final Date lastScanDate = new Date();

    private DefaultBeacon(String uuid, int major, int minor, int measuredPower, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    /**
     * iBeaconのAdvertiseデータからBeaconを生成します。
     * @param device デバイス情報
     * @param rssi RSSI
     * @param scanRecord パケットデータ
     * @return ビーコン iBeacon以外の場合はnull
     */
    public static DefaultBeacon createInstance(BluetoothDevice device, int rssi, byte[] scanRecord) {
        int position = 0;
        // Two readable bytes, the length and the type, are needed per structure; a null record, or
        // one with no complete structure header, yields null.
        while (scanRecord != null && position + 1 < scanRecord.length) {
            final int length = scanRecord[position] & 0xff;
            // A zero length marks the padding after the last structure.
            if (length == 0) {
                break;
            }
            // The payload starts after the length and type bytes; a length of 26 or more covers
            // the type byte plus 25 payload bytes, and the array bound is checked before hasPrefix
            // so that its reads stay inside the record.
            final int data = position + 2;
            // 接頭辞4byte + UUID 16byte + Major 2byte + Minor 2byte + 測定電力 1byte
            if ((scanRecord[position + 1] & 0xff) == AD_TYPE_MANUFACTURER && length >= 26
                    && data + 25 <= scanRecord.length && hasPrefix(scanRecord, data)) {
                final ByteBuffer uuidBytes = ByteBuffer.wrap(scanRecord, data + 4, 16);
                // The 16 UUID bytes are read big-endian as two longs and rendered in the dashed
                // lowercase form.
                final String uuid = new UUID(uuidBytes.getLong(), uuidBytes.getLong()).toString();
                final int major = (scanRecord[data + 20] & 0xff) << 8 | (scanRecord[data + 21] & 0xff);
                final int minor = (scanRecord[data + 22] & 0xff) << 8 | (scanRecord[data + 23] & 0xff);
                // The measured-power byte is widened with its sign, so 0xC5 becomes -59.
                return new DefaultBeacon(uuid, major, minor, scanRecord[data + 24], rssi);
            }
            // Skips the length byte plus length bytes: a structure of length 26 at position 0
            // moves position to 27.
            position += length + 1;
        }
        return null;
    }

    private static boolean hasPrefix(byte[] scanRecord, int offset) {
        for (int i = 0; i < IBEACON_PREFIX.length; i++) {
            if (scanRecord[offset + i] != IBEACON_PREFIX[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 測定電力（1mでのRSSI）とRSSIから距離を推定します（対数距離モデル）。
     * @param measuredPower 測定電力
     * @param rssi RSSI
     * @return 距離［m］
     */
    static double estimateDistance(int measuredPower, double rssi) {
        // Log-distance model with exponent 2: measured power -59 and RSSI -79 give 10^(20/20) = 10
        // m, and an RSSI equal to the measured power gives 1 m.
        return Math.pow(10.0, (measuredPower - rssi) / 20.0);
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public Integer getMajor() {
        return major;
    }

    @Override
    public Integer getMinor() {
        return minor;
    }

    @Override
    public double getDistance() {
        return estimateDistance(measuredPower, rssi);
    }

    @Override
    public Integer getMeasuredPower() {
        return measuredPower;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public Date getLastScanDate() {
        return lastScanDate;
    }
}
