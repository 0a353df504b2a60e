/*
 * Rows show each account's device names joined by 、 and the account; a tap only reports its
 * position to onSelect, and the tick moves only when setSelectedPosition is called.
 */
package adapters

import android.widget.CheckBox
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.vip.R
import com.bridarex.vip.data.AccountData

/**
 * The accounts VipOrderDialog can pay for, each with its devices; a tap reports the row to
 * onSelect.
 */
class VipAccountAdapter(data: MutableList<AccountData>, private val onSelect: (Int) -> Unit) :
    BaseQuickAdapter<AccountData, BaseViewHolder>(R.layout.vip_adapter_account, data) {

    /**
     * -1 matches no row, so nothing is ticked until setSelectedPosition runs.
     */
    private var selectedPosition = -1

    init {
        setOnItemClickListener { _, _, position -> onSelect(position) }
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: AccountData) {
        helper.setText(R.id.accountName, item.devices.joinToString("、") { it.deviceName })
        helper.setText(R.id.accountPhone, item.account)
        helper.getView<CheckBox>(R.id.accountCheck).isChecked = helper.layoutPosition == selectedPosition
    }
}
