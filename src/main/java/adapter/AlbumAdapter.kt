package adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.data.PreviewData

/** The strip of pictures being made ready for the frame; the chosen one is marked. */
class AlbumAdapter(data: List<PreviewData>) :
    BaseQuickAdapter<PreviewData, BaseViewHolder>(R.layout.smart_frame_item_picture, data) {

    private var selected = -1

    /** Marks the picture at position and then runs onSelected. */
    fun selectItem(position: Int, onSelected: () -> Unit) {
        selected = position
        notifyDataSetChanged()
        onSelected()
    }

    override fun convert(helper: BaseViewHolder, item: PreviewData) {
        helper.getView<ImageView>(R.id.pictureView).setImageBitmap(item.bitmap)
        helper.getView<View>(R.id.pictureView).isSelected = helper.layoutPosition == selected
    }
}
