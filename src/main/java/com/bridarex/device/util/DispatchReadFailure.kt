package com.bridarex.device.util

/**
 * A failed read reaches the listener only as onNotifyResult(false), with no bytes.
 */
internal fun BluetoothHelper.dispatchReadFailure() {
    listener?.onNotifyResult(false)
}
