/*
 * Ends the generate flow once generation completes, without touching the loading dialog.
 */
package com.bridarex.magicbox.ui.activity

private fun MagicBoxVoiceToImageActivity.onGenerateDone() {
    finishGenerate(this)
}
