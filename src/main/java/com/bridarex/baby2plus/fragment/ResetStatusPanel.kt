/*
 * Exposes the fragment's panel reset as a top-level function.
 */
package com.bridarex.baby2plus.fragment

internal fun resetStatusPanel(fragment: Baby2PlusDeviceFragment) {
    fragment.resetPanel()
}
