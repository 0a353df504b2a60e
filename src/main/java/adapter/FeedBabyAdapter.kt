package adapter

import android.view.View
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.data.FeedBaby
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * The care diary's babies to pick from: each row the baby's name and birthday, the one at
 * selectedIndex ticked, a baby shared by another account marked by its source card.
 */
class FeedBabyAdapter(babies: List<FeedBaby>, private val selectedIndex: Int) :
    BaseQuickAdapter<FeedBaby, BaseViewHolder>(R.layout.diary_baby_select_popup_item, babies) {

    override fun convert(helper: BaseViewHolder, item: FeedBaby) {
        helper.setText(R.id.babyName, item.nickname.orEmpty())
        helper.setText(R.id.babyAge, item.dateBirth.orEmpty())
        helper.getView<View>(R.id.selectBaby).visibility =
            if (helper.layoutPosition == selectedIndex) View.VISIBLE else View.INVISIBLE
        helper.getView<View>(R.id.babySourceCard).visibility =
            if (item.shareUserId.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
