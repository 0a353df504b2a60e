package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives the events of one GATT connection: state changes, discovered services, reads,
 * notifications, writes, RSSI and MTU. Every event has a default that does nothing, or that hands
 * it on under the other name some pages give it, so a page overrides only what it needs.
 */
public interface GattListener {
    default void onConnectionStateChange(BluetoothGatt gatt, int newState) {
        onConnectionStateChanged(newState, BluetoothGatt.GATT_SUCCESS);
    }
    default void onServicesDiscovered() {}
    default void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {}
    default void onCharacteristicChanged(byte[] data, boolean isSuccess, BluetoothGattCharacteristic characteristic) {
        onDataReceived(data, isSuccess, characteristic);
    }
    default void onDataWritten(byte[] transmittedData, boolean status) {
        onWriteDataStatus(transmittedData, status);
    }
    default void onRssiRead(int rssi, int status) {
        onReadRssi(rssi);
    }
    default void onMtuChanged(int mtu) {
        onMtuChanged(mtu, BluetoothGatt.GATT_SUCCESS);
    }

    /** A connection attempt begins. */
    default void onConnectStart() {}
    /** The link is up (before its services are found). */
    default void onConnectSuccess(BluetoothGatt gatt, int status) {
        onConnected(gatt, status);
    }
    /** The link could not be made. */
    default void onConnectFail(int code) {
        onConnectFailed(code);
    }
    /** The link went down. */
    default void onDisconnected() {}
    /** The device's write characteristic is found and its notifications are on: data can be written. */
    default void onWriteCharacteristicReady(BluetoothGattCharacteristic characteristic) {
        onServicesReady(characteristic);
    }

    // The same events under the names other pages give them.
    default void onConnectionStateChanged(int newState, int status) {}
    default void onDataReceived(byte[] data, boolean isSuccess, BluetoothGattCharacteristic characteristic) {}
    default void onWriteDataStatus(byte[] data, boolean isSuccess) {}
    default void onReadRssi(int rssi) {}
    default void onMtuChanged(int mtu, int status) {
        onMtuChanged((BluetoothGatt) null, mtu);
    }
    default void onMtuChanged(BluetoothGatt gatt, int mtu) {}
    default void onConnected(BluetoothGatt gatt, int status) {}
    default void onConnectFailed(int code) {}
    default void onServicesReady(BluetoothGattCharacteristic characteristic) {}
}
