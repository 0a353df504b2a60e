package adapter

import android.widget.CheckBox
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.baselib.bean.DataBean
import com.bridarex.feed_diary.R

/**
 * The user's devices, each with a check box that is ticked for the devices already tied to the
 * baby; a tap on the box goes to the item-child listener.
 */
class DeviceAdapter(devices: List<DataBean>, private val checkedDevices: List<DataBean>) :
    BaseQuickAdapter<DataBean, BaseViewHolder>(R.layout.diary_adapter_device, devices) {

    override fun convert(helper: BaseViewHolder, item: DataBean) {
        helper.getView<CheckBox>(R.id.deviceCheck).apply {
            text = item.deviceName
            isChecked = checkedDevices.any { it.deviceId == item.deviceId }
        }
        helper.addOnClickListener(R.id.deviceCheck)
    }
}
