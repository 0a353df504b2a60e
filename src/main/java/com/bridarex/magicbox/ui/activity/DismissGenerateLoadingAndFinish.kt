/*
 * Closes the generation loading dialog, if one is set, and then ends the generate flow.
 */
package com.bridarex.magicbox.ui.activity

private fun MagicBoxVoiceToImageActivity.dismissGenerateLoadingAndFinish() {
    getLoadingDialog(this)?.dismiss()
    finishGenerate(this)
}
