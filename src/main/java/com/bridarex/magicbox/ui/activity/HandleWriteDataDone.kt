/*
 * Closes the loading popup before showing the print result on the activity.
 */
package com.bridarex.magicbox.ui.activity

private fun handleWriteDataDone(activity: MagicBoxPrintDetailActivity) {
    activity.loadingPopup?.dismiss()

    activity.showPrintResult()
}
