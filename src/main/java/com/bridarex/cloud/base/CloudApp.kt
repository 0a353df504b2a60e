/*
 * Holds process-wide state in a companion object and opens the cloud day and preview screens. Both
 * open methods put simple values into a Bundle, but the item lists go into the shared lists
 * `selectedAlbums` and `previewDataList`. Each call clears and refills its list, so only the
 * latest call's items are kept. `addAlbumsToCloud` shows a toast, sends the selected cloud ids
 * through HttpUtils, and then runs the callback whether the request succeeds or fails.
 */
package com.bridarex.cloud.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cloud.R
import com.bridarex.cloud.activity.CloudDayActivity
import com.bridarex.cloud.activity.CloudPreviewActivity
import com.bridarex.cloud.data.AlbumInfoData
import com.bridarex.cloud.data.MarvellousInfoData
import com.bridarex.cloud.data.PreviewData
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.manager.AlbumSelectionUtils
import com.bridarex.vip.manager.ExpirationType

class CloudApp: BaseApplication() {

    companion object {

        /**
         * Refilled by openPreviewActivity on each call, mapped from whatever items that call
         * received.
         */
        val previewDataList = arrayListOf<PreviewData>()
        /**
         * Replaced by openDayActivity on each call; it is not passed through the Intent.
         */
        val selectedAlbums = arrayListOf<AlbumInfoData>()

        var position = -1
        var expirationType = ExpirationType.Normal

        /**
         * The membership of the drive shown in the Cloud tab: 1 active, 0 expired, -1 none.
         */
        var vipStatus = -1

         fun openDayActivity(
            context: Context,
            launcher: ActivityResultLauncher<Intent>?,
            type: String, date: String, withAction: Boolean, list: List<AlbumInfoData>
        ) {
            val b = Bundle()
            b.putBoolean("withAction", withAction)
            b.putString("date", date)
            b.putString("type", type)
            // Clearing first keeps items from an earlier call out of the new list.
            selectedAlbums.clear()
            selectedAlbums.addAll(list)
            val intent = Intent(context, CloudDayActivity::class.java)
            intent.putExtras(b)
            // With a null launcher nothing starts, but selectedAlbums has already been replaced.
            launcher?.launch(intent)
        }

         fun openPreviewActivity(
            context: Context,
            launcher: ActivityResultLauncher<Intent>?,
            type: String, date: String, position: Int, withAction: Boolean, previewList: List<Any>
        ) {
            val b = Bundle()
            b.putBoolean("withAction", withAction)
            b.putString("date", date)
            b.putString("type", type)
            b.putInt("position", position)

            // Items that are neither AlbumInfoData nor MarvellousInfoData are skipped, so this
            // list can end up shorter than previewList, and the position put in the Bundle is not
            // adjusted for that.
            previewDataList.clear()
            previewList.forEach {
                if (it is AlbumInfoData) {
                    // The third argument is the url only when dataType is 1, otherwise "". A null
                    // thumbnail becomes "". The last argument is userId when sourceType is 2 and
                    // userId is non-empty, otherwise deviceId; for example, sourceType 2 with
                    // userId "" gives deviceId.
                    previewDataList.add(
                        PreviewData(
                            it.userId,
                            it.cloudId,
                            if(it.dataType == 1) it.url else "",
                            it.thumbnail ?: "",
                            it.url,
                            it.secretName,
                            if (it.sourceType == 2 && !it.userId.isNullOrEmpty()) it.userId else it.deviceId
                        )
                    )
                } else if(it is MarvellousInfoData) {
                    // MarvellousInfoData has no cloud id, so "" is passed, and a null video
                    // becomes "".
                    previewDataList.add(
                        PreviewData(
                            it.userId,
                            "",
                            it.video ?: "",
                            it.thumbnail,
                            it.img,
                            it.secretName,
                            it.deviceId
                        )
                    )
                }
            }

            val intent = Intent(context, CloudPreviewActivity::class.java)
            intent.putExtras(b)
            launcher?.launch(intent)
        }

        fun addAlbumsToCloud(
            activity: Activity,
            id: String,
            position: Int,
            selectedList: ArrayList<AlbumInfoData>,
            onFinish: () -> Unit
        ) {
            // This toast is shown before the request is sent, so it appears even if the request
            // later fails.
            ToastUtil.showDefault(activity, activity.getString(R.string.cloud_adding))
            // The cloud ids of selectedList are joined into one argument by AlbumSelectionUtils.
            HttpUtils.addAlbums(
                activity, id, position,
                AlbumSelectionUtils.joinCloudIds(selectedList),
                {
                    ToastUtil.showDefault(activity, activity.getString(R.string.cloud_adding_successful))
                    // onFinish runs on both success and failure, so the caller's cleanup always
                    // happens.
                    onFinish()
                },
                {
                    ToastUtil.showDefault(activity, activity.getString(R.string.cloud_adding_failed))
                    onFinish()
                }
            )
        }
    }
}
