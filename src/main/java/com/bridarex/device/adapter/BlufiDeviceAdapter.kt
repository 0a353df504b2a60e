/*
 * Binds scanned Bluetooth devices to list rows, each showing the device name, a type icon and a
 * connection-state label. The name falls back to a fixed unknown-device string. The icon is chosen
 * by searching the name for model markers. The connectStatus value on each BlufiConnectBean picks
 * the label text and its color.
 */
package com.bridarex.device.adapter

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bridarex.device.R
import com.bridarex.device.data.BlufiConnectBean

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class BlufiDeviceAdapter(rssiList: MutableList<BlufiConnectBean>?) : BaseQuickAdapter<BlufiConnectBean, BaseViewHolder>(R.layout.item_selsaria, rssiList) {

    override fun convert(helper: BaseViewHolder, scanResult: BlufiConnectBean) {
        val deviceType = helper.getView<ImageView>(R.id.deviceType)
        val tvWifiName = helper.getView<TextView>(R.id.tv_wifi_name)
        val tvWifiDetail = helper.getView<TextView>(R.id.tv_wifi_detail)

        val result = scanResult.scanResult
        val device = result!!.device
        val connectStatus = scanResult.connectStatus
        // A missing device name becomes the unknown-device string, so the icon check below sees
        // that text. The name is empty only when the device reports an empty name.
        var name = device.name ?: mContext.resources.getString(R.string.blue_wifi_unknown)

        if (!TextUtils.isEmpty(name)) {
            // A name containing "SC-AI10" shows the weight icon, one containing "SC-AI11" shows
            // the height icon, and any other name hides the icon. Neither marker contains the
            // other, so the order of the checks does not change the result. Density 0 asks for the
            // drawable at the configuration's own density.
            if (name.contains("SC-AI10")) {
                deviceType.visibility = View.VISIBLE
                deviceType.background = mContext.resources.getDrawableForDensity(R.drawable.connect_weight, 0, null)
            } else if (name.contains("SC-AI11")) {
                deviceType.visibility = View.VISIBLE
                deviceType.background = mContext.resources.getDrawableForDensity(R.drawable.connect_height, 0, null)
            } else {
                deviceType.visibility = View.GONE
            }
        } else {
            deviceType.visibility = View.GONE
        }
        tvWifiName.text = name

        // 0 shows the connect prompt in the highlight color, and 1 and 2 show connecting and
        // connected in gray. Other values set neither text nor color.
        when (connectStatus) {
            0 -> {
                tvWifiDetail.text = mContext.getString(R.string.blue_wifi_connect)
                tvWifiDetail.setTextColor(mContext.resources.getColor(R.color.login_agreement_textr_color, null))
            }
            1 -> {
                tvWifiDetail.text = mContext.getString(R.string.blue_wifi_connecting)
                tvWifiDetail.setTextColor(mContext.resources.getColor(R.color.basis_gray, null))
            }
            2 -> {
                tvWifiDetail.text = mContext.getString(R.string.blue_wifi_connected)
                tvWifiDetail.setTextColor(mContext.resources.getColor(R.color.basis_gray, null))
            }
        }

    }
}
