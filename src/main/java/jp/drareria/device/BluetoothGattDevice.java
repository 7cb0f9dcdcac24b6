/*
 * Manages one GATT client connection and forwards its events to a single listener. The required
 * order is initialize to obtain the adapter, then connect, which opens a new BluetoothGatt or
 * reuses the one for the same address. The gatt callback updates the volatile connection state and
 * calls the listener, and it starts service discovery as soon as a connection is made. Once
 * onServiceDiscovered fires, callers can use getSupportedGattServices and the read, write and
 * notification helpers; each helper returns without action when there is no adapter or gatt.
 * Characteristic values from reads and from notifications both reach the listener through
 * onReceiveData. Teardown is disconnect, followed by close.
 */
package jp.drareria.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;

/**
 * Gattデバイスを管理するクラス<br>
 * GattサーバーであるBluetoothデバイスに接続し、データを送受信を処理する。<br>
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothGattDevice {
    /** logcat tag */
    private static final String TAG = BluetoothGattDevice.class.getName();

    /** Bluetoothマネージャ */
    private BluetoothManager mBluetoothManager;

    /** Bluetoothアダプタ */
    private BluetoothAdapter mBluetoothAdapter;

    /** Bluetoothデバイスのアドレス 再接続用 */
    private String mBluetoothDeviceAddress;

    /** BluetoothのGATTオブジェクト */
    private BluetoothGatt mBluetoothGatt;

    /** 接続状態の保持 */
    private volatile ConnectionStatus mConnectionState = ConnectionStatus.STATE_DISCONNECTED;

    /** コンテキスト */
    private Context context;

    /** コールバックリスナー登録 */
    private BluetoothGattDeviceListener listener;

    /**
     * 接続状態
     */
    public enum ConnectionStatus
    {
        /** 未接続 */
        STATE_DISCONNECTED,
        /** 接続中 */
        STATE_CONNECTING,
        /** 接続済 */
        STATE_CONNECTED
    }

    /**
     * 各種処理をコールバックするリスナー
     */
    public interface BluetoothGattDeviceListener {
        /**
         * 接続が成功したときに呼ばれる
         */
        void onConnected();

        /**
         * 接続が切断された時に呼ばれる
         */
        void onDisconnected();

        /**
         * Service検出完了時に呼ばれる
         */
        void onServiceDiscovered();

        /**
         * Dataを受信時に呼ばれる
         * @param characteristic デバイスからされたCharacteristic
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }

    /**
     * volatile because the gatt callback writes this field on a Binder thread while callers read
     * it from other threads.
     */
    public ConnectionStatus getConnectionStatus() {
        return mConnectionState;
    }

    public BluetoothGattDeviceListener getListener() {
        return listener;
    }

    public void setListener(BluetoothGattDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * コンストラクタ
     */
    public BluetoothGattDevice() {

    }

    /**
     * Bluetoothを初期化 GattDeviceを使用する前に必ず実行すること
     * @param context コンテキスト
     * @return 初期化の成否
     */
    public boolean initialize(Context context) {
        // Stored for the connectGatt call made in connect.
        this.context = context;

        //Bluetoothアダプタを取得
        if (mBluetoothManager == null) {
            // The manager is fetched only once, but the adapter is fetched again on each call.
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        //アダプタ取得
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Bluetoothデバイスと接続
     * @param address デバイスアドレス
     * @return 接続確立の成功通知
     */
    public boolean connect(final String address) {
        // Requires a successful initialize first; with a null address, nothing happens and false
        // is returned.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address, rather than returning null.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address); //デバイス取得

        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // すでに接続済みの場合、再接続
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = ConnectionStatus.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        // A gatt still open for another address is closed first, so its slot and callbacks end.
        close();

        //生成
        mBluetoothGatt = device.connectGatt(context, false, makeGattCallback());

        // On failure mBluetoothGatt stays null and the remembered address is not changed.
        // autoConnect false asks for a direct connection attempt.
        if (mBluetoothGatt == null) {
            Log.w(TAG, "connect gatt faild");
            return false;
        }

        Log.d(TAG, "Trying to create a new connection.");

        // Recorded only after connectGatt succeeds, so the reuse branch above applies only to a
        // gatt that was actually created.
        mBluetoothDeviceAddress = address;
        mConnectionState = ConnectionStatus.STATE_CONNECTING;

        return true;
    }

    /**
     * 接続済のBluetoothデバイスを切断
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Asynchronous: the state changes only when onConnectionStateChange reports the
        // disconnect. The gatt is kept, so connect with the same address can reconnect it.
        mBluetoothGatt.disconnect();
    }

    /**
     * 使用済のGatでリソースを開放
     */
    public void close() {
        // Calling this twice does no harm. It does not reset mConnectionState, and after it a
        // connect builds a new gatt, since the reuse branch needs a non-null gatt.
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * コールバックを生成する
     * @return コールバック関数
     */
    protected BluetoothGattCallback makeGattCallback() {
        // The platform runs these callbacks on a Binder thread, so listener methods are called
        // there and not on the main thread.
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // onConnected runs before discovery is requested; discovery results arrive later
                // in onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnectionState = ConnectionStatus.STATE_CONNECTED;
                    Log.i(TAG, "Connected to GATT server.");

                    if (getListener() != null) {
                        getListener().onConnected();
                    }

                    // Attempts to discover services after successful connection.
                    Log.i(TAG, "Attempting to start service discovery:"
                            + mBluetoothGatt.discoverServices());

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectionState = ConnectionStatus.STATE_DISCONNECTED;
                    Log.i(TAG, "Disconnected from GATT server.");

                    if (getListener() != null) {
                        getListener().onDisconnected();
                    }
                } else {
                    // Intermediate states are only logged, and mConnectionState is left unchanged.
                    Log.w(TAG, "onConnectionStateChange newState:" + newState);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // On a failed discovery the listener is not called, so code waiting for
                // onServiceDiscovered gets no signal.
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    if (getListener() != null) {
                        getListener().onServiceDiscovered();
                    }

                } else {
                    Log.w(TAG, "onServicesDiscovered received: " + status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                // Failed reads are dropped without a log or a listener call.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    onReceiveData(characteristic);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                // The notification and indication path. It fires only after
                // setCharacteristicNotification, and usually a descriptor write, have turned
                // notifications on.
                onReceiveData(characteristic);
            }
        };
    }

    /**
     * 対象のCharacteristicから読み取りリクエストを送信<br>
     * 送信結果は、onReceiveDataで発火
     * @param characteristic 読み取り対象のCharacteristic
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // A false return means the request was not started; otherwise the value arrives
        // asynchronously through onCharacteristicRead and then onReceiveData.
        if (!mBluetoothGatt.readCharacteristic(characteristic)) {
            Log.w(TAG, "readCharacteristic faild");
        }
    }

    /**
     * 対象のDescriptorから読み取りリクエストを送信
     * @param descriptor 読み取り対象のDescriptor
     */
    public void readDescriptor(BluetoothGattDescriptor descriptor) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The callback does not override onDescriptorRead, so the result of this read never
        // reaches the listener.
        mBluetoothGatt.readDescriptor(descriptor);
    }

    /**
     * 特定のCharacteristicの通知設定<br>
     * 通知設定後は、onReceiveDataでイベント通知<br>
     * @param characteristic 対象のCharacteristic
     * @param enabled 通知有効無効の設定値
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // This only changes local delivery; the remote device usually also needs its notification
        // descriptor written through writeDescriptor.
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            Log.w(TAG, "setCharacteristicNotification failed");
        }
    }

    /**
     * 接続中のデバイスのDescriptorに設定値を書き込み、設定のリクエストを実行<br>
     * 設定するDescriptorはデバイスや機種によって様々なので、使用法に注意。
     * @param descriptor 書き込み対象のDescriptor
     */
    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The descriptor's value must be set before this call; the boolean result is ignored and
        // onDescriptorWrite is not overridden.
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 特定のCharacteristicに対して、書き込みリクエストを発行<br>
     * 予め設定したCharacteristicの値を書き込む<br>
     * @param characteristic 書き込み対象のCharacteristic
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Sends whatever value was set on the characteristic beforehand; a false return means the
        // write was not started.
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
            Log.w(TAG, "writeCharacteristic failed");
        }
    }

    /**
     * 接続中のデバイスから対応サービスをサポートしているかを取得
     * @return サービス情報
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect or after close; the list is filled in only after service discovery
        // has completed.
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Characteristic取得時に呼ばれる
     * @param characteristic デバイスからされたCharacteristic
     */
    protected void onReceiveData(BluetoothGattCharacteristic characteristic) {

        // The value is hex-dumped to the log with each byte as "%02X ", so the bytes 0x01 and 0xAB
        // log as "01 AB ".
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for(byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));

            Log.d(TAG, "receive data >> " + stringBuilder.toString());
        }

        // The listener is called even when the value is null or empty, which are cases the log
        // skips.
        if (getListener() != null) {
            getListener().onReceiveData(characteristic);
        }
    }

}
