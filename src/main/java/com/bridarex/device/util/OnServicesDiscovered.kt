/*
 * Reports finished service discovery to any set listener as an enable result of false.
 */
package com.bridarex.device.util

internal fun BluetoothHelper.onServicesDiscoveredDone(){
    listener?.onEnableResult(false)
}
