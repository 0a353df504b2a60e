/*
 * Passes true to the listener's onEnableResult, if a listener is set.
 */
package com.bridarex.device.util

internal inline fun ConnectionStateChangeEnableResult(helper: BluetoothHelper) {
  helper.listener?.onEnableResult(true)
}
