package com.bridarex.device.util

/**
 * Sends onEnableResult(false) to any registered listener; the descriptor itself is not passed on.
 */
internal fun BluetoothHelper.notifyDescriptorWrite() {
    listener?.onEnableResult(false)
}
