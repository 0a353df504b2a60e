/*
 * Runs onVoiceFinalUpdate inside withMainContext, passing the activity and text through unchanged.
 */
package com.bridarex.magicbox.ui.activity

import coroutine.withMainContext

internal suspend fun onVoiceFinalAfterDelay(activity: MagicBoxVoiceToImageActivity, text: String) {
    withMainContext { onVoiceFinalUpdate(activity, text) }
}
