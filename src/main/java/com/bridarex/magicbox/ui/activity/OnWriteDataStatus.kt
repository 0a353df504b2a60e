/*
 * Waits two seconds, then on the main thread dismisses the loading popup and resets the print
 * state.
 */
package com.bridarex.magicbox.ui.activity

import coroutine.DispatcherUtils
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend fun MagicBoxPrintPreviewActivity.onWriteDataStatus() {
    delay(2.seconds)
    DispatcherUtils.runOnMain {
        loadingPopup?.dismiss()
        resetPrintState()
    }
}
