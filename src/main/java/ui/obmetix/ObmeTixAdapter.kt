/*
 * Binds each capsule item to a row with a background chosen by its type and a cover thumbnail
 * resolved through LocalMediaManager, drawing both with Glide.
 */
package ui.obmetix

import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.ObmeTixBean
import diary.LocalMediaManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ObmeTixAdapter(info: List<ObmeTixBean.DataBean>) :
    BaseQuickAdapter<ObmeTixBean.DataBean, BaseViewHolder>(R.layout.time_capsule_adapter_main, info) {

    override fun convert(helper: BaseViewHolder, item: ObmeTixBean.DataBean) {
        val obmeTixView = helper.itemView.findViewById<AppCompatImageView>(R.id.obmeTixView)
        val obmeTixBackground = helper.itemView.findViewById<AppCompatImageView>(R.id.obmeTixBackground)
        // Types 0, 6 and 12 have their own backgrounds; every other value falls back to the
        // full-moon drawable.
        val backgroundDrawable = when (item.type) {
            0 -> mContext.resources.getDrawableForDensity(R.drawable.diary_capsule_hundred_days, 0, null)
            6 -> mContext.resources.getDrawableForDensity(R.drawable.diary_capsule_half_year, 0, null)
            12 -> mContext.resources.getDrawableForDensity(R.drawable.diary_capsule_year, 0, null)
            else -> mContext.resources.getDrawableForDensity(R.drawable.diary_capsule_full_moon, 0, null)
        }
        GlideProvider.getRequestManager(mContext)?.load(backgroundDrawable)?.into(obmeTixBackground)

        // A null cover is passed as an empty string, and the thumbnail path comes back through the
        // callback to be drawn by loadImage.
        LocalMediaManager.loadThumbnail(mContext, item.cover.orEmpty()) { path ->
            loadImage(obmeTixView, path)
        }
    }

    /**
     * Does nothing when no request manager is returned for the context.
     */
    private fun loadImage(view: AppCompatImageView, data: String) {
        GlideProvider.getRequestManager(mContext)?.load(data)?.into(view)
    }
}
