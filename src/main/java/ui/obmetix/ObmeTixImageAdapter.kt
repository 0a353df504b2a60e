/*
 * Shows capsule items as thumbnails and highlights the selected row through its card color.
 * setSelectedPosition moves the highlight and rebinds every row, so the previously selected card
 * is reset.
 */
package ui.obmetix

import android.annotation.SuppressLint
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.ObmeTixBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ObmeTixImageAdapter(data: List<ObmeTixBean.DataBean>) :
    BaseQuickAdapter<ObmeTixBean.DataBean, BaseViewHolder>(R.layout.time_capsule_image_adapter, data) {

    /**
     * Starts at 0, so the first row is highlighted before any selection is made.
     */
    private var selectedPosition = 0

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: ObmeTixBean.DataBean) {
        val imageCardView = helper.itemView.findViewById<CardView>(R.id.imageCardView)
        val previewImage = helper.itemView.findViewById<AppCompatImageView>(R.id.previewImage)

        // When cachePath is null, no load is made for this item and the image is cleared.
        val cachePath = item.cachePath
        if (cachePath != null) {
            GlideProvider.getRequestManager(mContext)?.load(cachePath)?.centerCrop()?.into(previewImage)
        } else {
            // Clearing also cancels any pending load, so a reused view does not keep the previous
            // item's image.
            GlideProvider.getRequestManager(mContext)?.clear(previewImage)
            previewImage.setImageDrawable(null)
        }

        // Only the row whose layout position equals selectedPosition gets the tips color; every
        // other row is set back to white because item views are reused.
        imageCardView.setCardBackgroundColor(
            if (helper.layoutPosition == selectedPosition) mContext.resources.getColor(R.color.growth_tips_color, null)
            else mContext.resources.getColor(R.color.white, null)
        )
    }
}
