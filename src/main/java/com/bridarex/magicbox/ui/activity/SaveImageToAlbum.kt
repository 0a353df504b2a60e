/*
 * Saves a cached image file to the album under the given name, using the activity's context.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.utils.GlideDownloader
import java.io.File
import resource.ResourceUtils

private suspend fun saveImageToAlbum(activity: MagicBoxPrintDetailActivity, cachePath: String, fileName: String) {
    val f = GlideDownloader.saveFile(activity.getContext(), File(cachePath), fileName)
    // A null or missing result means the save did not succeed, so no confirmation toast appears.
    if (f != null && f.exists()) {
        ToastUtil.showWithIcon(activity.getContext(), ResourceUtils.getString(R.string.print_save_to_album))
    }
}
