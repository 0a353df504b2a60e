package adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.vip.R
import com.bridarex.vip.data.OrderListData

/**
 * One order a row: what was bought and for which phone, the amount and when it was ordered.
 */
class OrderAdapter(data: MutableList<OrderListData>) :
    BaseQuickAdapter<OrderListData, BaseViewHolder>(R.layout.vip_adapter_record, data) {

    override fun convert(helper: BaseViewHolder, item: OrderListData) {
        helper.setText(R.id.recordTitle, item.mcName)
        helper.setText(R.id.recordDetail, mContext.getString(R.string.vip_currency) + item.totalAmount + "  " + item.vipPhone)
        helper.setText(R.id.recordTime, item.createTime)
    }
}
