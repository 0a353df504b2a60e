/*
 * Suspending wrapper that runs voiceGenerateReadyUi inside withMain when generation is ready.
 */
package com.bridarex.magicbox.ui.activity

import coroutine.withMain

internal suspend fun MagicBoxVoiceToImageActivity.voiceGenerateOnReady() {
    withMain {
        voiceGenerateReadyUi()
    }
}
