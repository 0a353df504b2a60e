/*
 * Dismisses the shared loading dialog, then has the activity reset its state.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.ui.dialog.LoadingDialogHelper

internal suspend fun onVoiceErrorDismiss(activity: MagicBoxVoiceToImageActivity) {
    LoadingDialogHelper.instance.dismiss()
    activity.resetState()
}
