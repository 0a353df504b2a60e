package com.bridarex.device.util

class ReadRemoteRssiAction(private val helper: BluetoothHelper) {

    /**
     * Reports a false notify result; skipped when no listener is set.
     */
    fun invoke() {
        BluetoothHelper.getListener(helper)?.onNotifyResult(false)
    }
}
