package com.bridarex.baby4.activity

import com.bridarex.device.database.PlaybackHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

suspend fun Baby4PlayBackActivity.saveDatabaseAndRefresh(
    scope: CoroutineScope,
    loadTime: Long,
) {
    // If the save fails, the stack trace is printed and the pull-to-refresh ends without a new
    // list.
    PlaybackHelper.saveFile(getPlaybackFiles()).onSuccess {
        val now = System.currentTimeMillis()
        val cost = now - loadTime
        // Message is built but never logged
        "数据库保存成功,耗时=${cost}ms"
        // Launched in the given scope, so this returns without waiting for the refresh.
        scope.launch {
            delay(200.milliseconds)
            refreshPlaybackList()
        }
    }.onFailure { finishRefreshing() }.exceptionOrNull()?.printStackTrace()
}
