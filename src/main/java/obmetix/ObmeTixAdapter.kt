/*
 * Binds each ObmeTixBean.DataBean to a row with a background picked from item.type and a cover
 * thumbnail. The background is chosen and loaded right away. The cover goes through
 * LocalMediaManager.loadThumbnail, whose callback passes a path to loadCover for Glide to load.
 */
package obmetix

import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.ObmeTixBean
import diary.LocalMediaManager
import g5.b_2
import g5.c_2

class ObmeTixAdapter(
    info: List<ObmeTixBean.DataBean>,
) : b_2<ObmeTixBean.DataBean, c_2>(
    R.layout.time_capsule_adapter_main, info
) {

    /**
     * 加载封面
     */
    private fun loadCover(previewImage1: AppCompatImageView, cover: String)  {
        // Both calls are null-safe, so a null request manager makes this a no-op.
        GlideProvider.getRequestManager(y_3)?.load(cover)?.into(previewImage1)
    }

    override fun S(helper: c_2, item: ObmeTixBean.DataBean) {
        val previewImage1 = helper.itemView.findViewById<AppCompatImageView>(R.id.obmeTixView)
        val previewBackground = helper.itemView.findViewById<AppCompatImageView>(R.id.obmeTixBackground)

        // Only 0, 6 and 12 have their own drawables. Every other type value falls back to the
        // full-moon drawable.
        val obmeTixBucket = when (item.type) {
            0 -> R.drawable.diary_capsule_hundred_days // 百天
            6 -> R.drawable.diary_capsule_half_year  // 半岁
            12 -> R.drawable.diary_capsule_year  // 周岁
            else -> R.drawable.diary_capsule_full_moon  // 满月
        }
        // A density of 0 asks for the drawable at the current configuration's density. The
        // drawable is then handed to Glide rather than set directly.
        val background = y_3.resources.getDrawableForDensity(
            obmeTixBucket, 0, null
        )
        GlideProvider.getRequestManager(y_3)?.load(background)?.into(previewBackground)

        // A null cover is passed as an empty string rather than skipping the call.
        LocalMediaManager.loadThumbnail(y_3, item.cover?:"") { path ->
            loadCover(previewImage1, path)
        }
    }
}
