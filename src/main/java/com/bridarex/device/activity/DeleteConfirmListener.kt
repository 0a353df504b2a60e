/*
 * Handles the delete-confirmation dialog for a previewed video: cancel only closes the dialog,
 * while confirm deletes the file, rescans it, removes its database record and closes the preview.
 */
package com.bridarex.device.activity

import com.bridarex.baselib.util.ScreenUtils

import android.app.Dialog
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.database.MediaFileDBUtils
import listener.DialogActionListener

class DeleteConfirmListener(
    private val fileName: String?,
    private val activity: PreviewMediaVideoActivity
) : DialogActionListener {

    override fun onCancel(dialog: Dialog) {
        dialog.dismiss()
    }

    override fun onConfirm(dialog: Dialog) {
        FileUtils.delete(fileName)
        ScreenUtils.scanMediaFile(activity, fileName)
        MediaFileDBUtils.deleteByPath(activity, fileName!!)
        dialog.dismiss()
        // Finishing closes the preview screen, whose file is now gone.
        activity.finish()
    }
}
