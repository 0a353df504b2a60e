/*
 * Passes false to the listener's onEnableResult, if a listener is set.
 */
package com.bridarex.device.util

internal inline fun CharacteristicReadEnableResult(helper: BluetoothHelper) {
  helper.listener?.onEnableResult(false)
}
