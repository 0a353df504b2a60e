/*
 * Binds each day's liked media to a row showing a formatted date, an optional title and an album
 * grid. Clicking an album item opens a preview of that day's clips. localMode is set through
 * updateData and passed both to the album view and to the preview screen.
 */
package ui.obmetix

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device.activity.BabyAlbumPreviewActivity
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.LikeDataInfo
import com.bridarex.time_diary.data.LikeDateData
import com.bridarex.time_diary.view.DiaryAlbumView
import diary.BabyAgeCalculator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class LikeDateAdapter(info: MutableList<LikeDateData>) :
    BaseQuickAdapter<LikeDateData, BaseViewHolder>(R.layout.time_diary_adapter_main, info) {
    var localMode = false

    /**
     * Sets the mode before setNewData, so rows rebound from the new data already use it.
     */
    fun updateData(mutableList: MutableList<LikeDateData>, localMode: Boolean) {
        this.localMode = localMode
        this.setNewData(mutableList)
    }

    override fun convert(helper: BaseViewHolder, item: LikeDateData) {
        val dateView = helper.itemView.findViewById<TextView>(R.id.dateView)
        val titleView = helper.itemView.findViewById<TextView>(R.id.dateTitleView)
        val diaryAlbumView = helper.itemView.findViewById<DiaryAlbumView>(R.id.diaryAlbumView)
        // Expects at least three dash-separated parts: a-b-c becomes a年b月c日, and fewer parts throw
        // IndexOutOfBoundsException.
        val split = item.date.split("-")
        dateView.text = split[0] + "年" + split[1] + "月" + split[2] + "日"
        if (item.title.isNullOrEmpty()) {
            titleView.visibility = View.GONE
        } else {
            titleView.visibility = View.VISIBLE
            titleView.text = item.title
        }
        diaryAlbumView.setData(item.info, localMode)
        diaryAlbumView.setOnClickListener { mAlbumInfo: LikeDataInfo, mAlbumPos: Int ->
            // 打开相册预览
            BaseApplication.getInstance().setDayClipsList(BabyAgeCalculator.convertToDayClips(item.info))
            // The whole day's clips are stored on the application first, so the preview can page
            // through them starting at the clicked position.
            val intent = Bundle()
            intent.putInt("selectPos", mAlbumPos)
            intent.putInt("permissionStatus", 0)
            intent.putInt("deviceType", 1)
            intent.putBoolean("isLocal", localMode)
            intent.putBoolean("isOnlyView", true)
            intent.putString("deviceId", mAlbumInfo.deviceId)
            ActivityNavigator.start(mContext, BabyAlbumPreviewActivity::class.java, intent)
        }
    }

}
