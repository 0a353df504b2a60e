/*
 * Seeks playback to the given time, keeping the current speed.
 */
package com.bridarex.baby4.activity

internal fun Baby4PlayBackActivity.resumeAfterPrivacyTimer(playTimeMillis: Long) {
    seekPlaybackFromControl(playTimeMillis, getSpeed(), true)
}
