/*
 * Binds each card through bindCard and marks the one whose layout position equals
 * selectedPosition, which starts at the first card. bindCard needs no adapter instance, because it
 * takes its context from the item view and writes the name, the price, the label and the
 * background colour for the selected state.
 */
package adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.vip.R
import com.bridarex.vip.data.VipCardInfo

/**
 * The membership cards of VipMainActivity: name, price and label, the selected card marked.
 */
class VipPriceAdapter(data: MutableList<VipCardInfo>) :
    BaseQuickAdapter<VipCardInfo, BaseViewHolder>(R.layout.vip_adapter_card, data) {

    private var selectedPosition = 0

    fun getSelectedPosition(): Int = selectedPosition

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: VipCardInfo) {
        bindCard(helper, item, helper.layoutPosition == selectedPosition)
    }

    companion object {
        fun bindCard(helper: BaseViewHolder, item: VipCardInfo, selected: Boolean) {
            val context = helper.itemView.context
            helper.setText(R.id.cardName, item.name)
            // The price is the currency string followed by item.price as it stands, with no
            // formatting.
            helper.setText(R.id.cardPrice, context.getString(R.string.vip_currency) + item.price)
            helper.setText(R.id.cardLabel, item.label)
            helper.setBackgroundColor(R.id.cardLayout, context.getColor(if (selected) R.color.growth_tips_color else R.color.color_F7))
        }
    }
}
