package com.bridarex.device.util

/**
 * Reports onEnableResult(false) to the listener, carrying no descriptor data or status code.
 */
internal fun BluetoothHelper.notifyDescriptorRead() {
    listener?.onEnableResult(false)
}
