/*
 * Holds two delayed UI steps, one for the print detail screen and one for the voice-to-image
 * screen: each suspends for two seconds, then runs its write-status update on the main thread.
 */
package com.bridarex.magicbox.ui.activity

import coroutine.runOnMain
import coroutine.withMainContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

private suspend fun writeDataStatusDelay(activity: MagicBoxPrintDetailActivity) {
    delay(2.toDuration(DurationUnit.SECONDS))
    withMainContext { updateWriteDataStatus(activity) }
}

private suspend fun MagicBoxVoiceToImageActivity.delayThenClosePopup() {
    delay(2.seconds)
    runOnMain { closeWriteStatusPopup() }
}
