package adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.vip.R
import com.bridarex.vip.data.ExchangeRecordData

/**
 * One redeemed card a row: the card's name, its number and when it was redeemed.
 */
class ExchangeRecordAdapter(data: MutableList<ExchangeRecordData>) :
    BaseQuickAdapter<ExchangeRecordData, BaseViewHolder>(R.layout.vip_adapter_record, data) {

    override fun convert(helper: BaseViewHolder, item: ExchangeRecordData) {
        helper.setText(R.id.recordTitle, item.mcName)
        helper.setText(R.id.recordDetail, item.cardNum)
        helper.setText(R.id.recordTime, item.createTime)
    }
}
