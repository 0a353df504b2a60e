/*
 * Each row asks ImageUtils.saveImage for a local file and decodes it into its view once a
 * non-empty path comes back; setting selectedIndex redraws all rows so the mark moves.
 */
package adapters

import android.graphics.BitmapFactory
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.data.LikeDataInfo
import com.bridarex.smart_frame.utils.ImageUtils

/** The diary pictures of the frame's quick dialog; the one on show (selectedIndex) is marked. */
class QuickImageAdapter(data: List<LikeDataInfo>) :
    BaseQuickAdapter<LikeDataInfo, BaseViewHolder>(R.layout.smart_frame_item_picture, data) {

    var selectedIndex = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun convert(helper: BaseViewHolder, item: LikeDataInfo) {
        val picture = helper.getView<ImageView>(R.id.pictureView)
        picture.isSelected = helper.layoutPosition == selectedIndex
        // The tag records which picture this view was bound for; a recycled view rebound to
        // another item gets a new tag, so a late callback for the old item is dropped.
        picture.tag = item.img
        ImageUtils.saveImage(mContext, item.deviceId, item.img, item.secretName) { path ->
            if (path.isNotEmpty() && picture.tag == item.img) picture.setImageBitmap(BitmapFactory.decodeFile(path))
        }
    }
}
