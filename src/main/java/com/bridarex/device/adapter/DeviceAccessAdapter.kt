package com.bridarex.device.adapter

import android.widget.TextView
import com.bridarex.device.R
import com.bridarex.device.data.DeviceAccessData
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * The access entries of one day: time, what was done (talk, gimbal) and the masked account.
 */
class DeviceAccessAdapter(data: List<DeviceAccessData>) :
    BaseQuickAdapter<DeviceAccessData, BaseViewHolder>(R.layout.adapter_device_access, data) {

    override fun convert(helper: BaseViewHolder, item: DeviceAccessData) {
        helper.getView<TextView>(R.id.accessTime).text = item.time
        helper.getView<TextView>(R.id.accessAction).text = item.action
        helper.getView<TextView>(R.id.accessAccount).text = item.account
    }
}
