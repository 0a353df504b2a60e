/*
 * Binds liked pictures to grid cells and shows each cell's selection number from a separate list
 * of (position, path) pairs. A picture is decoded from item.cachePath when that is set. Otherwise
 * ImageUtils.saveImage produces a file path that is stored back on the item, so later binds skip
 * the fetch. Selection changes go out through onCheck and come back through updateSelectedList.
 */
package adapter

import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.data.LikeDataInfo
import com.bridarex.smart_frame.utils.ImageUtils

/**
 * The diary's liked pictures for the frame: each is fetched from the cloud and opened into the
 * cache (its cachePath), and its mark picks or drops it (position, cache path, picked).
 */
class GridAdapter(
    data: List<LikeDataInfo>,
    private var selected: List<Pair<Int, String>>,
    private val onCheck: (Int, String, Boolean) -> Unit
) : BaseQuickAdapter<LikeDataInfo, BaseViewHolder>(R.layout.smart_frame_item_picture, data) {

    fun updateSelectedList(selected: List<Pair<Int, String>>) {
        this.selected = selected.toList()
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: LikeDataInfo) {
        val position = helper.layoutPosition
        val picture = helper.getView<ImageView>(R.id.pictureView)
        val check = helper.getView<TextView>(R.id.checkView)
        val place = selected.indexOfFirst { it.first == position }
        check.visibility = android.view.View.VISIBLE
        check.text = if (place >= 0) "${place + 1}" else ""
        check.isSelected = place >= 0
        check.setOnClickListener {
            val path = item.cachePath
            // A picture with no cache file yet cannot be picked, because the callback needs its
            // path.
            if (path.isNullOrEmpty()) return@setOnClickListener
            // The new state is decided from the selected list, not from the item's old flag: a
            // position absent from the list becomes picked.
            item.isSelected = selected.none { it.first == position }
            onCheck(position, path, item.isSelected)
        }
        // The tag lets show skip a late result when the recycled cell has since been bound to
        // another picture.
        picture.tag = item.img
        val show = { path: String -> if (picture.tag == item.img) picture.setImageBitmap(BitmapFactory.decodeFile(path)) }
        val cached = item.cachePath
        if (!cached.isNullOrEmpty()) {
            show(cached)
            return
        }
        // An empty path leaves cachePath unset and the cell unchanged, so the next bind fetches
        // again.
        ImageUtils.saveImage(mContext, item.deviceId, item.img, item.secretName) { path ->
            if (path.isNotEmpty()) {
                item.cachePath = path
                show(path)
            }
        }
    }
}
