/*
 * Parses one advertisement of at least 31 bytes into fields at fixed offsets and records its RSSI
 * and time of creation. The 22 bytes at offsets 9-30 are kept separately as the beacon's identity;
 * BLEScan turns them into a hex key. clone gives a copy whose RSSI and time no longer follow
 * setRssi on the original.
 */
package jp.drareria.AreaLimited.BLEscanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * Beacon情報モデルクラス
 */

final class BeaconModel implements Cloneable {
    private short serviceUUID;
    private byte bBodyLength;
    private byte bManufacturer;
    private short companyID;
    private byte serviceID;
    private byte lot1;
    private byte lot2;
    private byte opt;
    private ByteBuffer body;
    private Date createDate;
    private int rssi;

    /**
     * Holds bytes 9-30 of the advertisement, the same span that fills companyID through opt below.
     */
    private ByteBuffer allManufacturerData = ByteBuffer.allocate(22);

    BeaconModel(ByteBuffer bb, int rssi) {

        bb.position(9);
        // The bulk copy ignores byte order, so it can run before order is set; it moves the
        // caller's position, which is reset to 5 next.
        bb.get(this.allManufacturerData.array(), 0, 22);

        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.position(5);

        serviceUUID = bb.getShort();
        bBodyLength = bb.get();
        bManufacturer = bb.get();
        companyID = bb.getShort();
        serviceID = bb.get();
        lot1 = bb.get();
        // Offsets 12, 13-28 and 29-30 hold lot1, the 16 body bytes, lot2 and opt, ending at byte
        // 30.
        body = ByteBuffer.allocate(16);
        bb.get(body.array(), 0, 16);
        lot2 = bb.get();
        opt = bb.get();

        this.rssi = rssi;
        this.createDate = new Date();
    }

    int getRssi() {
        return rssi;
    }

    void setRssi(int rssi) {this.rssi = rssi;}

    Date getCreateTime() { return this.createDate; }

    ByteBuffer getBodyData() {return this.body; }

    ByteBuffer getAllManufacturerData() { return this.allManufacturerData; }

    @Override
    protected BeaconModel clone() throws CloneNotSupportedException{
        try {
            BeaconModel result = (BeaconModel)super.clone();
            // duplicate shares the byte content with the original but keeps its own position; the
            // Date is cloned, and rssi is copied by super.clone.
            result.body = body.duplicate();
            result.allManufacturerData = allManufacturerData.duplicate();
            result.createDate = (Date)createDate.clone();
            return result;
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
