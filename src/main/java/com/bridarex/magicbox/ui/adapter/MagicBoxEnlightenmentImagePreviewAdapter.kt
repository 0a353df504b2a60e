/*
 * Lays out each enlightenment item in a ratio frame and loads its picture from inside a coroutine.
 * An isInverted value of 1 picks the 3:4 frame and the rotate transform, and any other value picks
 * the 4:3 frame. The ImageView carries its item as a tag, so once the address is resolved, the
 * withMain block can check that the holder still shows that item before Glide writes into it.
 */
package com.bridarex.magicbox.ui.adapter

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.bridarex.baselib.util.oss.OssCoverLoader
import com.bridarex.baselib.widget.RatioFrameLayout
import com.bridarex.magicbox.R
import com.bridarex.magicbox.data.EnlightenmentItemData
import com.bridarex.magicbox.utils.GlideHelper
import coroutine.CoroutineLauncher
import coroutine.withMain
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 启蒙图片预览：倒置的图片按 3:4 比例显示并旋转 90 度，其余按 4:3 比例显示。
 */
class MagicBoxEnlightenmentImagePreviewAdapter :
    BaseQuickAdapter<EnlightenmentItemData, BaseViewHolder>(R.layout.magic_box_enlightenment_image_preview_item) {

    override fun convert(holder: BaseViewHolder, item: EnlightenmentItemData) {
        val frame = holder.getView<RatioFrameLayout>(R.id.previewImageRoot)
        val iv = holder.getView<ImageView>(R.id.previewImageIv)

        (frame.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            if (item.isInverted == 1) {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT
                lp.height = FrameLayout.LayoutParams.WRAP_CONTENT
                lp.gravity = Gravity.CENTER
                // Both branches set identical layout params, and only the ratio handed to
                // setSizeRatio differs: 3 by 4 here, 4 by 3 below.
                frame.setSizeRatio(3f, 4f)
            } else {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT
                lp.height = FrameLayout.LayoutParams.WRAP_CONTENT
                lp.gravity = Gravity.CENTER
                frame.setSizeRatio(4f, 3f)
            }
            // Assigning the params back is what makes the view request a new layout with the
            // changed values.
            frame.layoutParams = lp
        }

        iv.setTag(R.id.previewImageIv, item)
        CoroutineLauncher.launch {
            // 缩略图地址为空时使用原图地址
            val raw = item.thumbUrl.ifEmpty { item.url }
            val urlStr = raw
            val imageUrl = OssCoverLoader.downloadPrinterFile(urlStr)
            withMain {
                val req = GlideHelper.glideWithView(iv)
                    .load(imageUrl)
                    .placeholder(R.drawable.img_print_photo_get_error)
                    .error(R.drawable.img_print_photo_get_error)
                    .dontAnimate()
                if (item.isInverted == 1) {
                    req.transform(MagicBoxMemoBorderAdapter.RotateTransformation(90f))
                }
                // This is an identity check: if the holder was rebound to item B while item A's
                // address was resolving, A's request is dropped instead of landing in B's cell.
                if (iv.getTag(R.id.previewImageIv) === item) req.into(iv)
            }
        }
    }
}
