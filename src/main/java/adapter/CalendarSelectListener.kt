/*
 * Binds each album entry to a thumbnail cell whose mark follows the stored selected position;
 * setSelectedPosition moves the mark by redrawing every row. The picture comes from
 * ImageUtils.downloadAndDecrypt as a local file path, which is decoded and set through the view's
 * post.
 */
package adapter

import android.graphics.BitmapFactory
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.SmartFrameAlbumData
import com.bridarex.smart_frame.utils.ImageUtils

/** The row of the frame's album under the slide show; the picture on show is marked. */
class CalendarSelectListener(data: List<SmartFrameAlbumData>) :
    BaseQuickAdapter<SmartFrameAlbumData, BaseViewHolder>(R.layout.smart_frame_item_picture, data) {

    /**
     * -1 leaves every cell unmarked until setSelectedPosition is called.
     */
    private var selected = -1

    fun setSelectedPosition(position: Int) {
        selected = position
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: SmartFrameAlbumData) {
        val picture = helper.getView<ImageView>(R.id.pictureView)
        picture.isSelected = helper.layoutPosition == selected
        picture.tag = item
        // The view's tag holds the item, so a late path for a recycled cell now bound to another
        // entry is ignored. An empty path leaves the picture as it was.
        ImageUtils.downloadAndDecrypt(item.deviceId ?: SmartFrameApp.deviceId, item.img) { path ->
            if (path.isNotEmpty()) picture.post { if (picture.tag === item) picture.setImageBitmap(BitmapFactory.decodeFile(path)) }
        }
    }
}
