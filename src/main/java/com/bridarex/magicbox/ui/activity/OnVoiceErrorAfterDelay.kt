/*
 * Runs onVoiceErrorDismiss for the activity inside withMainContext.
 */
package com.bridarex.magicbox.ui.activity

import coroutine.withMainContext

internal suspend fun onVoiceErrorAfterDelay(activity: MagicBoxVoiceToImageActivity) {
    withMainContext { onVoiceErrorDismiss(activity) }
}
