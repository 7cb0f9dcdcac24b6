/*
 * Presents the devices found by a BLEScanner as beacons. The constructor creates the scanner and
 * installs a delegate. The delegate's createBLEDevice builds a DefaultBeacon from the
 * advertisement bytes and wraps it in AveragingRssiBeacon, or returns null when no beacon is
 * built. Its updateBLEDevice adds an RSSI sample to an existing AveragingRssiBeacon and stamps the
 * scan date. Timing settings and start and stop only forward to the scanner, and
 * getScannedBeaconList filters the scanner's device list down to Beacon objects.
 */
package jp.drareria.beacon;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.drareria.device.AdvertiseData;
import jp.drareria.device.BLEDevice;
import jp.drareria.device.BLEScanner;

/**
 * Beaconの管理を行うマネージャクラスです。
 */
public class BeaconManager {

    private static final String TAG = BeaconManager.class.getName();

    /**
     * Assigned only in the constructor; every timing setting and the device list live in this
     * scanner.
     */
    private BLEScanner bleScanner;  // BLEScannerのインスタンス。

    /**
     * スキャンのインターバルを取得します。
     * @return インターバル時間（ミリ秒）
     */
    public int getScanInterval() {
        // These timing accessors only forward to bleScanner, so no range check is made here.
        return bleScanner.getScanInterval();
    }

    /**
     * スキャンのインターバルを設定します。
     * @param scanInterval インターバル時間（ミリ秒）
     */
    public void setScanInterval(final int scanInterval) {
        bleScanner.setScanInterval(scanInterval);
    }

    /**
     * スキャニングの実行時間を取得します。
     * @return  スキャニングの実行時間（ミリ秒）
     */
    public int getScanTime () {
        return bleScanner.getScanTime();
    }

    /**
     * スキャニングの実行時間を設定します。
     * @param scanTime スキャニングの実行時間（ミリ秒）
     */
    public void setScanTime (final int scanTime) {
        bleScanner.setScanTime (scanTime);
    }

    /**
     * デバイスリストの再構築を行う間隔を取得します。
     * @return デバイスリストの再構築を行う間隔（ミリ秒）
     */
    public int getDeviceResetInterval() {
        return bleScanner.getDeviceResetInterval();
    }

    /**
     * デバイスリストの再構築を行う間隔を設定します。
     * @param deviceResetInterval デバイスリストの再構築を行う間隔（ミリ秒）
     */
    public void setDeviceResetInterval(final int deviceResetInterval) {
        bleScanner.setDeviceResetInterval(deviceResetInterval);
    }

    /**
     * 許容時間を取得します。<br>
     * <p>デバイスリストの再構築を行うときに、前回のスキャンより前にスキャンされた全てのデバイスをデバイスリストから削除するのは早すぎる場合があるため、
     * 許容時間だけ前のスキャンに一度もヒットしていないデバイスだけをリストから削除します。つまり、指定時間内に再スキャンされていない場合のみ
     * デバイスリストから削除されます。</p>
     * @return allowanceTime 許容時間（ミリ秒）
     */
    public int getAllowanceTime() {
        return bleScanner.getAllowanceTime();
    }

    /**
     * 許容時間を設定します。<br>
     * <p>デバイスリストの再構築を行うときに、前回のスキャンより前にスキャンされた全てのデバイスをデバイスリストから削除するのは早すぎる場合があるため、
     * 許容時間だけ前のスキャンに一度もヒットしていないデバイスだけをリストから削除します。つまり、指定時間内に再スキャンされていない場合のみ
     * デバイスリストから削除されます。</p>
     * <p>許容時間を設定します。スキャン処理以上の時間に設定しないと、再スキャンされていないデバイスとして削除されてしまいます。<br>
     * （スキャンされなければ、ヒットしないため。）</p>
     * @param allowanceTime 許容時間（ミリ秒）
     */
    public void setAllowanceTime(final int allowanceTime) {
        // Nothing here ties this value to setScanTime; keeping it at or above the scan time, as
        // the note above asks, is left to the caller.
        bleScanner.setAllowanceTime(allowanceTime);
    }

    /**
     * コンストラクタ
     * @param context アプリケーションコンテキスト
     */
    public BeaconManager(final Context context) {
        // BLEScannerのインスタンスを生成します。
        bleScanner = new BLEScanner(context);
        // デリゲートのセットアップを行います。
        bleScanner.setDelegate(createBLEScannerDelegate());
    }

    /**
     * スキャン処理を開始します。<br>
     * <p>デバイスを列挙するには、{@link jp.drareria.beacon.BeaconManager#getScannedBeaconList}を使用してください。</p>
     */
    public void startBeaconScan() {
        // Only forwards to bleScanner; the delegate that turns devices into beacons was installed
        // in the constructor.
        bleScanner.startBLEScan();
    }

    /**
     * スキャン処理を停止します。
     */
    public void stopBeaconScan() {
        bleScanner.stopBLEScan();
    }

    /**
     * BLEスキャナのデリゲート処理を生成します。
     * @return BLEスキャナ用のデリゲート処理
     */
    protected BLEScanner.BLEScannerDelegate createBLEScannerDelegate() {
        // Protected so a subclass can supply other handling; since the constructor calls it, an
        // override runs before the subclass's own fields are initialized.
        return new BLEScanner.BLEScannerDelegate() {
            @Override
            public BLEDevice createBLEDevice(BluetoothDevice device, int rssi, AdvertiseData adv) {
                // デバイスが見つかったので新しくBLEDevice(実際にはBeaconのインスタンス)を生成します。
                return createBeaconInstance(device, rssi,adv.getBytes());
            }
            @Override
            public void updateBLEDevice(BLEDevice device, int rssi, AdvertiseData adv) {
                // A device of any other type is left unchanged, getting neither an RSSI sample nor
                // a new scan date.
                if (device instanceof AveragingRssiBeacon) {
                    // 既にデバイスが見つかっている場合はRSSIの移動平均にサンプリングします。
                    AveragingRssiBeacon beacon = (AveragingRssiBeacon)device;
                    beacon.addRssiSample(rssi);
                    // The date is taken when this update is handled, so it marks the latest
                    // sighting rather than a time carried in the advertisement.
                    beacon.setLastScanDate(new Date());
                }
            }
        };
    }

    /**
     * 新しいビーコンのインスタンスを生成します。<br>
     * <p>対応していない種類のデバイスの場合はnullを返します。</p>
     * @param device デバイス情報
     * @param rssi RSSI
     * @param scanRecord パケットデータ
     * @return ビーコンオブジェクト
     */
    protected BLEDevice createBeaconInstance(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // A null from DefaultBeacon.createInstance is returned unchanged, the case the doc above
        // gives for unsupported devices; otherwise the beacon is wrapped.
        Beacon beacon = DefaultBeacon.createInstance(device, rssi, scanRecord);
        if (beacon == null) return null;
        return new AveragingRssiBeacon(beacon); // RSSIの移動平均を算出するデコレータクラス
    }

    /**
     * 既にスキャン済みのBeaconのリストを取得します。
     * @return ビーコンのリスト
     */
    public List<Beacon> getScannedBeaconList() {
        // A new list is built on each call, so callers may change it; devices that are not Beacon
        // objects are skipped, and no scanned devices gives an empty list.
        List<Beacon> beaconList = new ArrayList<Beacon>();
        for (BLEDevice device : bleScanner.getScannedDeviceList()) {
            if (device instanceof Beacon) {
                beaconList.add((Beacon)device);
            }
        }
        return beaconList;
    }

}
