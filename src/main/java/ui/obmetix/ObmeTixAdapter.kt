package ui.obmetix

import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.ObmeTixBean
import obmetix.ObmeTixFiles
import v5.b_2
import v5.c_2

/**
 * Binds each capsule to a background picked by its type, with the cover image on top.
 */
class ObmeTixAdapter(info: List<ObmeTixBean.DataBean>) :
    b_2<ObmeTixBean.DataBean, c_2>(R.layout.time_capsule_adapter_main, info) {

    override fun Q(helper: c_2, item: ObmeTixBean.DataBean) {
        val obmeTixView = helper.itemView.findViewById<AppCompatImageView>(R.id.obmeTixView)
        val obmeTixBackground = helper.itemView.findViewById<AppCompatImageView>(R.id.obmeTixBackground)
        // Only types 0, 6 and 12 have their own background; any other value, negative included,
        // gets the full-moon drawable.
        val backgroundDrawable = when (item.type) {
            // A density of 0 asks Resources for the current display density.
            0 -> y.resources.getDrawableForDensity(R.drawable.diary_capsule_hundred_days, 0, null)
            6 -> y.resources.getDrawableForDensity(R.drawable.diary_capsule_half_year, 0, null)
            12 -> y.resources.getDrawableForDensity(R.drawable.diary_capsule_year, 0, null)
            else -> y.resources.getDrawableForDensity(R.drawable.diary_capsule_full_moon, 0, null)
        }
        GlideProvider.getRequestManager(y)?.load(backgroundDrawable)?.into(obmeTixBackground)

        // A null cover is passed as an empty string, and the image is only loaded once the
        // callback returns a path.
        ObmeTixFiles.resolveCover(y, item.cover.orEmpty()) { path ->
            loadImage(obmeTixView, path)
        }
    }

    private fun loadImage(view: AppCompatImageView, data: String) {
        GlideProvider.getRequestManager(y)?.load(data)?.into(view)
    }
}
