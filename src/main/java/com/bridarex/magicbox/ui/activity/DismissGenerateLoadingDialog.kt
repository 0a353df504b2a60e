/*
 * Dismisses the stored generation loading dialog and does nothing when none is set.
 */
package com.bridarex.magicbox.ui.activity

private fun MagicBoxVoiceToImageActivity.dismissGenerateLoadingDialog() {
    getLoadingDialog(this)?.dismiss()
}
