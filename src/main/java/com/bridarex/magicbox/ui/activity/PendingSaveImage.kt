/*
 * Moves the prompt-driven album save onto the IO context and suspends until it completes.
 */
package com.bridarex.magicbox.ui.activity

import coroutine.withIoContext

private suspend fun pendingSaveImage(activity: MagicBoxPrintDetailActivity, cachePath: String, fileName: String) {
    withIoContext { saveImageToAlbumFromPrompt(activity, cachePath, fileName) }
}
