/*
 * Forwards the given bytes to the helper's listener, if one is set.
 */
package com.bridarex.device.util

internal inline fun CharacteristicChangedDataReceived(helper: BluetoothHelper, value: ByteArray) {
  helper.listener?.onDataReceived(value)
}
