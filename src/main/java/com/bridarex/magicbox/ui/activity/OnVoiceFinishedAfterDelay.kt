/*
 * Runs onVoiceFinishedUpdate for the activity inside withMainContext.
 */
package com.bridarex.magicbox.ui.activity

import coroutine.withMainContext

internal suspend fun onVoiceFinishedAfterDelay(activity: MagicBoxVoiceToImageActivity) {
    withMainContext { onVoiceFinishedUpdate(activity) }
}
