/*
 * Holds one BLE peripheral's BluetoothDevice, its open gatt and the state fields that
 * BLEConnector's GATT callback writes and its waiting loops read. It also keeps scan data: RSSI,
 * advertise data and last scan time. The connection getter answers disconnected whenever the
 * device or gatt is missing, so clearing the gatt alone marks the device as disconnected.
 */
package jp.drareria.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.Date;

/**
 * BLEで接続する端末を管理する機能クラス。
 * 接続状態、デバイス状態を一元管理する。
 */
public class BLEDevice {

    /** Bluetoothデバイス */
    private BluetoothDevice btDevice;
    /** Gatt接続 */
    private BluetoothGatt btGatt;
    /** Gatt接続状態コード */
    private int btConnectionState;
    /** デバイス処理状態 */
    private BLEDeviceState btDeviceState;
    /** デバイスのRSSI */
    private int rssi;
    /** 最終スキャン日時 */
    private Date lastScanDate;
    /** advertiseData */
    private AdvertiseData advertiseData;

    public BluetoothDevice getBTDevice() {
        return btDevice;
    }

    public void setBTDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
    }

    public BluetoothGatt getBTGatt() {
        return btGatt;
    }

    public void setBTGatt(BluetoothGatt btGatt) {
        this.btGatt = btGatt;
    }

    /**
     * デバイス処理状態
     */
    public enum BLEDeviceState { NotReady, Ready, DataReading, DataWriting }

    /**
     * Starts disconnected and NotReady. Ready, DataReading and DataWriting are the processing
     * states BLEConnector polls while a read or write is pending.
     */
    public BLEDevice() {
        btConnectionState = BluetoothGatt.STATE_DISCONNECTED;
        btDeviceState = BLEDeviceState.NotReady;
    }

    public BLEDevice(BluetoothDevice btDevice, int rssi, AdvertiseData advertiseData) {
        // Chains to the no-argument constructor so the default states are set before the scan
        // results are stored.
        this();
        setBTDevice(btDevice);
        setRssi(rssi);
        setAdvertiseData(advertiseData);
    }

    public int getBTConnectionState() {
        // For example, after disconnectDevice times out and clears the gatt, this returns
        // STATE_DISCONNECTED even though the field still holds STATE_DISCONNECTING.
        if (getBTDevice() == null || getBTGatt() == null) {
            return BluetoothGatt.STATE_DISCONNECTED;
        }
        return btConnectionState;
    }

    public void setBTConnectionState(int btConnectionState) {
        this.btConnectionState = btConnectionState;
    }

    public BLEDeviceState getBTDeviceState() {
        return btDeviceState;
    }

    public void setBTDeviceState(BLEDeviceState btDeviceState) {
        this.btDeviceState = btDeviceState;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public AdvertiseData getAdvertiseData() {
        return advertiseData;
    }

    public void setAdvertiseData(AdvertiseData advertiseData) {
        this.advertiseData = advertiseData;
    }

    public Date getLastScanDate() {
        return lastScanDate;
    }

    public void setLastScanDate(Date lastScanDate) {
        this.lastScanDate = lastScanDate;
    }
}
