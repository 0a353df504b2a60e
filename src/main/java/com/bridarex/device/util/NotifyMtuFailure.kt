package com.bridarex.device.util

/**
 * Tells the listener onEnableResult(false) without passing any MTU value or status code.
 */
internal fun BluetoothHelper.notifyMtuFailure() {
    listener?.onEnableResult(false)
}
