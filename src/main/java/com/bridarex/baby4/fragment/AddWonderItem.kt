/*
 * Adds one decrypted result to the pending command list, and asks for the items to be shown once
 * the last index arrives.
 */
package com.bridarex.baby4.fragment

fun Baby4DeviceFragment.addWonderItem(
    currentIndex: Int,
    limit: Int,
    s: String?,
) {
    getPendingCommands().add(s)
    if (currentIndex == limit - 1) {
        notifyWonderItemsReady()
    }
}
