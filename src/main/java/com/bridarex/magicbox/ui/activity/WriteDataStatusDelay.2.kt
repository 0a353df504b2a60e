package com.bridarex.magicbox.ui.activity

import coroutine.runOnMain
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

private suspend fun MagicBoxVoiceToImageActivity.delayThenClosePopup() {
    // Keeps the write status showing two seconds, then closes on main.
    delay(2.seconds)
    runOnMain { closeWriteStatusPopup() }
}
