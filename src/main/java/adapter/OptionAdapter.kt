package adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.feed_diary.R

/**
 * A grid of text choices of a record screen (diaper state, stool shape and amount, foods): the
 * chosen one stands out; -1 chooses none.
 */
class OptionAdapter(items: List<String>, private var selectedPosition: Int) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.diary_adapter_option, items) {

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: String) {
        val selected = helper.layoutPosition == selectedPosition
        helper.getView<TextView>(R.id.optionText).apply {
            text = item
            isSelected = selected
            setTextColor(mContext.getColor(if (selected) R.color.white else R.color.basis_black))
            setBackgroundColor(mContext.getColor(if (selected) R.color.app_color else R.color.white))
        }
    }
}
