/*
 * Reports a finished PHY update to any set listener as an enable result of false.
 */
package com.bridarex.device.util

internal fun BluetoothHelper.onPhyUpdateDone(){
    listener?.onEnableResult(false)
}
