/*
 * Shows a strip of DataBean thumbnails in which the card at selectedPosition is tinted
 * growth_tips_color and every other card is white. setSelectedPosition stores the new index and
 * then calls l(), and S compares each row's helper.l() against the stored index.
 */
package obmetix

import android.annotation.SuppressLint
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.ObmeTixBean
import g5.b_2
import g5.c_2

class ObmeTixImageAdapter(
    data: List<ObmeTixBean.DataBean>
) : b_2<ObmeTixBean.DataBean, c_2>(
    R.layout.time_capsule_image_adapter, data
) {
    /**
     * Starts at 0, so the first card is highlighted before any selection. No bounds check is made
     * on later values.
     */
    private var selectedPosition = 0

    override fun S(helper: c_2, item: ObmeTixBean.DataBean) {
        val imageCardView = helper.itemView.findViewById<CardView>(R.id.imageCardView)
        val previewImage = helper.itemView.findViewById<AppCompatImageView>(R.id.previewImage)

        // A null cachePath loads nothing into previewImage.
        item.cachePath?.let {
            GlideProvider.getRequestManager(y_3)?.load(it)?.h()?.into(previewImage)
        }

        // A color is set in both cases, so a previously selected card goes back to white when it
        // is bound again.
        imageCardView.setCardBackgroundColor(
            y_3.resources.getColor(
                if (helper.l() == selectedPosition) R.color.growth_tips_color
                else R.color.white, null
            )
        )
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedPosition(position: Int) {
        this.selectedPosition = position
        l()
    }
}
