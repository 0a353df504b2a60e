/*
 * Hands the characteristic's stored byte value to onDataReceived; skipped when no listener exists.
 */
package com.bridarex.device.util

import android.bluetooth.BluetoothGattCharacteristic

internal fun BluetoothHelper.dispatchReadCharacteristic(characteristic: BluetoothGattCharacteristic) {
    listener?.onDataReceived(characteristic.value)
}
