/*
 * Forwards the characteristic's value to the helper's listener; nothing happens when no listener
 * is set.
 */
package com.bridarex.device.util

import android.bluetooth.BluetoothGattCharacteristic

internal inline fun CharacteristicReadCopyValue(
  helper: BluetoothHelper,
  characteristic: BluetoothGattCharacteristic
) {
  helper.listener?.onDataReceived(characteristic.value)
}
