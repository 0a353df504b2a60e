/*
 * Binds each FeedBaby into one row of a baby-selection list, showing avatar, nickname, age text
 * and a check mark. The check mark goes on the row whose layout position equals the
 * selectedPosition fixed at construction. Taps on the action view, source card and whole row are
 * registered as child clicks.
 */
package app.diary.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.data.FeedBaby
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class BabySelectAdapter(
    feedBabyList: List<FeedBaby>,
    private val selectedPosition: Int
) : BaseQuickAdapter<FeedBaby, BaseViewHolder>(R.layout.diary_baby_select_popup_item, feedBabyList) {

    override fun convert(helper: BaseViewHolder, item: FeedBaby) {
        val avatar = helper.itemView.findViewById<AppCompatImageView>(R.id.headView)
        val name = helper.itemView.findViewById<TextView>(R.id.babyName)
        val age = helper.itemView.findViewById<TextView>(R.id.babyAge)
        val selected = helper.itemView.findViewById<AppCompatImageView>(R.id.selectBaby)
        // With an image key, the avatar is loaded from the URL that OssUtils passes to the
        // callback. Otherwise a built-in drawable is shown: the boy icon for sex 1 and the girl
        // icon for any other value.
        if (!item.img.isNullOrEmpty()) {
            OssUtils.downloadHeadCover(item.img) { url ->
                GlideProvider.getRequestManager(mContext)?.load(url)?.into(avatar) ?: Unit
            }
        } else {
            val iconId = if (item.sex == 1) R.drawable.boy_baby else R.drawable.girl_baby
            GlideProvider.getRequestManager(mContext)?.load(iconId)?.into(avatar)
        }
        name.text = item.nickname
        age.text = ScreenUtils.getAge(item.dateBirth)
        // Rows are recycled, so both branches must set visibility. INVISIBLE rather than GONE
        // keeps the check mark's space in unselected rows.
        if (selectedPosition == helper.layoutPosition) {
            selected?.visibility = View.VISIBLE
        } else {
            selected?.visibility = View.INVISIBLE
        }
        // The edit, share and row taps go to the dialog's item-child listener.
        helper.addOnClickListener(R.id.babyActionView, R.id.babySourceCard, R.id.parentLayout)
    }
}
