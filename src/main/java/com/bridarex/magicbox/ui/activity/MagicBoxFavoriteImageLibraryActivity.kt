/*
 * Shows the user's favorited print-record images in a three-column grid, lets them select some and
 * remove them from favorites, and opens a preview on a plain tap. The single favoriteImages list
 * is shared by every path: the adapter is built over it, and loading, removal and the favorite
 * event all change it in place and then pass it to setNewData. The selectMode flag is mirrored in
 * the adapter's selectionMode, and enterSelectMode and exitSelectMode keep the title bar icons,
 * title and cancel button in step with it. The back key and the title bar's left button both leave
 * selection mode before they leave the screen.
 */
package com.bridarex.magicbox.ui.activity

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.lxj.statelayout.StateLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.dialog.CommonDialog
import dialog.DialogActionListener
import event.MagicBoxFavoriteOptEvent
import response.ResponseChecker
import ext.TitleBarStyler
import resource.ResourceUtils
import ext.ViewUtils
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.app.bindView
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.PrintRecordFavoriteData
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.adapter.MagicBoxFavoriteImageLibraryAdapter
import ui.common.SpacingItemDecoration
import com.bridarex.magicbox.utils.IntentHelper
import coroutine.runOnIo
import coroutine.runOnMain
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.launch

public class MagicBoxFavoriteImageLibraryActivity : BaseMagicBoxActivity() {
    private val smartRefreshLayout: SmartRefreshLayout? by bindView(R.id.smartRefreshLayout)

    private val stateLayout: StateLayout? by bindView(R.id.stateLayout)

    private val titleBar: TitleBar? by bindView(R.id.titleBar)

    private val cancelFavoriteBtn: Button? by bindView(R.id.cancelFavoriteBtn)

    private val imageLibraryRV: RecyclerView? by bindView(R.id.imageLibraryRV)

    private var adapter: MagicBoxFavoriteImageLibraryAdapter? = null

    private var selectMode = false

    private var deviceData: DeviceData? = null
    /**
     * Changed in place rather than replaced, so the adapter and the preview launch always receive
     * this same instance.
     */
    private var favoriteImages: MutableList<PrintRecordFavoriteData> = mutableListOf()

    override fun getLayoutId(): Int = R.layout.magic_box_favorite_image_library_activity

    override fun isDefaultDisabled(): Boolean = !super.isDefaultDisabled()

    override fun initData() {
        // Yields null when there is no bundle or no "deviceData" entry; a value of another type
        // would throw ClassCastException.
        deviceData = getBundle()?.getSerializable("deviceData") as DeviceData?
        smartRefreshLayout?.autoRefresh()
    }

    override fun initViews() {
        titleBar?.let { ViewUtils.adjustTitleBar(it) }
        titleBar?.let { TitleBarStyler.style(it) }
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar?) {
                // In selection mode the left icon is a close icon, so it ends the selection
                // instead of leaving the screen.
                if (selectMode) {
                    exitSelectMode()
                } else {
                    navigateBack()
                }
            }

