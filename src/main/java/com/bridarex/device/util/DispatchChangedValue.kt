/*
 * Passes the given bytes unchanged to onDataReceived; with no listener they are dropped.
 */
package com.bridarex.device.util

internal fun BluetoothHelper.dispatchChangedValue(value: ByteArray) {
    listener?.onDataReceived(value)
}
