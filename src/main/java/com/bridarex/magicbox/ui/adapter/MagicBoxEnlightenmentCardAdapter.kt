/*
 * Binds each EnlightenmentData item to a card: the name is set at once, while the cover is
 * resolved through OssCoverLoader in a coroutine and then loaded into the image with Glide.
 * Because that work finishes later and list views are reused, the item is tagged onto the image
 * view first, and a result is applied only if the tag still holds the same item.
 */
package com.bridarex.magicbox.ui.adapter

import android.widget.ImageView
import android.widget.TextView
import com.bridarex.baselib.util.oss.OssCoverLoader
import com.bridarex.magicbox.R
import com.bridarex.magicbox.data.EnlightenmentData
import com.bridarex.magicbox.utils.GlideHelper
import coroutine.CoroutineLauncher
import coroutine.withMain
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class MagicBoxEnlightenmentCardAdapter(data: MutableList<EnlightenmentData>) :
    BaseQuickAdapter<EnlightenmentData, BaseViewHolder>(
        R.layout.magic_box_enlightenment_item_card,
        data
    ) {
    override fun convert(holder: BaseViewHolder, item: EnlightenmentData) {
        val itemCardImageIv: ImageView = holder.getView(R.id.itemCardImageIv)
        val itemCardNameTv: TextView = holder.getView(R.id.itemCardNameTv)
        // Records which item this view now shows; the check inside withMain compares against it.
        itemCardImageIv.setTag(R.id.itemCardImageIv, item)
        CoroutineLauncher.launch {
            // A null cover becomes empty, so the blank check handles both cases and clears the
            // image instead of leaving a reused view's old picture.
            val coverUrl = item.coverUrl ?: ""
            if (coverUrl.isNullOrBlank()) {
                withMain { itemCardImageIv.setImageDrawable(null) }
                return@launch
            }
            val url = OssCoverLoader.downloadPrinterFile(coverUrl)
            withMain {
                // Identity check: if this view was rebound from item A to item B before A's
                // download finished, A's result is dropped here.
                if (itemCardImageIv.getTag(R.id.itemCardImageIv) !== item) return@withMain
                GlideHelper.glideWithView(itemCardImageIv).load(url)
                    .placeholder(R.drawable.img_print_photo_get_error)
                    .error(R.drawable.img_print_photo_get_error).dontAnimate()
                    .into(itemCardImageIv)
            }
        }
        // The name does not wait for the cover to load.
        itemCardNameTv.text = item.name
    }
}
