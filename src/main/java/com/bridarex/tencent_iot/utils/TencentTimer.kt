/*
 * Runs a repeating callback on the main thread with a coroutine: start cancels any earlier job,
 * waits delayMillis, then calls onTick, sleeping periodMillis after each call, until stop cancels
 * it.
 */
package com.bridarex.tencent_iot.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TencentTimer {

    private var timerJob: Job? = null
    private val scope = MainScope()

    var isStarted = false

    fun start(delayMillis: Long, periodMillis: Long, onTick: () -> Unit = { }) {
        // Cancelling first keeps repeated start calls from leaving two loops ticking at once.
        stop()
        timerJob = scope.launch(Dispatchers.Main) {
            delay(delayMillis)
            while (isActive) {
                ensureActive()
                onTick.invoke()
                delay(periodMillis)
            }
        }
        isStarted = true
    }

    fun stop() {
        timerJob?.cancel()
        timerJob = null
        isStarted = false
    }

}
