/*
 * Supports album multi-select screens: it joins the selected items' cloud ids, checks the
 * selection size with centered toasts, formats dates, and keeps per-invitation shown flags in the
 * default MMKV instance. isShown and markShown delegate to the invite-message pair, and both sides
 * must build the key in the same way.
 */
package com.bridarex.cloud.manager

import android.app.Activity
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cloud.R
import com.bridarex.cloud.data.AlbumInfoData
import com.tencent.mmkv.MMKV
import java.util.Calendar

object AlbumSelectionUtils {

    fun toCloudId(item: AlbumInfoData): String {
        return item.cloudId
    }

    fun joinCloudIds(selectedList: ArrayList<AlbumInfoData>): String {
        return selectedList.joinToString(",") { toCloudId(it) }
    }

    fun checkNotEmpty(activity: Activity, selectedList: List<Any>): Boolean {
        if (selectedList.isEmpty()) {
            ToastUtil.showCenter(activity, activity.getString(R.string.cloud_selected_one))
            return false
        }
        return true
    }

    /**
     * The upper bound of 30 is checked first, so 31 items show only the too-many toast and 0 items
     * fall through to the select-one toast.
     */
    fun checkMaxSelection(activity: Activity, selectedList: List<Any>): Boolean {
        if (selectedList.size > 30) {
            val tip = activity.getString(R.string.cloud_selected_error)
            ToastUtil.showCenter(activity, tip)
            return false
        }
        return checkNotEmpty(activity, selectedList)
    }

    fun formatDate(date: String): String {
        // Needs at least three dash-separated integer parts, or it throws; toInt drops leading
        // zeros, so parts 05 and 07 print as 5月7日 in the current year, with the year prefixed
        // otherwise.
        val parts = date.split("-").map { it.toInt() }
        val year = parts[0]
        val month = parts[1]
        val day = parts[2]
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        return if (year == currentYear) "${month}月${day}日" else "${year}年${month}月${day}日"
    }

    fun isInviteMessageSent(fid: String, createTime: String): Boolean {
        // Dashes, spaces and colons become underscores, e.g. 10:30 turns into 10_30 inside the
        // key.
        val keyData = createTime.replace("-", "_").replace(" ", "_").replace(":", "_")
        return MMKV.defaultMMKV().decodeBool("${fid}_INVITE_MESSAGE_$keyData", false)
    }

    /** Whether Home has shown the invitation fid sent at createTime (isInviteMessageSent). */
    fun isShown(fid: String, createTime: String): Boolean = isInviteMessageSent(fid, createTime)

    fun markShown(fid: String, createTime: String) = markInviteMessageSent(fid, createTime)

    fun markInviteMessageSent(fid: String, createTime: String) {
        val keyData = createTime.replace("-", "_").replace(" ", "_").replace(":", "_")
        MMKV.defaultMMKV().encode("${fid}_INVITE_MESSAGE_$keyData", true)
    }
}
