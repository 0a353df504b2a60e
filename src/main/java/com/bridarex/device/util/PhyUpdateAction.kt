/*
 * Reports a false enable result to the helper's listener, when one is set.
 */
package com.bridarex.device.util

class PhyUpdateAction(private val helper: BluetoothHelper) {

    fun invoke() {
        helper.listener?.onEnableResult(false)
    }
}
