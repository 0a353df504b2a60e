/*
 * Passes a scan failure code unchanged to any set listener's error callback.
 */
package com.bridarex.device.util

internal fun BluetoothHelper.onScanFailedDone(errorCode: Int){
    listener?.onError(errorCode)
}
