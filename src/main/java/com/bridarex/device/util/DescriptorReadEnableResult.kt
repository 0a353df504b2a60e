/*
 * Passes false to the listener's onEnableResult, if a listener is set.
 */
package com.bridarex.device.util

internal inline fun DescriptorReadEnableResult(helper: BluetoothHelper) {
  helper.listener?.onEnableResult(false)
}