            override fun onRightClick(titleBar: TitleBar?) {
                // enterSelectMode clears the right icon, so this guard only matters if a click
                // still arrives while selecting.
                if (!selectMode) {
                    enterSelectMode()
                }
            }
        })

        cancelFavoriteBtn?.setOnClickListener { view ->
            if (adapter?.selectedPositions?.size == 0) {
                return@setOnClickListener
            }
            CommonDialog.getOrCreate(getActivityContext())
                .setContentAndColor(
                    ResourceUtils.getString(R.string.image_library_favorite_cancel_dialog),
                    ResourceUtils.getColor(R.color.basis_black)
                )
                .setCancelTextAndColor(
                    ResourceUtils.getString(R.string.dialog_no),
                    ResourceUtils.getColor(R.color.basis_gray)
                )
                .setConfirmTextAndColor(
                    ResourceUtils.getString(R.string.dialog_yes),
                    ResourceUtils.getColor(R.color.basis_black)
                )
                .setPersistent(true)
                .setListener(object : DialogActionListener {
                    // Dismisses first, then starts the removal, which runs asynchronously and
                    // updates the list only if the server reports success.
                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        removeFavoriteList()
                    }

                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                    }
                })
                .show()
        }

        initRecyclerView()
        initRefreshLayout()
    }

    private fun initRecyclerView() {
        adapter = MagicBoxFavoriteImageLibraryAdapter(favoriteImages).apply {
            // Selection mode turns a tap into a toggle plus a title update; otherwise the full
            // list and the tapped position go to the preview screen.
            setOnItemClickListener { _, _, position ->
                if (selectMode) {
                    toggleSelection(position)
                    updateSelectedCount()
                } else {
                    MagicBoxFavoriteImagePreviewActivity.launch(deviceData, favoriteImages, position)
                }
            }
            longClickListener = {
                handleItemLongClick(it)
            }
        }
        imageLibraryRV?.let {
            it.layoutManager = GridLayoutManager(this, 3)
            it.addItemDecoration(SpacingItemDecoration(SizeUtils.dp2px(8f), SizeUtils.dp2px(8f), SizeUtils.dp2px(4f), 0, SizeUtils.dp2px(4f), 0, false))
            it.adapter = adapter
        }
    }

    /**
     * Returns true to consume the long press. When selection mode is already on, it does nothing,
     * so a long press never unselects an item.
     */
    private fun handleItemLongClick(position: Int): Boolean {
        if (!selectMode) {
            enterSelectMode()
            adapter?.toggleSelection(position)
            updateSelectedCount()
        }
        return true
    }

    private fun enterSelectMode() {
        selectMode = true
        adapter?.selectionMode = true
        titleBar?.setLeftIcon(ResourceUtils.getDrawable(R.drawable.titlebar_close_black_magicbox))
        titleBar?.setRightIcon(null)
        cancelFavoriteBtn?.visibility = View.VISIBLE
        // Shows a count of 0 right away; handleItemLongClick updates it again after it selects the
        // pressed item.
        updateSelectedCount()
    }

    private fun exitSelectMode() {
        selectMode = false
        adapter?.selectionMode = false
        titleBar?.setLeftIcon(ResourceUtils.getDrawable(R.drawable.titlebar_back_black))
        titleBar?.setRightIcon(ResourceUtils.getDrawable(R.drawable.titlebar_edit_black_magicbox))
        cancelFavoriteBtn?.visibility = View.GONE
        // Restores the plain title, which updateSelectedCount replaced with the count text.
        titleBar?.setTitle(ResourceUtils.getString(R.string.image_library_title))
    }

    private fun updateSelectedCount() {
        // Falls back to 0 when there is no adapter. For example, three selected items put 3 into
        // the formatted count title.
        val selectedCount = adapter?.selectedPositions?.size ?: 0
        titleBar?.setTitle(ResourceUtils.getString(R.string.image_library_selected_count, selectedCount))
    }

    private fun initRefreshLayout() {
        smartRefreshLayout?.setEnableRefresh(true)
        smartRefreshLayout?.setEnableLoadMore(false)
        smartRefreshLayout?.setOnRefreshListener { refreshLayout ->
            loadImageList()
        }
    }

    private fun loadImageList() {
        // The network call runs on the IO dispatcher, and every view or list change is posted back
        // to the main thread.
        lifecycleScope.launch {
            runOnIo {
                val response = MagicBoxHttpUtils.printRecordFavoriteList()
                // A null response ends the refresh as failed and leaves the list and state layout
                // as they were.
                if (response == null) {
                    runOnMain {
                        smartRefreshLayout?.finishRefresh(false)
                    }
                    return@runOnIo
                }
                // Any non-null response ends the refresh as successful, even if ResponseChecker
                // then rejects it and nothing is shown.
                runOnMain {
                    smartRefreshLayout?.finishRefresh(true)
                }
                if (ResponseChecker.isSuccess(response)) {
                    runOnMain {
                        // Clearing and refilling keeps the shared instance. An empty result
                        // switches the state layout to its empty view.
                        favoriteImages.clear()
                        favoriteImages.addAll(response.data)
                        adapter?.setNewData(favoriteImages)
                        if (favoriteImages.isNotEmpty()) {
                            stateLayout?.showContent()
                        } else {
                            stateLayout?.showEmpty()
                        }
                    }
                }
            }
        }
    }

    private fun removeFavoriteList() {
        val selectedData = adapter?.getSelectedItems()
        if (selectedData == null || selectedData.isEmpty()) {
            return
        }

        // The server is sent only ids, but the local list is pruned by item equality with the
        // selected objects themselves.
        val favoriteIds = selectedData.map { item ->
            item.id
        }
        lifecycleScope.launch {
            runOnIo {
                val response = MagicBoxHttpUtils.removeFavoriteList(favoriteIds)
                // On a null or unsuccessful response, selection mode and the current selection
                // stay as they are, so the user can retry.
                if (response == null) {
                    return@runOnIo
                }
                if (ResponseChecker.isSuccess(response)) {
                    runOnMain {
                        favoriteImages.removeAll(selectedData)
                        // Selection mode ends before the data is reset, so the rebound items are
                        // drawn with selection turned off.
                        exitSelectMode()
                        adapter?.setNewData(favoriteImages)
                        if (favoriteImages.isEmpty()) {
                            stateLayout?.showEmpty()
                        }
                    }
                }
            }
        }
    }

    // Removes the favorites carried by the event from the shown list
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMagicBoxFavoriteOptEvent(event: MagicBoxFavoriteOptEvent) {
        // The cast is unchecked. Elements that are not PrintRecordFavoriteData would fail only
        // when removeAll compares them.
        val payload = event.data as Collection<PrintRecordFavoriteData>
        if (payload.isEmpty()) {
            // The event is recycled on both exit paths, and always after its data has been read.
            event.recycle()
            return
        }
        // Items are matched by PrintRecordFavoriteData equality. Entries that are not shown are
        // ignored.
        favoriteImages.removeAll(payload)
        adapter?.setNewData(favoriteImages)
        if (favoriteImages.isEmpty()) {
            stateLayout?.showEmpty()
        }
        event.recycle()
    }

    // Back leaves selection mode first
    override fun handleBack(enabled: Boolean) {
        // A back press while selecting only closes the selection. A second press reaches the base
        // handling.
        if (selectMode) {
            exitSelectMode()
            return
        }
        super.handleBack(enabled)
    }

    public companion object {
        /**
         * Stores the device under the "deviceData" key, the same key initData reads back.
         */
        public fun launch(deviceData: DeviceData) {
            val bundle = Bundle()
            bundle.putSerializable("deviceData", deviceData)
            IntentHelper.startActivityWithExtras(bundle, MagicBoxFavoriteImageLibraryActivity::class.java)
        }
    }
}
