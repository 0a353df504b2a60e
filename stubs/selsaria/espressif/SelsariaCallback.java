/*
 * Stand-in for the Espressif BluFi library's callback (the app names the library "selsaria"):
 * the members the reminder pairing screen overrides, each doing nothing unless overridden.
 */
package selsaria.espressif;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

import selsaria.espressif.response.SelsariaScanResult;
import selsaria.espressif.response.SelsariaStatusResponse;
import selsaria.espressif.response.SelsariaVersionResponse;

public abstract class SelsariaCallback {
    public static final int STATUS_SUCCESS = 0;

    /** The device's BluFi service and its write and notify characteristics were found. */
    public void onGattPrepared(SelsariaClient client, BluetoothGatt gatt, BluetoothGattService service,
                               BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
    }

    public void onDeviceScanResult(SelsariaClient client, int status, List<SelsariaScanResult> results) {
    }

    public void onDeviceStatusResponse(SelsariaClient client, int status, SelsariaStatusResponse response) {
    }

    public void onDeviceVersionResponse(SelsariaClient client, int status, SelsariaVersionResponse response) {
    }

    public void onPostCustomDataResult(SelsariaClient client, int status, byte[] data) {
    }

    public void onReceiveCustomData(SelsariaClient client, int status, byte[] data) {
    }

    public void onError(SelsariaClient client, int errCode) {
    }
}
