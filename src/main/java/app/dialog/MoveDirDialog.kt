/*
 * Runs a bottom sheet for picking a target directory from a paged server list, then asks whether
 * to copy or move into it. show resets paging, records the directory to exclude, builds the sheet
 * and triggers the first loadDirs; pull-to-refresh and load-more call loadDirs again. The dirs
 * list is shared with CloudDirAdapter and grows page by page, while pageIndex tracks the last page
 * requested. A tapped entry opens showCopyOrMoveDialog, and the chosen type plus that entry's
 * mcdId go to the caller before reset dismisses the sheet and clears the state.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cloud.R
import com.bridarex.cloud.adapter.CloudDirAdapter
import com.bridarex.cloud.data.DirInfo
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.manager.AccountHelper
import app.dialog2.BottomSheetInputDialog

/**
 * 功能：目录选择弹窗
 */
class MoveDirDialog {
    private var sheetDialog: BottomSheetDialog? = null
    private var dirAdapter: CloudDirAdapter? = null
    private var refreshLayout: SmartRefreshLayout? = null
    /**
     * Set by show; loadDirs drops every entry whose mcdId equals it, so that directory never
     * appears in the list.
     */
    private var currentDirId: String? = null
    /**
     * This is the same list instance the adapter is built with and given in setNewData, so
     * clearing or adding here changes what it shows; click handlers index into it by position.
     */
    private val dirs = ArrayList<DirInfo>()
    private var pageIndex = 1

    /**
     * Called by cancel, by close and after a selection. It leaves dirAdapter and refreshLayout in
     * place, and show sets them again on the next call.
     */
    fun reset() {
        pageIndex = 1
        currentDirId = null
        dirs.clear()
        sheetDialog?.dismiss()
        sheetDialog = null
    }

    @SuppressLint("NotifyDataSetChanged")
    fun loadDirs(activity: Activity, isLoadMore: Boolean) {
        // Without account permission the spinners stop, and neither the list nor pageIndex
        // changes.
        if (!AccountHelper.getAccountPermission()) {
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
            return
        }
        // A refresh empties the list at once and restarts from page 1. A load-more advances the
        // page before requesting it, e.g. with pages 1 and 2 loaded it asks for 3.
        if (!isLoadMore) {
            dirs.clear()
            dirAdapter?.notifyDataSetChanged()
            pageIndex = 1
        } else {
            pageIndex++
        }
        HttpUtils.dirList(activity, 5, pageIndex, {
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
            // An empty load-more page steps pageIndex back, e.g. from 3 to 2, so the next pull
            // asks for page 3 again.
            if (isLoadMore && it.data.isEmpty()) pageIndex--
            dirs.addAll(it.data)
            // Filtering after addAll checks the whole accumulated list, not just the new page.
            dirs.removeIf { dir -> dir.mcdId == currentDirId }
            dirAdapter?.setNewData(dirs)
        }, {
            // A failed load-more rolls the page back the same way; a failed refresh keeps
            // pageIndex at 1.
            if (isLoadMore) pageIndex--
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
        })
    }

    /**
     * Passes the value given to the input callback to createDir. On success the list reloads from
     * page 1, and either outcome shows a toast.
     */
    private fun showCreateAlbumDialog(activity: Activity) {
        PermissionHelper.showInputDialog(activity, "", "") {
            HttpUtils.createDir(activity, it, {
                loadDirs(activity, false)
                ToastUtil.showCenter(activity, activity.resources.getString(R.string.cloud_create_album_success))
            }, {
                ToastUtil.showCenter(activity, activity.resources.getString(R.string.cloud_create_album_failed))
            })
        }
    }

    fun showCopyOrMoveDialog(activity: Activity, listener: (type: Int) -> Unit) {
        val dialog = Dialog(activity, R.style.BaseDialogFullStyle)
        @SuppressLint("InflateParams")
        val inflate =
            LayoutInflater.from(activity).inflate(R.layout.cloud_dialog_copy_or_move, FrameLayout(activity), false)
        dialog.setContentView(inflate)
        dialog.setCanceledOnTouchOutside(true)
        val window = dialog.window!!
        val params = window.attributes
        window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        // The dialog is bottom-anchored at 90% of screen width, e.g. 1080 px gives 972.
        params.width = (ScreenUtils.getScreenWidth(activity) * 0.9).toInt()
        val copy = inflate.findViewById<TextView>(R.id.copy)
        val move = inflate.findViewById<TextView>(R.id.move)
        val cancel = inflate.findViewById<TextView>(R.id.cancel)
        window.attributes = params
        // 1：复制，0：移动
        copy.setOnClickListener {
            listener(1)
            dialog.dismiss()
        }
        move.setOnClickListener {
            listener(0)
            dialog.dismiss()
        }
        cancel.setOnClickListener { dialog.dismiss() }
        dialog.setOnDismissListener { obj -> obj.dismiss() }
        dialog.show()
    }

    fun show(activity: Activity, dirId: String?, isMove: Boolean, onDirSelected: (type: Int, dirId: String) -> Unit) {
        pageIndex = 1
        currentDirId = dirId
        dirs.clear()
        sheetDialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)
        @SuppressLint("InflateParams")
        val view = activity.layoutInflater.inflate(R.layout.cloud_dialog_move_dir, FrameLayout(activity), false)
        val closeView = view.findViewById<AppCompatImageView>(R.id.closeView)
        refreshLayout = view.findViewById(R.id.smartRefreshLayout)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val cancelCard = view.findViewById<CardView>(R.id.cancelCard)
        val confirmCard = view.findViewById<CardView>(R.id.confirmCard)

        // The confirm card opens the create-directory flow, and it is shown only when isMove is
        // true.
        confirmCard.visibility = if (isMove) View.VISIBLE else View.GONE
        refreshLayout?.setOnLoadMoreListener { loadDirs(activity, true) }
        refreshLayout?.setOnRefreshListener { loadDirs(activity, false) }
        recyclerView.layoutManager = GridLayoutManager(activity, 2).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        dirAdapter = CloudDirAdapter(dirs).apply {
            // The mcdId is read from dirs before reset clears the list, so the callback must stay
            // ahead of reset.
            setOnItemClickListener { _, _, position ->
                showCopyOrMoveDialog(activity) { type ->
                    onDirSelected(type, dirs[position].mcdId)
                    reset()
                }
            }
        }
        recyclerView.adapter = dirAdapter
        loadDirs(activity, false)
        cancelCard.setOnClickListener { reset() }
        confirmCard.setOnClickListener {
            showCreateAlbumDialog(activity)
        }
        closeView.setOnClickListener { reset() }
        // The sheet opens expanded and can't be dragged, with peek and max height both set to 90%
        // of screen height, e.g. 2000 px gives 1800.
        sheetDialog?.behavior?.apply {
            isDraggable = false
            skipCollapsed = true
            peekHeight = (ScreenUtils.getScreenHeight(activity) * 0.90).toInt()
            maxHeight = (ScreenUtils.getScreenHeight(activity) * 0.90).toInt()
        }
        sheetDialog?.apply {
            setCanceledOnTouchOutside(true)
            setContentView(view)
            show()
        }
    }
}
