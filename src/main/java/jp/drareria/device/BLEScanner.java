/*
 * Runs Bluetooth LE scanning, either continuously or switched on and off in cycles, and keeps a
 * cache of the devices it finds, keyed by device address. startBLEScan schedules a single-thread
 * executor that fires every scanInterval ms. When scanTime is less than scanInterval, each tick
 * scans for scanTime ms and then stops; otherwise one scan is started up front and left running.
 * Both platform callbacks turn the raw scan record into AdvertiseData and pass it to onScanResult,
 * which filters by service UUID, creates or updates the cached BLEDevice through the delegate and
 * notifies the listener. The executor thread and the scan callbacks share
 * lastReceiveAdvertiseTime, and the tick uses it to reset the adapter after a silent period;
 * getScannedDeviceList removes stale entries from the cache as it reads.
 */
package jp.drareria.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * BLEデバイスをスキャンするクラス<br>
 * スキャン間隔は、scanInterval設定値ミリ秒間隔でスキャン開始、scanTimeミリ秒間スキャンしてスキャン停止を繰り返す<br>
 * 但し、Advertiseの受信がdeviceResetIntervalミリ秒以上途切れるとBluetoothのリセット処理を実施<br>
 * スキャン時に見つけたデバイスをメンバーに保持する<br>
 * スキャン時にデバイスを発見した場合、listenerに通知する<br>
 * スキャン済デバイス取得時、許容時間を超えたデバイスは削除する<br>
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BLEScanner {
    /** Logcat tag */
    private static final String TAG = BLEScanner.class.getName();

    /**
     * デリゲートインターフェース<br>
     * ScanCallbackでBluetoothデバイスを発見した際に、このインターフェースのメソッドを都度呼び出す<br>
     * <ul>
     *     <li>スキャン中デバイスが発見された</li>
     *     <li>デバイスの接続</li>
     *     <li>デバイスのScanデータ更新</li>
     * </ul>
     */
    public interface BLEScannerDelegate {
        /**
         * スキャンでBluetoothデバイスを発見した際に、BLEDeviceクラスをサブクラスで生成する際に実装する<br>
         * BLEDeviceをサブクラスで生成する場合に本メソッドを任意で拡張すること<br>
         * @param btDevice BluetoothDevice
         * @param rssi 電波強度
         * @param scanRecord Advertise情報
         * @return BLEDevice
         */
        BLEDevice createBLEDevice(BluetoothDevice btDevice, int rssi, AdvertiseData scanRecord);

        /**
         * 既にスキャンで発見したBluetoothデバイスをScanした場合、再接続とみなし、<br>
         * BLEDeviceサブクラスの内部状態を初期化する<br>
         * 本メソッドで内部情報の初期化、接続情報の更新などを実装する<br>
         * @param device スキャンで発見したBluetoothデバイス
         * @param rssi 電波強度
         * @param scanRecord Advertise情報
         */
        void updateBLEDevice(BLEDevice device, int rssi, AdvertiseData scanRecord);
    }

    /**
     * コールバックインターフェース
     */
    public interface BLEScannerListener {
        /**
         * Bluetoothデバイスをスキャンした際に通知される
         * @param bleDevice スキャンしたデバイス
         */
        void onScanDevice(BLEDevice bleDevice);

        /**
         * Bluetoothアダプタのリセット前に通知される
         * @return もし、trueが返った場合、リセットを続行する。falseの場合キャンセルする
         */
        boolean onBluetoothAdapterWillReset();
    }

    /** 発見したデバイスをMapで管理 */
    protected Map<String, BLEDevice> scannedDeviceMap = new ConcurrentHashMap<>();

    /** デリゲートインターフェース */
    private BLEScannerDelegate delegate;

    /** コールバックインターフェース */
    private BLEScannerListener listener;

    /** Context */
    private Context context;

    /** Bluetoothアダプタ */
    private BluetoothAdapter bluetoothAdapter;

    /** 間歇スキャンのインターバル。もし、スキャンタイム以下の場合、常時スキャンする */
    private int scanInterval = 1000;

    /** 間歇スキャンで1回にスキャンする時間 */
    private int scanTime = 1000;

    /** Advertiseを受信しない時間がこの値を超えたらBluetoothアダプタのリセット処理を実行する。0以下の場合リセットしない */
    private int deviceResetInterval = 0;

    /** ScanFilter */
    private List<ScanFilter> scanFilters = null;

    /** ScanSettings */
    private ScanSettings scanSettings = null;

    /** 許容時間。スキャン時に発見したBluetoothデバイスの許容時間を超えたらメモリから削除する */
    private int allowanceTime = 10000;

    /** Advertiseデータに含むService UUIDがここに列挙したUUIDのいずれかを含むデバイスのみを対象とする。空の場合は全て対象 */
    private List<UUID> targetServiceUUIDs = new ArrayList<>();

    /** LeScanCallback */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /** ScanCallback */
    private ScanCallback scanCallback;

    /** 間歇スキャンExecutor */
    private ScheduledExecutorService intermittentScanExecutor;

    /** スキャン中フラグ */
    private boolean scanning = false;

    /** 最終Advertise受信時間 デバイスのリセット処理に使用 */
    private long lastReceiveAdvertiseTime = 0;

    // region ### Properties ###
    public int getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(int scanInterval) {
        // The executor period is read only once, when startBLEScan schedules it, so a new value
        // does not change the period of a running scan. Each tick does compare scanTime with
        // scanInterval again, so the new value can still switch on/off cycling on or off.
        this.scanInterval = scanInterval;
    }

    public int getScanTime() {
        return scanTime;
    }

    public void setScanTime(int scanTime) {
        // Read on every tick, both for the on/off check and as the sleep length, so a new value
        // applies from the next tick.
        this.scanTime = scanTime;
    }

    public int getDeviceResetInterval() {
        return deviceResetInterval;
    }

    public void setDeviceResetInterval(int deviceResetInterval) {
        // Checked on every tick; a value of zero or less turns the adapter reset off.
        this.deviceResetInterval = deviceResetInterval;
    }

    public List<ScanFilter> getScanFilters() {
        return scanFilters;
    }

    public void setScanFilters(List<ScanFilter> scanFilters) {
        // Passed to startScan exactly as set; null means no platform-side filter, and service UUID
        // filtering still happens in onScanResult.
        this.scanFilters = scanFilters;
    }

    public ScanSettings getScanSettings() {
        return scanSettings;
    }

    public void setScanSettings(ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
    }

    public int getAllowanceTime() {
        return allowanceTime;
    }

    public void setAllowanceTime(int allowanceTime) {
        // Milliseconds, compared with the time since a device's last scan date in
        // getScannedDeviceList.
        this.allowanceTime = allowanceTime;
    }

    public List<UUID> getTargetServiceUUIDs() {
        // Returns the live list itself, so callers configure UUID filtering by adding to it; while
        // it is empty, every advertisement is accepted.
        return targetServiceUUIDs;
    }

    public BluetoothAdapter.LeScanCallback getLeScanCallback() {
        // Created once and reused, because stopLeScan and stopScan only stop the scan registered
        // with the same callback instance.
        if (leScanCallback == null) {
            leScanCallback = createLeScanCallback();
        }
        return leScanCallback;
    }

    public ScanCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = createScanCallback();
        }
        return scanCallback;
    }

    public BLEScannerDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(BLEScannerDelegate delegate) {
        this.delegate = delegate;
    }

    public BLEScannerListener getListener() {
        return listener;
    }

    public void setListener(BLEScannerListener listener) {
        this.listener = listener;
    }

    /**
     * Bluetoothの状態
     */
    public enum BluetoothState {
        /** 未サポート */
        NotSupported,
        /** 有効 */
        enabled,
        /** 無効 */
        disabled
    }

    /**
     * Bluetoothの状態
     * @return Bluetoothの状態
     */
    public BluetoothState getBluetoothState() {
        // A null adapter, from an old API level or a failed lookup, is reported as NotSupported.
        final BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            return BluetoothState.NotSupported;
        } else if (adapter.isEnabled()) {
            return BluetoothState.enabled;
        } else {
            return BluetoothState.disabled;
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    protected void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    // endregion ### Properties ###

    /**
     * コンストラクタ
     * @param context Context
     */
    public BLEScanner(Context context) {
        this.context = context;
    }

    /**
     * Bluetoothスキャン開始<br>
     *     間歇スキャンの設定をしている場合<br>
     *     scanInterval設定値ミリ秒間隔で、scanTime ミリ秒間スキャン<br>
     * 間歇スキャンの設定をしていない場合<br>
     *     ScanCallbackは、続けてScanデータを受け取るので単に呼び出す<br>
     */
    public void startBLEScan() {

        //既にスキャン中の場合は何もしない
        if (isScanning()) {
            // The scanning flag keeps a second call from creating another executor and another
            // platform scan.
            return;
        }

        //前のスレッドは終了する
        if (intermittentScanExecutor != null) {
            // shutdown does not interrupt a tick that is already running, so an old tick may still
            // finish its sleep and stop call after this point.
            intermittentScanExecutor.shutdown();
            intermittentScanExecutor = null;
        }

        //常時スキャン
        if (getScanTime() >= getScanInterval()) {
            // Continuous mode. For example, scanTime 1000 and scanInterval 1000 start one scan
            // here; after that the executor only performs the reset check.
            _startBLEScan();
        }

        //Advertise受信時刻を開始時刻で更新 リセットが行われない様にこちらの初期化を先に行う
        lastReceiveAdvertiseTime = SystemClock.uptimeMillis();

        //スキャンタイム
        intermittentScanExecutor = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0, and the period must be positive, since scheduleAtFixedRate throws
        // IllegalArgumentException for zero or less. With interval 5000 and scanTime 2000, each
        // tick scans for 2000 ms and then rests 3000 ms. A tick that runs past the period, such as
        // one doing a reset, delays the next tick; ticks never overlap.
        intermittentScanExecutor.scheduleAtFixedRate(new Runnable() {
            long lastDeviceResetTime = 0;

            @Override
            public void run() {

                // スキャンタイム、間隔の設定値でON/OFF切り替え設定
                if (getScanTime() < getScanInterval()) {
                    // The start, sleep and stop all run on the executor thread; an interruption or
                    // scan error is only logged, and the tick goes on to the reset check.
                    try {
                        _startBLEScan();
                        Thread.sleep(getScanTime());
                        _stopBLEScan();
                    } catch (Exception e) {
                        Log.e(TAG, "Scan実行中のエラー", e);
                    }
                }

                // 最終Advertise受信から一定時間経過した場合、リセットする
                if (getDeviceResetInterval() > 0) {
                    // Both times come from uptimeMillis. With a reset interval of 30000, a last
                    // advertisement at 10000 and a current time of 45000, passTime is 35000, so a
                    // reset runs.
                    long passTime = SystemClock.uptimeMillis() - lastReceiveAdvertiseTime;
                    if (passTime >= getDeviceResetInterval()){
                        try {
                            // リセット
                            resetBluetoothAdapter();
                            // Waits 3000 ms after the reset before scanning again. The restart and
                            // timestamp update happen even when the listener vetoed the reset or
                            // it failed, because resetBluetoothAdapter does not throw. Refreshing
                            // the time means the next reset needs another full silent interval.
                            Thread.sleep(3000);
                            _startBLEScan();
                            lastReceiveAdvertiseTime = SystemClock.uptimeMillis();
                        }catch (Exception e) {
                            Log.e(TAG, "Bluetoothリセット実行中のエラー", e);
                        }
                    }
                }
            }
        }, 0, getScanInterval(), TimeUnit.MILLISECONDS);

        // Set only after the executor is scheduled. It stays true until stopBLEScan, even if the
        // platform later reports a scan failure.
        setScanning(true);
    }

    /**
     * スキャン停止
     */
    public void stopBLEScan() {

        //Executorを閉じる
        if (intermittentScanExecutor != null) {
            intermittentScanExecutor.shutdown();
            intermittentScanExecutor = null;
        }

        // Run after the executor shutdown, but a tick still running can start a scan again, as
        // noted above.
        _stopBLEScan();

        setScanning(false);
    }

    /**
     * 実際のスキャン開始処理
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void _startBLEScan() {
        // Without an adapter there is nothing to start, and the call returns with no log.
        final BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

            // getBluetoothLeScanner returns null while Bluetooth is off, so the scan is skipped;
            // the next tick or reset tries again.
            if (scanner == null) {
                Log.w(TAG, "BLEScannerの取得に失敗:BLEが無効");
                return;
            }

            // The scan filters set by the caller (none when null) are passed to startScan. Service
            // UUID filtering is also done in onScanResult with targetServiceUUIDs.
            ScanSettings scanSettings = getScanSettings();

            //スキャン設定の指定がない場合
            if (scanSettings == null) {
                // The default low-latency settings are built locally and not stored, so a later
                // setScanSettings still takes effect on the next start.
                ScanSettings.Builder builder = new ScanSettings.Builder();

                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

                scanSettings = builder.build();
            }

            //スキャン開始
            scanner.startScan(getScanFilters(), scanSettings, getScanCallback());

        } else {
            // Below API 21 the legacy callback is used; _stopBLEScan must stop it with the same
            // cached instance.
            bluetoothAdapter.startLeScan(getLeScanCallback());
        }
    }

    /**
     * 実際のスキャン停止処理
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void _stopBLEScan() {
        final BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

            if (scanner == null) {
                return;
            }

            // Must receive the same ScanCallback instance that startScan received, which the lazy
            // getter makes sure of.
            scanner.stopScan(getScanCallback());

        } else {
            adapter.stopLeScan(getLeScanCallback());
        }
    }

    /**
     * Bluetoothアダプタを取得する
     * @return BluetoothAdapter
     */
    private BluetoothAdapter getBluetoothAdapter() {

        // Cached after the first successful lookup. A null result is not cached, so later calls
        // look it up again.
        if (bluetoothAdapter == null) {

            // Below API 18 there is no BLE, and null makes every caller return early.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Log.i(TAG, "BLE not support this device");
                return null;
            }

            try {
                // On an exception the field stays as it was, possibly null, and that value is
                // returned.
                final BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bm.getAdapter();
                if (bluetoothAdapter == null) {
                    Log.d(TAG, "can not get BluetoothAdapter");
                    return null;
                }
            } catch (Exception ex) {
                Log.w(TAG,"BluetoothAdapterの取得に失敗", ex);
            }
        }
        return bluetoothAdapter;
    }

    /**
     * Bluetoothアダプタをリセットする<br>
     * Bluetoothアダプタをリセットすると再度スキャンする必要があるのに注意すること<br>
     * こちらの関数を呼び出した後は、再度スキャン処理を実行すること
     */
    private void resetBluetoothAdapter() {

        try {

            // The listener can cancel the reset by returning false; with no listener, the reset
            // always runs.
            if (getListener() != null) {
                //リセット前にコールバックを挟む型
                //コールバックでリセットを抑制する場合、falseを返す
                if(!getListener().onBluetoothAdapterWillReset()) {
                    return;
                }
            }

            // disable and enable take effect asynchronously, so each call is followed by polling
            // the adapter state.
            getBluetoothAdapter().disable();

            int disableWaited = 0;
            // Polls every 500 ms while waited is at most 5000: up to 11 sleeps, about 5.5 s,
            // before moving on even if the adapter is not yet off.
            while (5000 >= disableWaited && getBluetoothAdapter().getState() != BluetoothAdapter.STATE_OFF) {
                Thread.sleep(500);
                disableWaited += 500;
            }

            getBluetoothAdapter().enable();

            int enableWaited = 0;
            // The same bounded wait, about 5.5 s at most, for the adapter to report STATE_ON.
            while (5000 >= enableWaited && getBluetoothAdapter().getState() != BluetoothAdapter.STATE_ON) {
                Thread.sleep(500);
                enableWaited += 500;
            }

            // A timeout is thrown only so that it is logged by the catch below; the caller still
            // goes on to restart scanning.
            if (getBluetoothAdapter().getState() != BluetoothAdapter.STATE_ON) {
                throw new RuntimeException("Bluetooth reset timeout");
            }

            Log.d(TAG, "BluetoothAdapterをリセットしました");

        } catch (Exception e) {
            Log.e(TAG, "BluetoothAdapterリセット時のエラー", e);
        }
    }

    /**
     * スキャンコールバックのインスタンスを生成する
     * @return LeScanCallback
     */
    protected BluetoothAdapter.LeScanCallback createLeScanCallback() {
        return new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The legacy path gives raw bytes; parsing them here lets both scan paths hand
                // onScanResult the same AdvertiseData type.
                AdvertiseData ad = AdvertiseData.parseFromBytes(scanRecord);
                onScanResult(device, rssi, ad);
            }
        };
    }

    /**
     * API21以上で利用できるスキャンコールバックのインスタンスを生成する
     * @return ScanCallback
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected ScanCallback createScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                super.onScanResult(callbackType, result);

                AdvertiseData ad = AdvertiseData.parseFromBytes(result.getScanRecord().getBytes());

                BLEScanner.this.onScanResult(result.getDevice(), result.getRssi(), ad);
            }

            @Override
            public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                super.onBatchScanResults(results);

                // A null or empty batch produces no callbacks.
                if (results == null || results.size() <= 0) {
                    return;
                }

                for (android.bluetooth.le.ScanResult result : results) {
                    AdvertiseData ad = AdvertiseData.parseFromBytes(result.getScanRecord().getBytes());

                    BLEScanner.this.onScanResult(result.getDevice(), result.getRssi(), ad);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                // A failure is only logged; the scanning flag and the executor keep running, so
                // the next tick starts a scan again.
                Log.e(TAG, "scan error code:" + errorCode);
            }
        };
    }

    /**
     * Bluetoothデバイスをスキャンした際にデリゲートに通知する<br>
     * リストに発見したBluetoothデバイスを保持する<br>
     * @param device スキャンしたデバイス
     * @param rssi 電波強度
     * @param scanRecord Advertise情報
     */
    protected void onScanResult(BluetoothDevice device, int rssi, AdvertiseData scanRecord) {

        //Advertise受信時刻を更新
        lastReceiveAdvertiseTime = SystemClock.uptimeMillis();

        // The receive time above is updated before filtering, so advertisements that the filter
        // drops still hold off the adapter reset. For example, with targets {A} and an advertised
        // list [B, A], the device passes.
        if (getTargetServiceUUIDs().size() > 0) {

            // While a filter is active, a record that lists no service UUIDs is dropped.
            if (scanRecord.getServiceUuids() == null) {
                return;
            }

            boolean fitted = false;

            for (final UUID uuid : getTargetServiceUUIDs()) {
                // The advertised UUIDs are compared as ParcelUuid, so each target UUID is wrapped
                // before the contains check.
                if (scanRecord.getServiceUuids().contains(new ParcelUuid(uuid))) {
                    fitted = true;
                    break;
                }
            }

            if (!fitted) {
                return;
            }
        }

        // The lock makes the lookup-then-insert a single step against the pruning in
        // getScannedDeviceList; scan callbacks and callers can arrive on different threads.
        synchronized (scannedDeviceMap) {

            //発見済のデバイスかを確認
            BLEDevice bleDevice = scannedDeviceMap.get(device.getAddress());

            // A known address is treated as seen again: the device, record, RSSI and scan date are
            // overwritten before the delegate's update hook runs.
            if (bleDevice != null) { //発見したデバイスの更新
                bleDevice.setBTDevice(device);
                bleDevice.setAdvertiseData(scanRecord);
                bleDevice.setRssi(rssi);
                bleDevice.setLastScanDate(new Date());

                if (getDelegate() != null) {
                    getDelegate().updateBLEDevice(bleDevice, rssi, scanRecord); //デリゲート更新メソッドを呼び出す
                }
            } else { //新規デバイスの更新

                if (getDelegate() != null) { //デリゲート生成メソッドを呼び出す

                    bleDevice = getDelegate().createBLEDevice(device, rssi, scanRecord);

                    // A null from the delegate skips the device: it is not cached, and the
                    // listener is not called.
                    if (bleDevice == null) {
                        return;
                    }

                    // Fills in only the fields the delegate left null, so values the delegate set
                    // are kept; RSSI is not filled in.
                    if (bleDevice.getBTDevice() == null) {
                        bleDevice.setBTDevice(device);
                    }

                    if (bleDevice.getAdvertiseData() == null) {
                        bleDevice.setAdvertiseData(scanRecord);
                    }

                    if (bleDevice.getLastScanDate() == null) {
                        bleDevice.setLastScanDate(new Date());
                    }

                } else { //デリゲートが無い場合、BLEDeviceのインスタンスを生成
                    bleDevice = new BLEDevice(device, rssi, scanRecord);
                    bleDevice.setLastScanDate(new Date());
                }

                //発見したデバイスをMapにキャッシュ
                scannedDeviceMap.put(device.getAddress(), bleDevice);
            }

            //コールバックしてデバイスを発見したことを通知
            if (getListener() != null) {
                // Called for both new and updated devices while the map lock is held, so a slow
                // listener delays other results and getScannedDeviceList.
                getListener().onScanDevice(bleDevice);
            }
        }
    }

    /**
     * スキャン済デバイスを取得する。
     * @return スキャン済デバイスリスト
     */
    public List<BLEDevice> getScannedDeviceList() {
        // Takes the same lock as onScanResult, so a device cannot be inserted partway through
        // pruning.
        synchronized (scannedDeviceMap) {
            List<BLEDevice> list = new ArrayList<>();
            // Uses wall-clock Date time, the same clock as lastScanDate, not the uptime clock used
            // for resets.
            long now = new Date().getTime();

            for (BLEDevice bleDevice : scannedDeviceMap.values()) {

                // Strictly greater: with allowanceTime 10000, a device last seen 12000 ms ago is
                // removed, while one seen exactly 10000 ms ago is kept. Removal happens during
                // iteration, which ConcurrentHashMap's iterators tolerate.
                if (now - bleDevice.getLastScanDate().getTime() > allowanceTime) {
                    scannedDeviceMap.remove(bleDevice.getBTDevice().getAddress());
                } else {
                    list.add(bleDevice);
                }
            }
            return list;
        }
    }

}
