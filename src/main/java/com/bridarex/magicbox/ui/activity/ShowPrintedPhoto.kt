/*
 * Looks up the image key for the activity's current print type and downloads it inside withIO,
 * then switches to withMain to render it. The same URL also decides whether the printed-photo view
 * is visible and whether the print button is enabled, so the photo and the button always agree.
 */
package com.bridarex.magicbox.ui.activity

import android.view.View
import android.widget.ImageView
import com.bridarex.baselib.util.oss.OssCoverLoader
import com.bridarex.magicbox.R
import com.bridarex.magicbox.data.PrintData
import com.bridarex.magicbox.utils.GlideHelper
import coroutine.withIO
import coroutine.withMain
import device.connect.getImageUrlForType
import ext.setEnabledWithAlpha

private suspend fun showPrintedPhoto(
    data: PrintData,
    activity: MagicBoxPrintDetailActivity,
    printedPhotoIv: ImageView
) {
    withIO {
        val printType = activity.getPrintImageType()
        val imageKey = data.getImageUrlForType(printType.value)
        // A missing key skips the download, which leaves imageUrl null.
        val imageUrl = imageKey?.let { OssCoverLoader.downloadPrinterFile(it) }

        withMain {
            // If the load fails, Glide shows the shared error drawable.
            GlideHelper.glideWithView(printedPhotoIv)
                .load(imageUrl)
                .error(R.drawable.img_print_photo_get_error)
                .fitCenter()
                .into(printedPhotoIv)
            
            // 根据图片地址是否为空来设置打印按钮状态
            if (imageUrl != null && imageUrl.isNotEmpty()) {
                activity.getPrintedPhotoView()?.visibility = View.VISIBLE
                // 图片存在，启用打印按钮
                activity.getPrintButton()?.let { printButton ->
                    printButton.setEnabledWithAlpha(true, 0.5f)
                }
            } else {
                // A null or empty URL hides the photo view and disables printing.
                activity.getPrintedPhotoView()?.visibility = View.GONE
                // 图片不存在，禁用打印按钮
                activity.getPrintButton()?.let { printButton ->
                    printButton.setEnabledWithAlpha(false, 0.5f)
                }
            }
        }
    }
}
