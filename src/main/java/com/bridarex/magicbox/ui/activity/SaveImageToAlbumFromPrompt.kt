/*
 * Saves the cached image to the album and confirms with a toast; internal so that pendingSaveImage
 * can call it.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.utils.GlideDownloader
import java.io.File
import resource.ResourceUtils

internal suspend fun saveImageToAlbumFromPrompt(activity: MagicBoxPrintDetailActivity, cachePath: String, fileName: String) {
    val f = GlideDownloader.saveFile(activity.getContext(), File(cachePath), fileName)
    // The toast shows only when the saved file exists; failed saves stay silent.
    if (f != null && f.exists()) {
        ToastUtil.showWithIcon(activity.getContext(), ResourceUtils.getString(R.string.print_save_to_album))
    }
}
