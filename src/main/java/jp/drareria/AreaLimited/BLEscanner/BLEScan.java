/*
 * Filters BLE advertisements down to one beacon layout and keeps recent sightings in a static map,
 * keyed by the hex form of their 22-byte manufacturer data. Creating the scanner installs a
 * delegate that admits only advertisements passing isTargetBeacon and hands each in-range reading
 * to addBeaconInfo. It also starts a 100 ms task that evicts entries older than 6000 ms.
 * startBLEScan schedules a task that starts the scan at once and restarts it every ten minutes,
 * and stopBLEScan ends both tasks. The map and its query methods are static, so all instances and
 * callers share one set of sightings.
 */
package jp.drareria.AreaLimited.BLEscanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.drareria.beacon.utilities.HexStringUtil;
import jp.drareria.device.AdvertiseData;
import jp.drareria.device.BLEDevice;
import jp.drareria.device.BLEScanner;

/**
 * BLE取得クラス
 */
public final class BLEScan {
    private static final String TAG = BLEScan.class.getCanonicalName();

    // BLEビーコンを特定するためのサービスUUIDと企業ID
    // サービスUUIDは0xFDAEか
    private static final int     SERVICE_UUID =                  0xFDAE;
    // 企業IDは462(0x01ce)か
    private static final int     COMPANY_ID =                    0x01CE;
    // ビーコンのアドバタイズデータ長（BeaconModelが読み取る範囲）
    private static final int     BEACON_DATA_LENGTH =            31;

    /**
     * ble情報 保持ハッシュ
     * キー：ManufacturerData（16進文字列）
     * 値： BeaconModel
     */
    private static Map<String,BeaconModel> mBeaconDictionary     = new ConcurrentHashMap<>();

    // 更新処理を周期的に行うためのスケジューラー
    private ScheduledExecutorService mRestartBeaconScannerExecuter;
    private ScheduledExecutorService mUpdateBeaconListWatchExecuter;

    // スキャンを再起動する間隔（ミリ秒）
    private static final long RESTART_BLE_SCAN_SPAN =           (60*10*1000);
    /**
     * 1000 ms, used three ways: as the scanner's allowance time, as the longest wait for the
     * restart task to end in stopBLEScan, and as the margin added to UPDATE_SPAN_TIME in isValid.
     */
    private static final int  DELETE_BUFFER_TIME =              1000;

    // ビーコンリスト更新のインターバル（ミリ秒）
    private static final long SCAN_INTERVAL =                   100;

    // ステート更新タイミング（ミリ秒）
    private static final long UPDATE_SPAN_TIME =                (5 * 1000);

    private Context mContext;
    /**
     * Replaced whenever startBLEScan finds no scanner or a shut-down cleanup executor; each
     * replacement also replaces the cleanup executor.
     */
    private BLEScanner mBleScanner;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public BLEScan(Context context) {
        mContext = context;
        mBleScanner = createBLEScanner();
    }

    /**
     * コンテキストの取得
     *
     * @return コンテキスト
     */
    private Context getContext() {
        return mContext;
    }

    /**
     * BLEスキャン開始（定期的な再起動を含む）
     */
    public void startBLEScan() {
        // Creating the scanner here also restarts the 100 ms cleanup task that stopBLEScan ended.
        if (mBleScanner == null || mUpdateBeaconListWatchExecuter.isShutdown()) {
            mBleScanner = createBLEScanner();
        }
        else if (mBleScanner.isScanning()) {
            mBleScanner.stopBLEScan();
        }

        // Only one periodic restart may exist, so any earlier restart executor is shut down before
        // a new one is made; shutdownNow also interrupts a run in progress.
        if (mRestartBeaconScannerExecuter != null && !mRestartBeaconScannerExecuter.isShutdown()) {
            mRestartBeaconScannerExecuter.shutdownNow();
        }

        mRestartBeaconScannerExecuter = Executors.newSingleThreadScheduledExecutor();
        // With an initial delay of 0 the first run starts scanning at once on the executor thread,
        // so this method returns before scanning begins; later runs every 600000 ms (ten minutes)
        // stop and start the scan.
        mRestartBeaconScannerExecuter.scheduleAtFixedRate(restartBLEScan, 0, RESTART_BLE_SCAN_SPAN, TimeUnit.MILLISECONDS);

        Log.d(TAG, "スキャン開始");

    }

