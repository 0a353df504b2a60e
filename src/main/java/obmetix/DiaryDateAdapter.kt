/*
 * Binds each LikeDateData to a row that shows its date, an optional title and a DiaryAlbumView of
 * its info list, and opens BabyAlbumPreviewActivity when an album cell is clicked. The isLocal
 * flag is shared by three places: setLocalData sets it before passing the list to E0, S hands it
 * to the album view, and openPreview puts it in the preview bundle.
 */
package obmetix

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
import g5.b_2
import g5.c_2

class DiaryDateAdapter(
    info: List<LikeDateData>
) : b_2<LikeDateData, c_2>(
    R.layout.time_diary_adapter_main,
    info
) {

    /**
     * S reads this at bind time, but openPreview reads it at click time. Changing it without
     * rebinding gives album views the old value and previews the new one.
     */
    var isLocal: Boolean = false

    /**
     * 打开预览
     */
    private fun openPreview(likeData: LikeDateData, data: LikeDataInfo, position: Int) {
        // The bundle carries only the clicked position. The day's converted list travels through
        // the application instance, so this call must come before startActivity.
        BaseApplication.getInstance().setDayClipsList(
            BabyAgeCalculator.convertToDayClips(likeData.info)
        )
        val bundle = Bundle()
        bundle.putInt("selectPos", position)
        // permissionStatus and deviceType are the same fixed values for every preview opened from
        // this adapter.
        bundle.putInt(
            "permissionStatus", 0
        )
        bundle.putInt(
            "deviceType", 1
        )
        bundle.putBoolean("isLocal", isLocal)
        bundle.putBoolean("isOnlyView", true)
        bundle.putString("deviceId", data.deviceId)
        ActivityNavigator.startActivity(y_3, BabyAlbumPreviewActivity::class.java, bundle)
    }

    override fun S(helper: c_2, item: LikeDateData) {
        val diaryDateView1 = helper.itemView.findViewById<TextView>(R.id.dateView)
        val diaryDateTitleView = helper.itemView.findViewById<TextView>(R.id.dateTitleView)
        val diaryAlbumView = helper.itemView.findViewById<DiaryAlbumView>(R.id.diaryAlbumView)

        // The date needs at least three dash-separated parts: "x-y-z" becomes "x年y月z日", with each
        // part copied as-is. Fewer than three parts makes split[2] throw
        // IndexOutOfBoundsException.
        val split = item.date.split("-")

        diaryDateView1.text = split[0] + "年" + split[1] + "月" + split[2] + "日"

        // Both branches set visibility, so a row never keeps the title state of an earlier item. A
        // null or empty title uses GONE and takes no space.
        if (item.title.isNullOrEmpty()) {
            diaryDateTitleView.visibility = View.GONE
        } else {
            diaryDateTitleView.visibility = View.VISIBLE
            diaryDateTitleView.text = item.title
        }

        diaryAlbumView.setData(item.info, isLocal)

        // The lambda captures this row's item, so the preview gets the whole day's list along with
        // the clicked LikeDataInfo and its album position.
        diaryAlbumView.setOnClickListener { obj: LikeDataInfo, position: Int ->
            openPreview(item, obj, position)
        }
    }

    /**
     * local数据
     */
    fun setLocalData(info: List<LikeDateData>, isLocal: Boolean) {
        this.isLocal = isLocal
        E0(info)
    }
}
