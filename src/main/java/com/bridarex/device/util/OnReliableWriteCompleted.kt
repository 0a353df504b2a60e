/*
 * Reports a finished reliable write to any set listener as an enable result of false.
 */
package com.bridarex.device.util

internal fun BluetoothHelper.onReliableWriteCompletedDone(){
    listener?.onEnableResult(false)
}
