package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives the events of one GATT connection: state changes, discovered services, reads,
 * notifications, writes, RSSI and MTU.
 */
public interface GattListener {
    void onConnectionStateChange(BluetoothGatt gatt, int newState);
    void onServicesDiscovered();
    void onCharacteristicRead(BluetoothGattCharacteristic characteristic);
    void onCharacteristicChanged(byte[] data, boolean isSuccess, BluetoothGattCharacteristic characteristic);
    void onDataWritten(byte[] transmittedData, boolean status);
    void onRssiRead(int rssi, int status);
    void onMtuChanged(int mtu);
}
