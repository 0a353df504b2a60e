/*
 * Passes partial text to voicePartialUi, running that call inside withMain.
 */
package com.bridarex.magicbox.ui.activity

import coroutine.withMain

internal suspend fun MagicBoxVoiceToImageActivity.voiceGenerateOnPartial(text: String) {
    withMain {
        voicePartialUi(text)
    }
}
