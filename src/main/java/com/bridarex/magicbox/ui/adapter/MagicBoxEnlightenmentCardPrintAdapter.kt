/*
 * Binds EnlightenmentItemData into printable cards. The isInverted flag picks portrait or
 * landscape sizes for both the image and the card root. The thumbnail (or the original URL if
 * there is no thumbnail) is then resolved through OssCoverLoader in a coroutine and loaded with
 * Glide, rotated 90 degrees for inverted items. The image view is tagged with its item so a reused
 * view ignores loads for an earlier item. Taps on the print button reach the adapter's child click
 * listener.
 */
package com.bridarex.magicbox.ui.adapter

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SizeUtils
import com.bridarex.baselib.util.oss.OssCoverLoader
import com.bridarex.magicbox.R
import com.bridarex.magicbox.data.EnlightenmentItemData
import com.bridarex.magicbox.utils.GlideHelper
import coroutine.CoroutineLauncher
import coroutine.withMain
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class MagicBoxEnlightenmentCardPrintAdapter(data: MutableList<EnlightenmentItemData>) :
    BaseQuickAdapter<EnlightenmentItemData, BaseViewHolder>(
        R.layout.magic_box_enlightenment_item_card_print,
        data
    ) {
    override fun convert(holder: BaseViewHolder, item: EnlightenmentItemData) {
        val itemRoot: ConstraintLayout = holder.getView(R.id.itemRoot)
        val itemImageIv: ImageView = holder.getView(R.id.itemImageIv)
        val itemNameTv: TextView = holder.getView(R.id.itemNameTv)
        val itemPrintTv: TextView = holder.getView(R.id.itemPrintTv)

        val layoutParams = itemRoot.layoutParams
        val imageParams = itemImageIv.layoutParams

        // A value of 1 gives a 104x139dp image in a 220dp-tall card (166+54). Any other value
        // gives 139x104dp in a 168dp card (114+54). Both branches set every size, so a reused view
        // never keeps the other shape.
        if (item.isInverted == 1) {
            // 宽(104), 高(139)
            imageParams.width = SizeUtils.dp2px(104f)
            imageParams.height = SizeUtils.dp2px(139f)
            layoutParams.height = SizeUtils.dp2px(166+54f)
        }else {
            // 宽(139), 高(104)
            imageParams.width = SizeUtils.dp2px(139f)
            imageParams.height = SizeUtils.dp2px(104f)
            layoutParams.height = SizeUtils.dp2px(114+54f)
        }
        // The params are assigned back so the views take the new sizes.
        itemImageIv.layoutParams = imageParams
        itemRoot.layoutParams = layoutParams

        itemImageIv.setTag(R.id.itemImageIv, item)
        CoroutineLauncher.launch {
            // 缩略图为空时使用原图
            val sourceUrl = item.thumbUrl.let { if (it.isEmpty()) item.url else it }
            val url = OssCoverLoader.downloadPrinterFile(sourceUrl)
            withMain {
                val glideRequest = GlideHelper.glideWithView(itemImageIv).load(url)
                    .placeholder(R.drawable.img_print_photo_get_error)
                    .error(R.drawable.img_print_photo_get_error).dontAnimate()
                if (item.isInverted == 1) {
                    // Rotation is added only for inverted items, turning the stored image to fit
                    // the portrait frame.
                    glideRequest.transform(MagicBoxMemoBorderAdapter.RotateTransformation(90f))
                }
                // The request is built first and started only if this view still shows the same
                // item; a stale result is never loaded.
                if (itemImageIv.getTag(R.id.itemImageIv) === item) glideRequest.into(itemImageIv)
            }
        }
        itemNameTv.text = item.title
        // Registers the print button so taps reach the adapter's item-child click listener.
        holder.addOnClickListener(R.id.itemPrintTv)
    }
}
