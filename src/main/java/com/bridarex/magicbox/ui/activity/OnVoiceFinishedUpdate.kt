/*
 * Dismisses the loading dialog, hands the accumulated resultText to the activity, then releases
 * voiceSession if one is set.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.ui.dialog.LoadingDialogHelper

internal suspend fun onVoiceFinishedUpdate(activity: MagicBoxVoiceToImageActivity) {
    LoadingDialogHelper.instance.dismiss()
    activity.setFinalText(activity.resultText)
    activity.voiceSession?.release()
}
