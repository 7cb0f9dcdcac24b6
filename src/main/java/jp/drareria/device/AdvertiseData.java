/*
 * Keeps the raw advertisement together with the service UUIDs listed in it. parseFromBytes walks
 * the length-prefixed structures, and for each service UUID list type it reads every whole UUID
 * through parseUuid. That method expands the 16- and 32-bit forms onto the Bluetooth base UUID.
 */
package jp.drareria.device;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Advertiseデータ（スキャンレコード）を保持するクラス
 */
public class AdvertiseData {

    /** Bluetooth Base UUID */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    private static final long BASE_UUID_MSB = 0x0000000000001000L;

    /** 受信したままのAdvertiseデータ */
    private final byte[] bytes;

    /** AD構造に列挙されたService UUID 無い場合はnull */
    private List<ParcelUuid> serviceUuids;

    private AdvertiseData(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Advertiseデータを解析する
     * @param scanRecord 受信したAdvertiseデータ
     * @return AdvertiseData
     */
    public static AdvertiseData parseFromBytes(byte[] scanRecord) {
        final AdvertiseData advertiseData = new AdvertiseData(scanRecord);
        final List<ParcelUuid> uuids = new ArrayList<>();
        int position = 0;
        // AD構造：長さ(1byte) + タイプ(1byte) + データ(長さ-1byte)
        while (scanRecord != null && position < scanRecord.length) {
            final int length = scanRecord[position] & 0xff;
            // Stops at the padding, or at a structure whose last byte, at position plus length,
            // would lie past the array.
            if (length == 0 || position + length >= scanRecord.length) {
                break;
            }
            final int type = scanRecord[position + 1] & 0xff;
            // Types 0x02 to 0x07 are the 16-, 32- and 128-bit service UUID lists; every other type
            // gives 0 and its data is skipped.
            final int uuidSize = type == 0x02 || type == 0x03 ? 2
                    : type == 0x04 || type == 0x05 ? 4
                    : type == 0x06 || type == 0x07 ? 16 : 0;
            // The payload runs from position+2 to position+length inclusive; for length 5 and type
            // 0x03 at position 0, UUIDs are read at offsets 2 and 4, and trailing bytes too few
            // for a whole UUID are ignored.
            for (int offset = position + 2; uuidSize > 0 && offset + uuidSize <= position + length + 1; offset += uuidSize) {
                uuids.add(parseUuid(scanRecord, offset, uuidSize));
            }
            position += length + 1;
        }
        advertiseData.serviceUuids = uuids.isEmpty() ? null : uuids;
        return advertiseData;
    }

    /**
     * リトルエンディアンのUUIDを解析する（16・32bitはBase UUID上のもの）
     */
    private static ParcelUuid parseUuid(byte[] data, int offset, int size) {
        final ByteBuffer buffer = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
        if (size == 16) {
            // In little-endian order the first eight bytes are the low half of the UUID.
            final long lsb = buffer.getLong();
            return new ParcelUuid(new UUID(buffer.getLong(), lsb));
        }
        // The masks stop sign extension; bytes 0F 18 give 0x180F, which is shifted into bits 32 to
        // 63 of the high half to form 0000180f-0000-1000-8000-00805f9b34fb.
        final long shortUuid = size == 2 ? buffer.getShort() & 0xffffL : buffer.getInt() & 0xffffffffL;
        return new ParcelUuid(new UUID(BASE_UUID_MSB | (shortUuid << 32), BASE_UUID_LSB));
    }

    public byte[] getBytes() {
        return bytes;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }
}
