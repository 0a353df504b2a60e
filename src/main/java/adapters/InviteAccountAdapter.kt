package adapters

import android.widget.CheckBox
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.vip.R
import com.bridarex.vip.data.ShareAccountData

/**
 * The accounts a device is shared with; the check box shows whether the account is invited.
 */
class InviteAccountAdapter(data: MutableList<ShareAccountData>) :
    BaseQuickAdapter<ShareAccountData, BaseViewHolder>(R.layout.vip_adapter_account, data) {

    override fun convert(helper: BaseViewHolder, item: ShareAccountData) {
        helper.setText(R.id.accountName, item.shareName.orEmpty())
        helper.setText(R.id.accountPhone, item.phone.orEmpty())
        helper.getView<CheckBox>(R.id.accountCheck).isChecked = item.isChecked
    }
}