    /**
     * BLEスキャン停止
     */
    public void stopBLEScan() {

        Log.d(TAG, "スキャン停止");

        if (mBleScanner == null) return;

        // Ends the 100 ms eviction task; the static map is not cleared, so entries recorded before
        // the stop stay readable until a later start creates a new cleanup task.
        mUpdateBeaconListWatchExecuter.shutdownNow();

        try {
            if (mRestartBeaconScannerExecuter != null && !mRestartBeaconScannerExecuter.isShutdown()) {
                // shutdown rather than shutdownNow lets a restart already running finish; the wait
                // is capped at 1000 ms, and an interruption is only logged before stopping
                // continues.
                mRestartBeaconScannerExecuter.shutdown();
                mRestartBeaconScannerExecuter.awaitTermination(DELETE_BUFFER_TIME, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "例外: ", e);
        }

        // Stopped after the restart task, which could otherwise start the scan again.
        if (!mBleScanner.isScanning()) return;

        mBleScanner.stopBLEScan();

    }

    /**
     * 端末のBluetoothの状態を取得
     *
     * @return BluetoothState：Bluetoothの状態を表す列挙
     */
    public BLEScanner.BluetoothState getBluetoothState() {

        // mBleScanner is set in the constructor, so this call needs no null check.
        return mBleScanner.getBluetoothState();

    }

    /**
     * Map<String,BLEModel>内のBeacon情報の削除
     *
     * @param beaconString : ManufacturerData（文字列）
     */
    public static synchronized void deleteBeaconInfo(String beaconString) {
        // Logging happens whether or not the key was present; an unknown key leaves the map
        // unchanged.
        if (mBeaconDictionary.containsKey(beaconString)) {
            mBeaconDictionary.remove(beaconString);
        }

        Log.d(TAG, "Beaconの削除　" + beaconString);
    }

    /**
     * 指定してBeacon情報のRSSI値を取得
     *
     * @param beaconString : ManufacturerData（文字列）
     * @return 返却されるRSSI 未取得は-128を返す
     */
    public static synchronized int getCurrentBeaconRSSI(String beaconString) {
        BeaconModel beaconModel = mBeaconDictionary.get(beaconString);

        if (beaconModel == null) {
            // -128 lies below the -127..0 range that updateBLEDevice accepts, so it never matches
            // a stored reading.
            return -128;
        } else {
            return beaconModel.getRssi();
        }
    }

    /**
     * 現在取得しているBeacon情報を取得
     *
     * @return 返却される文字列 未検出時は空文字を返す
     */
    public static synchronized String getCurrentBeaconInfo() {
        // -127 is the lowest RSSI a stored entry can have, so this overload filters nothing by
        // strength.
        return BLEScan.getCurrentBeaconInfo(-127);
    }

    /**
     * 現在取得しているBeacon情報を取得
     *
     * @param rssiMinimum 指定RSSI値以上のものを返す
     * @return 返却される文字列  未検出時は空文字を返す
     */
    public static synchronized String getCurrentBeaconInfo(int rssiMinimum) {
        String resultBeaconString = "";
        // Starting below every accepted RSSI means the first entry that passes the filters always
        // becomes the current best.
        int maxRssi = -128;
        long latestTime = 0;
        Map<String, BeaconModel> copyBeaconDictionary = new ConcurrentHashMap<>();

        try {
            // 現在キャッシュされているBeaconDictionaryをローカルにコピー
            for (Map.Entry<String, BeaconModel> entry : mBeaconDictionary.entrySet()) {
                // The clone copies rssi and createDate, so the values compared below stay fixed
                // while callbacks update the shared map.
                copyBeaconDictionary.put(entry.getKey(), entry.getValue().clone());
            }
        } catch (Exception e) {
            // Any failure while copying, such as in clone, makes the query report no beacon rather
            // than a partial result.
            Log.e(TAG, "Beacon情報のコピーに失敗しました");
            return "";
        }

        if (copyBeaconDictionary.size() <= 0) {
            return "";
        }

        // 現在キャッシュされているDictionaryから一番信号強度の高いものを取得する。
        // 信号強度が同値のものが複数あった場合、最後に取得された時間が後のものを優先する。
        // 受信されるRSSIの値は0からマイナスの値で表現されているので0が一番強度が高い。
        for (String key : copyBeaconDictionary.keySet()) {

            // Same accepted range as updateBLEDevice, so only readings between -127 and 0 can win.
            if (copyBeaconDictionary.get(key).getRssi() > 0 || copyBeaconDictionary.get(key).getRssi() < -127) {
                continue;
            }

            // 指定したRSSIを下回る場合はスキップ
            // ここでフィルターをかける。
            if (copyBeaconDictionary.get(key).getRssi() < rssiMinimum) {
                continue;
            }

            // Example: A at -70 and B at -55 with rssiMinimum -60: A is skipped by the filter, and
            // B replaces the initial -128 and becomes the result.
            if (maxRssi < copyBeaconDictionary.get(key).getRssi()) {
                maxRssi = copyBeaconDictionary.get(key).getRssi();
                resultBeaconString = HexStringUtil.bytesToHexString(copyBeaconDictionary.get(key).getAllManufacturerData().array());
                latestTime = copyBeaconDictionary.get(key).getCreateTime().getTime();
            } else if (maxRssi == copyBeaconDictionary.get(key).getRssi()) {
                // On equal RSSI the entry with the later createTime wins; A and B both at -60,
                // created at 1000 and 2000, give B.
                if (latestTime < Math.abs(copyBeaconDictionary.get(key).getCreateTime().getTime())) {
                    maxRssi = copyBeaconDictionary.get(key).getRssi();
                    resultBeaconString = HexStringUtil.bytesToHexString(copyBeaconDictionary.get(key).getAllManufacturerData().array());
                    latestTime = copyBeaconDictionary.get(key).getCreateTime().getTime();
                }
            }
        }

        // The string is built from the same 22 bytes and converter as the map key, so it can be
        // passed straight to getCurrentBeaconRSSI or deleteBeaconInfo.
        return resultBeaconString;
    }

    /**
     * BLE・ビーコン取得初期化処理
     *
     * @return BLEデバイス
     */
    private BLEScanner createBLEScanner() {
        BLEScanner bleScanner = new BLEScanner(getContext());
        // The scanner gets DELETE_BUFFER_TIME through setAllowanceTime; the OS check below only
        // chooses the reset interval passed to setDeviceResetInterval.
        bleScanner.setAllowanceTime(DELETE_BUFFER_TIME);
        // OSがAndroid6.0以上ならデバイスリストリセットは行わない。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 端末側で、内部合致パターンのリセットがかかる間隔をミリ秒で指定する
            bleScanner.setDeviceResetInterval(0);

        }
        else {
            // 端末側で、内部合致パターンのリセットがかかる間隔をミリ秒で指定する
            bleScanner.setDeviceResetInterval(30000);
        }
        bleScanner.setDelegate(new BLEScanner.BLEScannerDelegate() {
            @Override
            public BLEDevice createBLEDevice(BluetoothDevice device, int rssi, AdvertiseData advertiseData) {
                // A fresh buffer per call, so the position and byte order that isTargetBeacon
                // changes affect only this wrapper.
                ByteBuffer bb = ByteBuffer.wrap(advertiseData.getBytes());
                // ビーコンフィルタ
                if (!isTargetBeacon(bb)) {
                    // Advertisements that fail the layout check yield null instead of a BLEDevice.
                    return null;
                }
                return new BLEDevice(device, rssi, advertiseData);
            }

            @Override
            public void updateBLEDevice(BLEDevice bleDevice, int rssi, AdvertiseData advertiseData) {

                // RSSIの値チェック
                if (rssi > 0 || rssi < -127) {
                    return;
                }

                ByteBuffer bb = ByteBuffer.wrap(advertiseData.getBytes());
                // BeaconModel reads bytes 5 through 30, so a shorter advertisement is dropped here
                // before it can underflow.
                if (bb.limit() < BEACON_DATA_LENGTH) {
                    return;
                }
                // The model stamps the current time in its constructor; addBeaconInfo keeps it
                // only for a first sighting.
                BeaconModel model = new BeaconModel(bb, rssi);
                addBeaconInfo(model);
            }
        });

        // Runs from the constructor before the field is set, hence the null check; a running
        // cleanup executor is shut down so only one eviction task exists.
        if (mUpdateBeaconListWatchExecuter != null && !mUpdateBeaconListWatchExecuter.isShutdown()) {
            mUpdateBeaconListWatchExecuter.shutdownNow();
        }

        mUpdateBeaconListWatchExecuter = Executors.newSingleThreadScheduledExecutor();
        // Period 100 ms, initial delay 0: eviction starts at once and runs until stopBLEScan calls
        // shutdownNow.
        mUpdateBeaconListWatchExecuter.scheduleAtFixedRate(updateBeaconList, 0, SCAN_INTERVAL, TimeUnit.MILLISECONDS);

        return bleScanner;
    }

