/*
 * Forwards the characteristic's stored byte value to the listener's onDataReceived, if a listener
 * is set.
 */
package com.bridarex.device.util

import android.bluetooth.BluetoothGattCharacteristic

internal fun BluetoothHelper.dispatchChangedCharacteristic(characteristic: BluetoothGattCharacteristic) {
    listener?.onDataReceived(characteristic.value)
}
