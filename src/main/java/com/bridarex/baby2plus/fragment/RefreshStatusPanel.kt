/*
 * Exposes the fragment's panel refresh as a top-level function.
 */
package com.bridarex.baby2plus.fragment

internal fun refreshStatusPanel(fragment: Baby2PlusDeviceFragment) {
    fragment.refreshPanel()
}