    /**
     * 引数のデータが対象のビーコンかチェック
     *
     * @param advertiseData アドバタイズデータ
     */
    private boolean isTargetBeacon(ByteBuffer advertiseData) {
        // The reads below reach byte 11, and rejecting anything under 31 bytes also guarantees the
        // full range BeaconModel reads.
        if (advertiseData.limit() < BEACON_DATA_LENGTH) {
            return false;
        }
        // Little-endian applies to the two-byte fields: bytes 5-6 service UUID, byte 7 length,
        // byte 8 skipped, bytes 9-10 company ID, byte 11 service ID.
        advertiseData.order(ByteOrder.LITTLE_ENDIAN);
        advertiseData.position(5);
        short serviceUuid = advertiseData.getShort();
        byte  bodyLength  = advertiseData.get();
        advertiseData.get();
        short companyId   = advertiseData.getShort();
        byte  serviceId   = advertiseData.get();

        // ビーコンファイルタ
        if ((serviceUuid & 0xffff) != SERVICE_UUID) {
            // getShort is signed: 0xFDAE is read as -594, and masking with 0xffff restores 64942
            // (0xFDAE) for the compare; the same applies to the company ID and the byte fields.
            return false;
        }

        if ((bodyLength & 0xff) != 23) {
            return false;
        }

        if ((companyId & 0xffff) != COMPANY_ID) {
            return false;
        }

        // Beaconとサービスパケットを判別するフラグ
        if ((serviceId & 0xff) != 129) {
            return false;
        }
        return true;
    }

