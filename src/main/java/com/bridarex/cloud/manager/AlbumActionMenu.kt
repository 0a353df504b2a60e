/*
 * Wires the bottom action bar of an album screen: bindActions finds the views on the given
 * activity, keeps the bar for later show/hide calls, and routes the delete, add-to and download
 * buttons to the caller's callbacks. Visibility is decided once at bind time from the MMKV
 * permission flag and CloudApp.vipStatus, and showAddToDialog checks the same condition again each
 * time it opens. setActionLayoutVisible does nothing until bindActions has run.
 */
package com.bridarex.cloud.manager

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.cloud.R
import com.bridarex.cloud.base.CloudApp
import app.dialog.MoveDirDialog

class AlbumActionMenu {
    var actionLayout: LinearLayout? = null

    /**
     * One dialog instance is kept per menu and reused by every showAddToDialog call.
     */
    var addToDialog = MoveDirDialog()

    /**
     * 绑定底部操作菜单（删除、添加至、下载），显示/隐藏由权限决定。
     * @param onDelete 删除点击
     * @param onAddTo 添加至点击
     * @param onDownload 下载点击
     */
    fun bindActions(
        activity: BaseActivity2,
        onDelete: () -> Unit,
        onAddTo: () -> Unit,
        onDownload: () -> Unit
    ) {
        actionLayout = activity.findViewById(R.id.actionLayout)

        activity.findViewById<AppCompatTextView>(R.id.delete).apply {
            visibility = if (AccountHelper.getAccountPermission()) View.VISIBLE else View.GONE
            setOnClickListener { onDelete() }
        }

        activity.findViewById<AppCompatTextView>(R.id.addTo).apply {
            visibility = if (AccountHelper.getAccountPermission() && CloudApp.vipStatus == 1){
                View.VISIBLE
            } else {
                View.GONE
            }
            setOnClickListener { onAddTo() }
        }

        // Download has no visibility rule, so it stays as laid out whatever the permission or VIP
        // state.
        activity.findViewById<AppCompatTextView>(R.id.download).apply {
            setOnClickListener { onDownload() }
        }
    }

    /**
     * 显示「添加至」弹窗，是否可添加由权限决定，选择结果回调 onAddTo。
     */
    fun showAddToDialog(
        activity: BaseActivity2,
        currentDirId: String? = null,
        onAddTo: (Int, String) -> Unit
    ) {
        val canAddTo = AccountHelper.getAccountPermission() && CloudApp.vipStatus == 1
        addToDialog.show(activity, currentDirId, canAddTo, onAddTo)
    }

    fun setActionLayoutVisible(visible: Boolean) {
        actionLayout?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
