/*
 * Passes the given bytes to onDataReceived; with no listener the value is silently dropped.
 */
package com.bridarex.device.util

internal fun BluetoothHelper.dispatchReadValue(value: ByteArray) {
    listener?.onDataReceived(value)
}
