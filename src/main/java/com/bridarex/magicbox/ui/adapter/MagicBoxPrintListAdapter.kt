/*
 * Binds each print record to a row with its query, time text and picture, resolving the picture's
 * address asynchronously per row. Because rows are recycled, each image view is tagged with the
 * key it should show, and a download that finishes after its row was rebound is discarded.
 */
package com.bridarex.magicbox.ui.adapter

import android.widget.ImageView
import com.bridarex.baselib.util.oss.OssCoverLoader
import com.bridarex.magicbox.R
import com.bridarex.magicbox.data.PrintData
import com.bridarex.magicbox.utils.GlideHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import coroutine.CoroutineLauncher
import coroutine.withMain
import device.connect.createTimeText
import device.connect.imageUrl

/** The print records of the box's pages: the picture, what it was made from and when; checkable when selectable. */
class MagicBoxPrintListAdapter(list: MutableList<PrintData>, private val selectable: Boolean) :
    BaseQuickAdapter<PrintData, BaseViewHolder>(R.layout.magic_box_print_list_item, list) {

    override fun convert(holder: BaseViewHolder, item: PrintData) {
        holder.setText(R.id.printQueryTv, item.userQuery ?: "")
        holder.setText(R.id.printTimeTv, item.createTimeText ?: "")
        // The check mark's visibility follows selectable.
        holder.setGone(R.id.printCheckIv, selectable)
        val image = holder.getView<ImageView>(R.id.printImageIv)
        val key = item.imageUrl
        // Tagging and blanking come first, so a reused row never keeps the previous record's
        // picture while it waits.
        image.setTag(R.id.printImageIv, key)
        image.setImageDrawable(null)
        // A record without an image key leaves the row blank.
        if (key == null) return
        CoroutineLauncher.launch {
            val url = OssCoverLoader.downloadPrinterFile(key)
            withMain {
                // Loads only if the view still carries this record's key.
                if (image.getTag(R.id.printImageIv) == key) {
                    GlideHelper.glideWithView(image).load(url).error(R.drawable.img_print_photo_get_error).into(image)
                }
            }
        }
    }
}
