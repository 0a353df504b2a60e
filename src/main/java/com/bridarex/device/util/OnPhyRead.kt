/*
 * Reports a finished PHY read to any set listener as an enable result of false.
 */
package com.bridarex.device.util

internal fun BluetoothHelper.onPhyReadDone(){
    listener?.onEnableResult(false)
}
