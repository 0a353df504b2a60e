package com.bridarex.device.util

/**
 * Reports onEnableResult(false) unconditionally; no write status or data reaches the listener.
 */
internal fun BluetoothHelper.notifyWriteResult() {
    listener?.onEnableResult(false)
}
