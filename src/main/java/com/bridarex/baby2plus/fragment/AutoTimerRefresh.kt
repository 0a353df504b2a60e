/*
 * Lets a timer trigger a panel refresh on the device fragment.
 */
package com.bridarex.baby2plus.fragment

internal fun autoTimerRefresh(fragment: Baby2PlusDeviceFragment) {
    fragment.refreshPanel()
}
