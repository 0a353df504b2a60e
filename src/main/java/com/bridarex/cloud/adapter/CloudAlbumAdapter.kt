/*
 * Binds each AlbumInfo to one album row: a date header and a CloudAlbumView filled from item.info.
 * Tapping the album opens the day screen in preview mode for that date. The optional launcher is
 * handed on to CloudApp.openDayActivity so the host can receive a result.
 */
package com.bridarex.cloud.adapter

import android.content.Intent
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.cloud.R
import com.bridarex.cloud.base.CloudApp
import com.bridarex.cloud.data.AlbumInfo
import com.bridarex.cloud.view.CloudAlbumView

class CloudAlbumAdapter(
    private val launcher: ActivityResultLauncher<Intent>?,
    data: MutableList<AlbumInfo>
) :
    BaseQuickAdapter<AlbumInfo, BaseViewHolder>(R.layout.cloud_adapter_main_album, data) {
    override fun convert(helper: BaseViewHolder, item: AlbumInfo) {
        val dateView: TextView = helper.itemView.findViewById(R.id.dateView)
        val cloudAlbumView: CloudAlbumView = helper.itemView.findViewById(R.id.cloudAlbumView)
        // Plain string comparison, so item.date must use the same format as
        // ScreenUtils.getTodayDate() for the "today" label to appear.
        if (item.date == ScreenUtils.getTodayDate()) {
            dateView.text = mContext.getString(R.string.today)
        } else {
            val date = item.date.split("-")
            // Any date other than today is split on '-' and rebuilt as year年month月day日 from the
            // first three parts, used as written, so leading zeros stay; a date with fewer than
            // three parts throws IndexOutOfBoundsException.
            dateView.text = date[0] + "年" + date[1] + "月" + date[2] + "日"
        }

        cloudAlbumView.setData(item.info)
        // The listener captures this item's date and info, so a recycled row always opens the
        // album it currently shows.
        cloudAlbumView.setOnClickListener {
            CloudApp.openDayActivity(
                mContext, launcher,
                "preview",
                item.date,
                true,
                item.info
            )
        }
    }
}
