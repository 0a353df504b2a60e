/*
 * Waits half a second in the calling coroutine, then updates the UI state.
 */
package com.bridarex.baby4.fragment

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun Baby4DeviceFragment.updateUiAfterDelay() {
    delay(500.milliseconds)
    updateUiState()
}
