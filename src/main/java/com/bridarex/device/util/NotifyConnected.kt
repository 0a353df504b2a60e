package com.bridarex.device.util

/**
 * Reports onEnableResult(true) to the listener; does nothing when no listener is registered.
 */
internal fun BluetoothHelper.notifyConnected() {
    listener?.onEnableResult(true)
}
