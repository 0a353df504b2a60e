package com.bridarex.device.util

/**
 * A failed read reaches the listener only as onEnableResult(false), with no bytes.
 */
internal fun BluetoothHelper.dispatchReadFailure() {
    listener?.onEnableResult(false)
}
