/*
 * Opens, drives and closes GATT connections to a BLEDevice, and runs blocking read, write and
 * notification or indication setup on top of Android's asynchronous Bluetooth callbacks. Each
 * public operation starts a request on the device's BluetoothGatt. It then polls a state field on
 * the BLEDevice through a ThreadSleeper until the callback built by makeGattCallback changes that
 * field or the wait times out. The BLEDevice carries the shared state: its connection state code,
 * its processing state and its gatt, which the disconnect callback clears. Operations called on a
 * disconnected device connect first and disconnect again when done, so only a device connected
 * beforehand stays connected.
 */
package jp.drareria.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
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

import java.util.UUID;

import jp.drareria.beacon.utilities.HexStringUtil;
import jp.drareria.utilities.ThreadSleeper;

/**
 * BLE機器とのコネクション接続を担うクラス
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEConnector {

    /**
     * Log tag shared by every log call in this class, including the calls made from the GATT
     * callback.
     */
    private static final String TAG = BLEConnector.class.getName();

    /**
     * Client Characteristic Configuration Descriptor from the Bluetooth standard; writing it asks
     * the peer to start sending notifications or indications.
     */
    private static final UUID NOTIFICATION_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** for Bluetooth Access */
    private BluetoothAdapter bluetoothAdapter;
    /** コンテキスト */
    private Context context;

    /** Notificationを受け取用のリスナー */
    private NotificationListener notificationListener;
    /** イベントリスナー */
    private EventListener eventListener;

    /**
     * Notificationのイベントリスナー
     */
	public static interface NotificationListener {
        /**
         * Called from onCharacteristicChanged with the characteristic UUID and the value bytes
         * captured before onReceiveData runs; an exception thrown here is caught and logged there.
         */
        void onNotificationReceive(UUID characteristic, byte[] data);
	}

    /**
     * 接続中のイベントリスナー
     */
	public static interface EventListener {
        /**
         * onConnect fires when the GATT callback reports STATE_CONNECTED, onDisconnect after the
         * gatt has been closed and cleared, and onError with a text naming the failed callback and
         * its status code.
         */
        void onConnect();
        void onDisconnect();
        void onError(String errorMessage);
	}

    /**
     * get notification listener
     * @return
     */
	public NotificationListener getNotificationListener() {
		return notificationListener;
	}

    /**
     * set notification listener
     * @param notificationListener
     */
	public void setNotificationListener(NotificationListener notificationListener) {
		this.notificationListener = notificationListener;
	}

    /**
     * get Event listener
     * @return
     */
    public EventListener getEventListener() {
        return eventListener;
    }

    /**
     * set Event listener
     * @param eventListener
     */
    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Constructor
     * @param context
     */
	public BLEConnector(Context context) {
		this.context = context;
	}

    /**
     * BluetoothAdapterを取得する
     * @return
     */
    private BluetoothAdapter getBluetoothAdapter() {

        // Caches the adapter in the field after the first successful lookup, and later calls
        // return it directly.
        if (bluetoothAdapter == null) {

            // BLE対応端末であるかチェックする
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Log.i(TAG, "BLE not support this device");
                // Returning null here also leaves the field null, so the next call checks again.
                return null;
            }

            try {
                BluetoothManager manager =
                        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = manager.getAdapter();
                if (bluetoothAdapter == null) {
                    Log.d(TAG, "can not get BluetoothAdapter");
                    return null;
                }
            } catch (Exception e) {
                // On an exception the field keeps whatever it held, so the method returns null
                // unless an adapter was stored before the throw.
                Log.w(TAG, "BluetoothAdapterの取得に失敗", e);
            }
        }

        return bluetoothAdapter;
    }

	/**
	 * BLE接続処理のコールバック処理
     * @param bleDevice 状態を通知するBLEデバイス
     * @return コネクションコールバックのインスタンス
	 */
    protected BluetoothGattCallback makeGattCallback(final BLEDevice bleDevice) {

        // One callback is made per connectGatt call. It writes state into the given BLEDevice,
        // which the polling loops in connectDevice, readData, writeData and the enable methods
        // read. It forwards events to whatever listeners are set when each event arrives.
        return new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    Log.i(TAG, "Connected to GATT server.");

                    // Moving the state away from STATE_CONNECTING is what ends the wait in
                    // connectDevice.
                    bleDevice.setBTConnectionState(newState);

                    if (getEventListener() != null) {
                        getEventListener().onConnect();
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    Log.i(TAG, "Disconnected from GATT server.");
                    // Closing the gatt and clearing it on the device makes getBTConnectionState
                    // report disconnected even before the state is set below, and lets
                    // disconnectDevice skip its own close.
                    gatt.close();
                    bleDevice.setBTGatt(null);
                    bleDevice.setBTDeviceState(BLEDevice.BLEDeviceState.NotReady);
                    bleDevice.setBTConnectionState(newState);

                    if (getEventListener() != null) {
                        getEventListener().onDisconnect();
                    }

                } else {
                    // Transitional states such as connecting or disconnecting are only logged and
                    // leave the device untouched.
                    Log.w(TAG, "onConnectionStateChange newState:" + newState);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // discoverServices waits on the gatt's service list, not on this state, so a
                // failure here only reaches the listener while that wait runs until its timeout.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "onServicesDiscovered success");
                    bleDevice.setBTDeviceState(BLEDevice.BLEDeviceState.Ready);
                } else {
                    Log.w(TAG, "onServicesDiscovered error: " + status);

                    if (getEventListener() != null) {
                        getEventListener().onError("onServicesDiscovered error: " + status);
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                // Ready is set before the status check so the wait in readData ends on failure as
                // well as on success.
                bleDevice.setBTDeviceState(BLEDevice.BLEDeviceState.Ready);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "onCharacteristicRead success");
                    onReceiveData(characteristic);
                } else {
                    Log.w(TAG, "onCharacteristicRead error: " + status);

                    if (getEventListener() != null) {
                        getEventListener().onError("onCharacteristicRead error: " + status);
                    }
                }
            }

            // ノティフィケーションを受け取る時はここに飛ぶ
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                Log.d(TAG, "onCharacteristicChanged");

                // UUID and value are captured first so the listener gets them as they arrived,
                // whatever onReceiveData does to the characteristic.
                final UUID uuid = characteristic.getUuid();
                final byte[] data = characteristic.getValue();
                onReceiveData(characteristic);

                if (getNotificationListener() != null) {
                    try {
                        getNotificationListener().onNotificationReceive(uuid, data);
                    } catch (Exception e) {
                        Log.e(TAG, "NotificationListenerでの例外", e);
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
                // Leaving DataWriting here releases the wait in writeData whatever the status.
                bleDevice.setBTDeviceState(BLEDevice.BLEDeviceState.Ready);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "onCharacteristicWrite success");
                } else {
                    Log.w(TAG, "onCharacteristicWrite error: " + status);

                    if (getEventListener() != null) {
                        getEventListener().onError("onCharacteristicWrite error: " + status);
                    }
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt,
                                         BluetoothGattDescriptor descriptor,
                                         int status) {

                bleDevice.setBTDeviceState(BLEDevice.BLEDeviceState.Ready);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "onDescriptorRead success");
                } else {
                    Log.w(TAG, "onDescriptorRead error: " + status);

                    if (getEventListener() != null) {
                        getEventListener().onError("onDescriptorRead error: " + status);
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt,
                                          BluetoothGattDescriptor descriptor,
                                          int status) {

                // This is the callback that ends the DataWriting wait in enableNotification and
                // enableIndication after their descriptor write.
                bleDevice.setBTDeviceState(BLEDevice.BLEDeviceState.Ready);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "onDescriptorWrite success");
                } else {
                    Log.w(TAG, "onDescriptorWrite error: " + status);

                    if (getEventListener() != null) {
                        getEventListener().onError("onDescriptorWrite error: " + status);
                    }
                }
            }
        };
    }

	/**
	 * デバイスとの接続処理を開始する（接続完了はEventListenerを使用する）
     * すでに接続済みの場合は何も処理しない
	 * @param device 接続対象のデバイス
	 * @return true: 接続完了 false:接続失敗
	 */
	public boolean connectDevice(final BLEDevice device) {
		
		// Returns at once when already connected; getBTConnectionState reports disconnected
		// whenever the device has no gatt.
		int status = device.getBTConnectionState();
		if (status == BluetoothProfile.STATE_CONNECTED) {
			return true;
		}

        Log.d(TAG,"機器への接続処理を開始します");
        if (device.getBTGatt() != null) {
			// A gatt left from an earlier attempt is closed first, so only the new callback drives
			// this device's state.
			device.getBTGatt().close();
			device.setBTGatt(null);
		}
		// Set before connectGatt so a quick callback can overwrite it; the value only shows
		// through getBTConnectionState once setBTGatt below stores the gatt.
		device.setBTConnectionState(BluetoothProfile.STATE_CONNECTING);

		// autoConnect is false, so Android makes a direct connection attempt instead of waiting
		// for the device to appear.
		BluetoothGatt btGatt = device.getBTDevice().connectGatt(context, false, makeGattCallback(device));
		if (btGatt == null) {
			Log.w(TAG, "connect gatt failed");
			device.setBTConnectionState(BluetoothProfile.STATE_DISCONNECTED);
			return false;
		}
		
		// Must come before the wait, because without a stored gatt the condition below would read
		// STATE_DISCONNECTED and stop at once.
		device.setBTGatt(btGatt);

		// 接続完了または失敗を待つ
		final int maxWait = 3000;
		// Waits up to 3000 ms, checking every 100 ms, while the state stays STATE_CONNECTING; ret
		// is taken as whether it left that state in time.
		boolean ret = new ThreadSleeper() {

			@Override
			public boolean condition() {
				return device.getBTConnectionState() == BluetoothProfile.STATE_CONNECTING;
			}
		}.sleep(maxWait, 100);
		
		if (!ret) {
            Log.d(TAG,"接続要求がタイムアウトしました");
			device.setBTConnectionState(BluetoothProfile.STATE_DISCONNECTED);
			// Closing the gatt cancels the attempt, so it can't complete later and stay open.
			btGatt.close();
			device.setBTGatt(null);
		}
		
		// ret alone is not enough: a callback reporting STATE_DISCONNECTED also ends the wait, and
		// that case returns false.
		return ret && device.getBTConnectionState() == BluetoothProfile.STATE_CONNECTED;
	}

	/**
	 * デバイスとの接続を切断する
     * すでに切断済みの場合は何も処理しない
	 * @param device 切断対象のデバイス
	 */
	public void disconnectDevice(final BLEDevice device) {

		// 切断要求
		if (device.getBTConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
			// Also returns here when the device has no gatt, since the getter then reports
			// disconnected.
			return;
		}

        Log.d(TAG,"機器への切断処理を開始します");
		// Marking DISCONNECTING gives the wait below a state that only the callback changes when
		// it reports the result.
		device.setBTConnectionState(BluetoothProfile.STATE_DISCONNECTING);
		device.getBTGatt().disconnect();

		// 切断完了を待つ
		final int maxWait = 15000;
		// Waits up to 15000 ms in 100 ms steps.
		boolean ret = new ThreadSleeper() {
			
			@Override
			public boolean condition() {
				// 切断完了状態になるまで待つ
				return device.getBTConnectionState() == BluetoothProfile.STATE_DISCONNECTING;
			}
		}.sleep(maxWait, 100);
		
		if (!ret) {
            Log.d(TAG,"切断要求がタイムアウトしました");
		}

		// Normally the callback has already closed and cleared the gatt. This closes it after a
		// timeout, and clearing it makes the device read as disconnected even though the stored
		// state is still DISCONNECTING.
		if (device.getBTGatt() != null) {
			device.getBTGatt().close();
			device.setBTGatt(null);
		}

		Log.d(TAG, "切断処理完了");
	}
	
	/**
	 * Servicesの取得処理
	 * @param device
	 * @return true services取得完了 false:失敗
	 */
    public boolean discoverServices(final BLEDevice device) {

        // Returns true once the gatt lists at least one service within 5000 ms, polled every 100
        // ms. It returns false on timeout or when not connected.
        if (device.getBTConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }

        // Kept here, because a disconnect during the wait clears the device's gatt.
        final BluetoothGatt gatt = device.getBTGatt();
        // The request's own boolean result is not checked, so a rejected request shows up only as
        // the wait timing out.
        gatt.discoverServices();

        // サービス取得完了を待つ
        final int maxWait = 5000;
        return new ThreadSleeper() {

            @Override
            public boolean condition() {
                return (gatt.getServices() == null || gatt.getServices().size() == 0);
            }
        }.sleep(maxWait, 100);

    }

    /**
     * 対象のCharacteristicを取得する
     * @param device BLEデバイス
     * @param serviceUUID
     * @param characteristicUUID
     * @return 対象のCharacteristic nullの場合は取得失敗
     */
    private BluetoothGattCharacteristic getCharacteristic(BLEDevice device, UUID serviceUUID, UUID characteristicUUID) {

        // Returns null when not connected, when discovery fails, or when the service or the
        // characteristic is missing.
        if (device.getBTConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            return null;
        }

        // Servicesが有れば再取得しない
        if (device.getBTGatt().getServices() == null || device.getBTGatt().getServices().size() == 0) {
            // Discovery runs only while the gatt's service list is empty, so services found once
            // are reused for later lookups.
            if (!discoverServices(device)) {
                return null;
            }
        }

        BluetoothGattService service = device.getBTGatt().getService(serviceUUID);
        if (service == null) {
            Log.d(TAG, "Serviceの取得に失敗:" + serviceUUID.toString());
            return null;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.d(TAG, "characteristicの取得に失敗:" + characteristicUUID.toString());
        }
        return characteristic;
    }

    /**
     * デバイスからデータを読み込む
     * @param device
     * @return 読み込んだデータ
     */
    public byte[] readData(final BLEDevice device, UUID serviceUUID, UUID characteristicUUID) {

        // The state on entry decides at the end whether a connection this call opens is closed
        // again; an existing connection is left open.
        int startMode = device.getBTConnectionState();

        // 接続されているかチェック（接続要求）
        if (startMode != BluetoothProfile.STATE_CONNECTED && !connectDevice(device)) {
            return null;
        }

        BluetoothGattCharacteristic characteristic = getCharacteristic(device, serviceUUID, characteristicUUID);
        if (characteristic != null) {

            // データ取得を開始する
            device.setBTDeviceState(BLEDevice.BLEDeviceState.DataReading);
            // Clearing the value first means a failed or timed-out read returns an empty array
            // rather than an earlier value; null comes back only when no connection or no
            // characteristic was obtained.
            characteristic.setValue(new byte[]{});
            // When the request is refused, no callback sets Ready, so the wait below runs its full
            // 5000 ms.
            if (!device.getBTGatt().readCharacteristic(characteristic)) {
                Log.d(TAG, "データの読み出しに失敗");
            }

            // データ取得完了を待つ
            final int maxWait = 5000;
            // Polls every 100 ms while the device stays DataReading, until onCharacteristicRead
            // sets Ready.
            boolean ret =  new ThreadSleeper() {

                @Override
                public boolean condition() {
                    return (device.getBTDeviceState() == BLEDevice.BLEDeviceState.DataReading);
                }
            }.sleep(maxWait, 100);

            if (!ret) {
                Log.d(TAG,"データの読み出しがタイムアウトに達しました");
            }

        } else {
            Log.d(TAG, "characteristicの取得に失敗");
        }

        // Only a device that started fully disconnected is disconnected again; one that started
        // connecting or disconnecting is left as it is.
        if (startMode == BluetoothProfile.STATE_DISCONNECTED) {
            disconnectDevice(device);
        }

        // The value read is stored on the characteristic object, which is why it is returned from
        // there.
        return characteristic!= null && characteristic.getValue() != null ? characteristic.getValue() : null ;
    }

    /**
     * デバイスへデータを書き込む
     * @param device
     */
    public void writeData(final BLEDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data) {

        // Failures never reach the caller as a result. Each is logged, and those reported by the
        // callback also go to EventListener.onError.
        int startMode = device.getBTConnectionState();

        // 接続されているかチェック（接続要求）
        if (startMode != BluetoothProfile.STATE_CONNECTED && !connectDevice(device)) {
            return;
        }

        BluetoothGattCharacteristic characteristic = getCharacteristic(device, serviceUUID, characteristicUUID);
        if (characteristic != null) {

            device.setBTDeviceState(BLEDevice.BLEDeviceState.DataWriting);
            // The bytes are placed on the characteristic before the write request, which sends
            // that stored value.
            characteristic.setValue(data);
            // As in readData, a refused request leaves the wait to run its full 5000 ms.
            if (!device.getBTGatt().writeCharacteristic(characteristic)) {
                Log.d(TAG, "データの書き込みに失敗");
            }

            // データ書き込み完了を待つ
            final int maxWait = 5000;
            boolean ret =  new ThreadSleeper() {

                @Override
                public boolean condition() {
                    return (device.getBTDeviceState() == BLEDevice.BLEDeviceState.DataWriting);
                }
            }.sleep(maxWait, 100);

            if (!ret) {
                Log.d(TAG,"データの書き込みがタイムアウトに達しました");
            }

        } else {
            Log.d(TAG, "characteristicの取得に失敗");
        }

        // Restores the disconnected state only when this call opened the connection.
        if (startMode == BluetoothProfile.STATE_DISCONNECTED) {
            disconnectDevice(device);
        }
    }

    /**
     * Notificationを有効化する
     * @param device
     * @param serviceUUID
     * @param characteristicUUID
     */
    public void enableNotification(final BLEDevice device, UUID serviceUUID, UUID characteristicUUID) {

        // Turning notifications on takes two steps. setCharacteristicNotification enables local
        // delivery, then writing ENABLE_NOTIFICATION_VALUE to the configuration descriptor makes
        // the peer start sending. Each arriving value then reaches onCharacteristicChanged and the
        // NotificationListener.
        int startMode = device.getBTConnectionState();

        // 接続されているかチェック（接続要求）
        if (startMode != BluetoothProfile.STATE_CONNECTED && !connectDevice(device)) {
            return;
        }

        BluetoothGattCharacteristic characteristic = getCharacteristic(device, serviceUUID, characteristicUUID);
        if (characteristic != null) {

            if (!device.getBTGatt().setCharacteristicNotification(characteristic, true)) {
                Log.d(TAG,"Notificationの有効化に失敗");
                // Each early return disconnects first when this call opened the connection,
                // matching the end of the method.
                if (startMode == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnectDevice(device);
                }
                return;
            }

            // Set before the descriptor write so that onDescriptorWrite can end the wait by
            // setting Ready.
            device.setBTDeviceState(BLEDevice.BLEDeviceState.DataWriting);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFICATION_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!device.getBTGatt().writeDescriptor(descriptor)) {
                Log.d(TAG,"Notificationの有効化に失敗");
                if (startMode == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnectDevice(device);
                }
                return;
            }

            // Descriptor書き込み完了を待つ
            final int maxWait = 5000;
            boolean ret =  new ThreadSleeper() {

                @Override
                public boolean condition() {
                    return (device.getBTDeviceState() == BLEDevice.BLEDeviceState.DataWriting);
                }
            }.sleep(maxWait, 100);

            if (!ret) {
                Log.d(TAG,"データの書き込みがタイムアウトに達しました");
            }

        } else {
            Log.d(TAG, "characteristicの取得に失敗");
        }

        // When this call opened the connection it closes it here, and notifications stop with it,
        // so connect beforehand to keep receiving them.
        if (startMode == BluetoothProfile.STATE_DISCONNECTED) {
            disconnectDevice(device);
        }
    }

    /**
     * Indicationを有効化する
     * @param device
     * @param serviceUUID
     * @param characteristicUUID
     */
    public void enableIndication(final BLEDevice device, UUID serviceUUID, UUID characteristicUUID) {

        // Same steps as enableNotification, but the descriptor gets ENABLE_INDICATION_VALUE;
        // indications arrive through the same onCharacteristicChanged path.
        int startMode = device.getBTConnectionState();

        // 接続されているかチェック（接続要求）
        if (startMode != BluetoothProfile.STATE_CONNECTED && !connectDevice(device)) {
            return;
        }

        BluetoothGattCharacteristic characteristic = getCharacteristic(device, serviceUUID, characteristicUUID);
        if (characteristic != null) {

            if (!device.getBTGatt().setCharacteristicNotification(characteristic, true)) {
                Log.d(TAG,"Indicationの有効化に失敗");
                if (startMode == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnectDevice(device);
                }
                return;
            }

            device.setBTDeviceState(BLEDevice.BLEDeviceState.DataWriting);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFICATION_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            if (!device.getBTGatt().writeDescriptor(descriptor)) {
                Log.d(TAG,"Indicationの有効化に失敗");
                if (startMode == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnectDevice(device);
                }
                return;
            }

            // Descriptor書き込み完了を待つ
            final int maxWait = 5000;
            boolean ret =  new ThreadSleeper() {

                @Override
                public boolean condition() {
                    return (device.getBTDeviceState() == BLEDevice.BLEDeviceState.DataWriting);
                }
            }.sleep(maxWait, 100);

            if (!ret) {
                Log.d(TAG,"データの書き込みがタイムアウトに達しました");
            }

        } else {
            Log.d(TAG, "characteristicの取得に失敗");
        }

        // As in enableNotification, indications set up on a connection this call opened stop once
        // it is closed here.
        if (startMode == BluetoothProfile.STATE_DISCONNECTED) {
            disconnectDevice(device);
        }
    }

    /**
     * データ受信処理
     * @param characteristic
     */
    protected void onReceiveData(BluetoothGattCharacteristic characteristic) {

        // データはここで受け取る
        byte[] data = characteristic.getValue();

        // Called for both read results and notifications; it only logs, in hex when there is at
        // least one byte.
        if (data != null && data.length > 0) {
			Log.d(TAG, "receive data >> " + HexStringUtil.bytesToHexString(data));
        } else {
			Log.d(TAG, "receive null data");
        }
    }
}