    /**
     * BLEスキャンの再起動
     */
    private Runnable restartBLEScan = new Runnable() {
        @Override
        public void run() {
            // Runs on the restart executor thread; on the first run after start the scan is
            // normally stopped, so only the start happens.
            if (mBleScanner.isScanning()) {
                mBleScanner.stopBLEScan();
                Log.d(TAG, "BLEスキャン再起動");
            }
            mBleScanner.startBLEScan();
        }
    };

    /**
     * ビーコンリストの更新
     */
    private Runnable updateBeaconList = new Runnable() {
        @Override
        public void run() {
            try {
                // The catch keeps the task alive, since an exception thrown out of a
                // scheduleAtFixedRate task cancels all its later runs.
                updateBeaconDictionary();
            } catch (Exception e) {
                Log.e(TAG, "Beaconリスト更新中のエラー：", e);
            }
        }
    };

    /**
     * Beaconの更新
     *
     * @param beaconModel フィルタリングを通過したBeaconModel
     */
    private synchronized void addBeaconInfo(BeaconModel beaconModel) {
        // The hex of bytes 9-30 of the advertisement is the identity of a beacon, so repeated
        // sightings of the same data share one entry.
        String beaconString = HexStringUtil.bytesToHexString(beaconModel.getAllManufacturerData().array());

        BeaconModel currentModel = mBeaconDictionary.get(beaconString);

        // データがない場合はそのまま登録する
        if (currentModel == null) {
            // A new beacon is stored with the time stamped when its model was built.
            mBeaconDictionary.put(beaconString, beaconModel);
            return;
        }

        // Beaconのデータ情報を一時保持するハッシュの更新
        currentModel.setRssi(beaconModel.getRssi());
    }

    /**
     * 有効時間を過ぎたBeacon情報をリストから削除
     *
     */
    private void updateBeaconDictionary() {

        // Nothing to evict on an empty map.
        if (mBeaconDictionary.size() == 0) {
            return;
        }

        // The ConcurrentHashMap key iterator tolerates puts from the scan callbacks during the
        // loop and supports removal through iterator.remove.
        for (Iterator<String> iterator = mBeaconDictionary.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();


            // 現在時間と取得時間を比較して有効時間内か判定。有効範囲内でなければ、リストから削除
             if (!isValid(mBeaconDictionary.get(key).getCreateTime())) {
                 iterator.remove();
             }
        }

    }

    /**
     * 対象のアドバタイズデータが有効か判定する。
     * @param createTime 対象データの作成日時
     * @return 有効か否か
     */
    private boolean isValid(Date createTime) {

        Date current = new Date();

        // Valid while under UPDATE_SPAN_TIME + DELETE_BUFFER_TIME = 6000 ms old. abs also treats
        // a clock set back as elapsed time.
        return Math.abs(current.getTime() - createTime.getTime()) < UPDATE_SPAN_TIME + DELETE_BUFFER_TIME;

    }
}
