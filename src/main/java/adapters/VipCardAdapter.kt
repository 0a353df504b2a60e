/*
 * VipPriceAdapter.bindCard draws each card and is told whether its position equals
 * selectedPosition; setting selectedPosition redraws all rows so the mark moves.
 */
package adapters

import adapter.VipPriceAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.vip.R
import com.bridarex.vip.data.VipCardInfo

/**
 * The membership cards of RenewDialog; RenewDialog sets selectedPosition on a tap.
 */
class VipCardAdapter(data: MutableList<VipCardInfo>) :
    BaseQuickAdapter<VipCardInfo, BaseViewHolder>(R.layout.vip_adapter_card, data) {

    /**
     * Starts at 0, so the first card is marked before any tap.
     */
    var selectedPosition = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun convert(helper: BaseViewHolder, item: VipCardInfo) {
        VipPriceAdapter.bindCard(helper, item, helper.layoutPosition == selectedPosition)
    }
}
