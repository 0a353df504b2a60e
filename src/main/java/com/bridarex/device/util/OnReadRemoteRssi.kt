/*
 * Reports a finished remote RSSI read to any set listener as an enable result of false.
 */
package com.bridarex.device.util

internal fun BluetoothHelper.onReadRemoteRssiDone() {
    listener?.onEnableResult(false)
}
