/*
 * Builds a new loading dialog, stores it on the activity, and shows it with the generating
 * message.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.R
import app.dialog2.LoadingDialog

private fun MagicBoxVoiceToImageActivity.showGenerateLoading() {
    setLoadingDialog(this, LoadingDialog(getToastContext()))
    getLoadingDialog(this)?.setMessage(getString(R.string.dialog_loading_generating))?.show()
}
