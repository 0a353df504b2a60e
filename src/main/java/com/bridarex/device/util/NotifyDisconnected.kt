package com.bridarex.device.util

/**
 * Reports onEnableResult(false) to the listener; a missing listener makes this call do nothing.
 */
internal fun BluetoothHelper.notifyDisconnected() {
    listener?.onEnableResult(false)
}
