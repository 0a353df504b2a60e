/*
 * Shows resultText plus text without storing text, so each later call replaces it; for example,
 * resultText "ab" with text "c" shows "abc".
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.ui.dialog.LoadingDialogHelper

internal suspend fun onVoicePartialUpdate(activity: MagicBoxVoiceToImageActivity, text: String) {
    LoadingDialogHelper.instance.updateMessage(activity.resultText + text)
}
