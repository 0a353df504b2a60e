/*
 * Dismisses the write-status popup if one exists, then runs the write-finished handling.
 */
package com.bridarex.magicbox.ui.activity

internal fun MagicBoxVoiceToImageActivity.closeWriteStatusPopup() {
    getWriteStatusPopup(this)?.dismiss()
    onWriteFinished(this)
}
