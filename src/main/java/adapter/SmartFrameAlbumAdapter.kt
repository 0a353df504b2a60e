/*
 * Binds each album entry to a thumbnail cell whose mark follows the stored selected position, with
 * a label that shows the showing text only when isShow is 1. Thumbnails come from
 * ImageUtils.downloadAndDecrypt as a file path and are decoded through the view's post. selectItem
 * sets the mark, redraws all rows and passes the entry at that position to its callback.
 */
package adapter

import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.SmartFrameAlbumData
import com.bridarex.smart_frame.utils.ImageUtils

/** The frame's album on its main page: a thumbnail per picture, the chosen one marked. */
class SmartFrameAlbumAdapter(data: List<SmartFrameAlbumData>) :
    BaseQuickAdapter<SmartFrameAlbumData, BaseViewHolder>(R.layout.smart_frame_item_picture, data) {

    /**
     * -1 leaves every cell unmarked until selectItem is called.
     */
    private var selected = -1

    /** Marks the picture at position and hands it to onSelected. */
    fun selectItem(position: Int, onSelected: (SmartFrameAlbumData?) -> Unit) {
        selected = position
        notifyDataSetChanged()
        // getItem gives null for a position outside the list, so the callback receives a nullable
        // entry.
        onSelected(getItem(position))
    }

    override fun convert(helper: BaseViewHolder, item: SmartFrameAlbumData) {
        val picture = helper.getView<ImageView>(R.id.pictureView)
        picture.isSelected = helper.layoutPosition == selected
        helper.getView<TextView>(R.id.labelView).text = if (item.isShow == 1) mContext.getString(R.string.smart_frame_showing) else ""
        // The tag is checked when the path arrives, so a recycled cell now showing another picture
        // keeps its own.
        picture.tag = item.img
        ImageUtils.downloadAndDecrypt(item.deviceId ?: SmartFrameApp.deviceId, item.img) { path ->
            if (picture.tag == item.img && path.isNotEmpty()) {
                picture.post { picture.setImageBitmap(BitmapFactory.decodeFile(path)) }
            }
        }
    }
}
