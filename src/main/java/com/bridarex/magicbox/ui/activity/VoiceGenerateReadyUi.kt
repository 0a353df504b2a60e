/*
 * Shows the loading dialog through LoadingDialogHelper for the ready state.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.ui.dialog.LoadingDialogHelper

internal fun MagicBoxVoiceToImageActivity.voiceGenerateReadyUi() {
    LoadingDialogHelper.show("")
}
