/*
 * Appends text to activity.resultText for good, then shows the whole accumulated text in the
 * loading dialog.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.ui.dialog.LoadingDialogHelper

internal suspend fun onVoiceFinalUpdate(activity: MagicBoxVoiceToImageActivity, text: String) {
    activity.resultText += text
    LoadingDialogHelper.instance.updateMessage(activity.resultText)
}
