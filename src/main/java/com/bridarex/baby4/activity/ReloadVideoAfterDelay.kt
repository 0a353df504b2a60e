/*
 * Pauses 200 ms, then reloads the playback activity's video data.
 */
package com.bridarex.baby4.activity

import kotlinx.coroutines.delay

internal suspend fun Baby4PlayBackActivity.reloadVideoAfterDelay() {
    delay(200)
    reloadVideoData()
}
