/*
 * Passes the scan error code to the helper listener's onError, if set.
 */
package com.bridarex.device.util

class ScanFailedAction(private val helper: BluetoothHelper, private val errorCode: Int) {

    fun invoke() {
        helper.listener?.onError(errorCode)
    }
}
