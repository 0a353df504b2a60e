/*
 * Binds each DirInfo to a folder row showing its name, its image and video counts, and a
 * CloudMonthView preview. Each entry of item.cloudAlbum becomes one YearItem for that preview. A
 * null or empty cloudAlbum leaves the preview with an empty list.
 */
package com.bridarex.cloud.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.cloud.R
import com.bridarex.cloud.data.DirInfo
import com.bridarex.cloud.data.YearItem
import com.bridarex.cloud.view.CloudMonthView
import java.util.Locale

class CloudDirAdapter(data: MutableList<DirInfo>) :
    BaseQuickAdapter<DirInfo, BaseViewHolder>(R.layout.cloud_adapter_file, data) {

    override fun convert(helper: BaseViewHolder, item: DirInfo) {
        val cloudMonthView = helper.itemView.findViewById<CloudMonthView>(R.id.cloudMonthView)
        val photoTitle = helper.itemView.findViewById<TextView>(R.id.photoTitle)
        val photoNumber = helper.itemView.findViewById<TextView>(R.id.photoNumber)
        photoTitle.text = item.name
        // Null totals show as 0, and both counts are passed as strings, so the cloud_backup_title
        // format needs string placeholders in those two slots.
        photoNumber.text = String.format(
            Locale.getDefault(), mContext.getString(R.string.cloud_backup_title),
            (item.imgTotal ?: 0).toString(), (item.videoTotal ?: 0).toString()
        )

        // Every YearItem gets item.userId and the part of item.createTime before its first space,
        // or the whole string if it has no space.
        val cloudAlbum = item.cloudAlbum
        val list = mutableListOf<YearItem>()
        if (!cloudAlbum.isNullOrEmpty()) {
            cloudAlbum.forEach {
                // Entries with a null or empty deviceId get an empty device id and 2 in the flag
                // slot; entries with a deviceId keep it and get 0.
                list.add(
                    YearItem(
                        0,
                        it.deviceId ?: "",
                        it.secretName,
                        if (it.deviceId.isNullOrEmpty()) {
                            2
                        } else {
                            0
                        },
                        it.thumbnail,
                        0,
                        item.userId,
                        "",
                        item.createTime.split(" ")[0]
                    )
                )
            }
        }
        cloudMonthView.setData(list)
    }
}
