/*
 * Maps a status string to the switch state: only exactly "1" counts as on, anything else as off.
 */
package com.bridarex.baby4.fragment

fun commandRequestStatus(fragment: Baby4DeviceFragment, s: String) {
    fragment.updateSwitchState(s == "1")
}
