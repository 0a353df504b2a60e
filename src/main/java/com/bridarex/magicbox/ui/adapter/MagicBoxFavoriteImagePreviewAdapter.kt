/*
 * Binds each favourite into a preview ImageView and loads its image once a coroutine has resolved
 * the address. The view's tag holds the item's imageUrl string, and the load only goes ahead if
 * the tag still equals that string when withMain runs.
 */
package com.bridarex.magicbox.ui.adapter

import android.widget.ImageView
import com.bridarex.baselib.util.oss.OssCoverLoader
import com.bridarex.magicbox.R
import com.bridarex.magicbox.data.PrintRecordFavoriteData
import coroutine.CoroutineLauncher
import coroutine.withMain
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 收藏图片预览适配器。
 */
class MagicBoxFavoriteImagePreviewAdapter : BaseQuickAdapter<PrintRecordFavoriteData, BaseViewHolder>(
    R.layout.magic_box_favorite_image_preview_item
) {
    override fun convert(holder: BaseViewHolder, item: PrintRecordFavoriteData) {
        val iv = holder.getView<ImageView>(R.id.previewImageIv)
        iv.setTag(R.id.previewImageIv, item.imageUrl)
        CoroutineLauncher.launch {
            val urlStr = item.imageUrl
            val imageUrl = OssCoverLoader.downloadPrinterFile(urlStr)
            withMain {
                // This compares by equality, not identity, so a holder rebound to another item
                // with the same imageUrl still accepts this load.
                if (iv.getTag(R.id.previewImageIv) == urlStr) {
                    com.bridarex.magicbox.utils.GlideHelper.glideWithView(iv)
                        .load(imageUrl)
                        .placeholder(R.drawable.img_print_photo_get_error)
                        .error(R.drawable.img_print_photo_get_error)
                        .dontAnimate()
                        .into(iv)
                }
            }
        }
    }
}
