package adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.feed_diary.R

/**
 * A row of colour choices (urine, stool): each a swatch of its colour with its name; the chosen
 * one is marked.
 */
class ColorAdapter(items: List<Pair<String, Int>>, private var selectedPosition: Int) :
    BaseQuickAdapter<Pair<String, Int>, BaseViewHolder>(R.layout.diary_adapter_color, items) {

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: Pair<String, Int>) {
        val selected = helper.layoutPosition == selectedPosition
        helper.getView<View>(R.id.colorView).setBackgroundColor(item.second)
        helper.getView<TextView>(R.id.colorName).apply {
            text = item.first
            isSelected = selected
            setTextColor(mContext.getColor(if (selected) R.color.app_color else R.color.basis_gray_2))
        }
        helper.setVisible(R.id.colorCheck, selected)
    }
}
