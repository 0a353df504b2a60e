/*
 * Draws each tab as a single TextView with its icon above the title, coloured by whether its
 * layout position equals selectedPosition. setSelectedPosition redraws every tab, and the first
 * tab starts out selected.
 */
package adapter

import android.graphics.drawable.Drawable
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.vip.R

/**
 * The title tabs of VipRightsActivity: icon and title, the selected tab in the accent colour.
 */
class TitleTabAdapter(data: List<Pair<Drawable?, String>>) :
    BaseQuickAdapter<Pair<Drawable?, String>, BaseViewHolder>(R.layout.vip_adapter_title_tab, data.toMutableList()) {

    private var selectedPosition = 0

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: Pair<Drawable?, String>) {
        val title = helper.getView<TextView>(R.id.tabTitle)
        title.text = item.second
        // A null drawable leaves the tab without an icon.
        title.setCompoundDrawablesWithIntrinsicBounds(null, item.first, null, null)
        title.setTextColor(mContext.getColor(if (helper.layoutPosition == selectedPosition) R.color.growth_tips_color else R.color.basis_gray_2))
    }
}
