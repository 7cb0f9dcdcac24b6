package jp.drareria.beacon;

import java.util.Date;

/**
 * Beaconを示すインターフェースです。
 */
public interface Beacon {

    /**
     * UUIDを取得します。
     */
    public String getUuid();

    /**
     * Major値を取得します。
     */
    public Integer getMajor();

    /**
     * Minor値を取得します。
     */
    public Integer getMinor();

    /**
     * Beaconとの距離（［m］の単位で取得します。
     */
    public double getDistance();

    /**
     * 測定時の電波強度を取得します。
     */
    public Integer getMeasuredPower();

    /**
     * RSSIを取得します。
     */
    public int getRssi();

    /**
     * 最終スキャン日時を取得します。
     */
    public Date getLastScanDate();

}
