/*
 * Shows one device's print records as a paged, pull-to-refresh list and routes taps to the
 * device's feature screens. `start` packs the device into a bundle, and `initData` reads it back
 * and sets the title. `initView` then wires the refresh layout and the RecyclerView; its refresh
 * and load-more callbacks call `getPrintList`. `getPrintList` fetches a page of 10 off the main
 * thread and merges it into `mPrintList`, the list the adapter was built on. Results from the
 * detail screen remove deleted rows, and an EventBus event updates the device fields in place.
 */
package com.bridarex.magicbox.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.hjq.bar.TitleBar
import com.lxj.statelayout.StateLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.app.bindView
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.PrintData
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.adapter.MagicBoxPrintListAdapter
import com.bridarex.magicbox.utils.IntentHelper
import coroutine.withIo
import coroutine.withMain
import ui.common.SpacingItemDecoration
import event.UpdateDevInfoEvent
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ui.drawable.TitleBarAction
import response.ResponseChecker
import ext.TitleBarStyler

class MagicBoxMainActivity : BaseMagicBoxActivity() {

    companion object {
        /**
         * The device may be null; it is stored under "deviceData", the same key `initData` reads.
         */
        fun start(data: DeviceData?) {
            val bundle = Bundle()
            bundle.putSerializable("deviceData", data)
            IntentHelper.startActivityWithExtras(bundle, MagicBoxMainActivity::class.java)
        }
    }

    private var mPrintListAdapter: MagicBoxPrintListAdapter? = null
    private var mDeviceData: DeviceData? = null
    private var mDeviceId: String? = null

    private val mTitleBar: TitleBar? by bindView(R.id.titleBar)
    private val mSmartRefreshLayout: SmartRefreshLayout? by bindView(R.id.smartRefreshLayout)
    private val mStateLayout: StateLayout? by bindView(R.id.stateLayout)
    val mPrintRecyclerView: RecyclerView? by bindView(R.id.printPhotoRV)

    /**
     * Holds every page loaded so far; it is handed to the adapter both at construction and after
     * each successful load.
     */
    private val mPrintList = mutableListOf<PrintData>()
    /**
     * One-based page index; it is set to 1 on refresh, raised before a load-more request and
     * lowered again if that request fails.
     */
    private var mPageNumber: Int = 1

    /**
     * Captures the row position at click time; on RESULT_OK it removes that adapter row and
     * removes the returned record from `mPrintList` by equality.
     */
    private class DeletePrintResultListener(
        private val activity: MagicBoxMainActivity,
        private val position: Int
    ) : BaseMagicBoxActivity.ActivityResultListener {
        override fun onResult(resultCode: Int, intent: Intent?) {
            if (resultCode == Activity.RESULT_OK) {
                val deleteData = intent?.getSerializableExtra("deletePrintData") as? PrintData
                activity.mPrintListAdapter?.remove(position)
                if (deleteData != null) {
                    activity.mPrintList.remove(deleteData)
                }
            }
        }
    }

    private class NoOpResultListener : BaseMagicBoxActivity.ActivityResultListener {
        override fun onResult(resultCode: Int, intent: Intent?) = Unit
    }

    /**
     * Load-more starts disabled and is only switched on by `getPrintList` once a full page
     * arrives.
     */
    private fun setupRefreshLayout() {
        mSmartRefreshLayout?.autoRefresh()
        mSmartRefreshLayout?.setEnableRefresh(true)
        mSmartRefreshLayout?.setEnableLoadMore(false)
        mSmartRefreshLayout?.setOnRefreshListener { getPrintList(mDeviceId, false) }
        mSmartRefreshLayout?.setOnLoadMoreListener { getPrintList(mDeviceId, true) }
    }

    /**
     * Refresh resets the page, and load-more advances it before the request, so the request below
     * always uses the updated `mPageNumber`.
     */
    fun getPrintList(deviceId: String?, isLoadMore: Boolean) {
        if (isLoadMore) {
            mPageNumber++
        } else {
            mPageNumber = 1
        }
        lifecycleScope.launch {
            withIo {
                // A null response is treated like an unsuccessful one.
                val response = MagicBoxHttpUtils.printListByUser(deviceId, userQuery = null, pageNum = mPageNumber, pageSize = 10)
                // The refresh or load-more indicator is finished first, with success taken from
                // the same response check used below.
                withMain {
                    mSmartRefreshLayout?.let {
                        if (isLoadMore) it.finishLoadMore(ResponseChecker.isSuccess(response))
                        else it.finishRefresh(ResponseChecker.isSuccess(response))
                    }
                }
                // A failed load-more rolls the page back, so the next attempt asks for the same
                // page again: page 2 fails, the counter returns to 1, and the next load-more
                // requests 2 once more.
                if (isLoadMore && !ResponseChecker.isSuccess(response)) mPageNumber--
                // mPrintList is mutated on the main thread, before it is handed to the adapter.
                if (ResponseChecker.isSuccess(response)) {
                    response?.data?.let { pageData ->
                        withMain {
                            // A full page suggests more may follow: with pageSize 10, a page of 10
                            // keeps load-more on, while a page of 7 turns it off.
                            mSmartRefreshLayout?.setEnableLoadMore(pageData.list.size == pageData.pageSize)
                            if (!isLoadMore) mPrintList.clear()
                            if (pageData.list.isNotEmpty()) {
                                // Drop the first item of the new page when it repeats the list's last item
                                val newList = pageData.list.toMutableList()
                                // Only the page's first item is checked, against the tail of the
                                // accumulated list. After a refresh the list was just cleared, so
                                // nothing is dropped.
                                if (newList[0] == mPrintList.lastOrNull()) {
                                    // Example: the list ends with A and the new page is [A, B], so
                                    // only B is appended.
                                    newList.removeFirst()
                                }
                                mPrintList.addAll(newList)
                            }
                            // The list is pushed to the adapter even when it is empty.
                            mPrintListAdapter?.setNewData(mPrintList)
                            // The content or empty state is only chosen on refresh; a load-more
                            // never switches the state layout.
                            if (!isLoadMore) {
                                if (mPrintList.isNotEmpty()) mStateLayout?.showContent() else mStateLayout?.showEmpty()
                            }
                        }
                    }
                }
            }
        }
    }

    fun setupRecyclerView() {
        mPrintListAdapter = MagicBoxPrintListAdapter(mPrintList, false)
        // Opens the detail screen for the record at the tapped position and passes a listener that
        // remembers that position for the delete result.
        mPrintListAdapter!!.setOnItemClickListener { _, _, position ->
            MagicBoxPrintDetailActivity.start(mDeviceData, mPrintList[position], this@MagicBoxMainActivity, DeletePrintResultListener(this@MagicBoxMainActivity, position))
        }
        mPrintRecyclerView?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mPrintRecyclerView?.addItemDecoration(SpacingItemDecoration(0, SizeUtils.dp2px(12f)))
        mPrintRecyclerView?.adapter = mPrintListAdapter
    }

    /**
     * Reached from a tap on the title bar.
     */
    private fun scrollToTop() {
        mPrintRecyclerView?.smoothScrollToPosition(0)
    }

    override fun getLayoutResId(): Int = R.layout.magic_box_main_activity

    override fun initData() {
        // Reads the key written by `start`; any other type or a missing bundle leaves the device
        // null.
        mDeviceData = getBundle()?.getSerializable("deviceData") as? DeviceData
        mDeviceId = mDeviceData?.deviceId
        // Falls back to the default name string when there is no device or no name.
        mTitleBar?.setTitle(mDeviceData?.deviceName ?: getString(R.string.dev_default_name_magic_box))
    }

    override fun initView() {
        setImmersionTitleBar(mTitleBar)
        mTitleBar?.let { TitleBarStyler.apply(it) }
        mTitleBar?.setOnTitleBarListener(object : TitleBarAction{
            override fun onTitleClick(titleBar: TitleBar) {
                super.onTitleClick(titleBar)
                scrollToTop()
            }
        })
        // This entry is hidden, so its `onClick` branch cannot fire while it stays gone, even
        // though it is registered below.
        findViewById<android.view.View>(R.id.printHistoryAllTv)?.visibility = android.view.View.GONE
        setupRefreshLayout()
        setupRecyclerView()
        setClickListeners(R.id.imageLibraryTv, R.id.settingsIv,
            R.id.printerVoiceToImageCl, R.id.printerImagePrintCl,
            R.id.printerEnlightenmentCl, R.id.printerMemoCl,
            R.id.printHistoryAllTv)
    }

    /**
     * Returns the inverse of the base class's answer.
     */
    override fun isImmersionDisabled(): Boolean = !super.isImmersionDisabled()

    override fun onClick(view: android.view.View) {
        when (view.id) {
            // Only the image library checks for a device; every other entry passes `mDeviceData`
            // even when it is null.
            R.id.imageLibraryTv -> mDeviceData?.let { MagicBoxFavoriteImageLibraryActivity.launch(it) }
            R.id.settingsIv -> MagicBoxSettingsActivity.start(mDeviceData)
            R.id.printerVoiceToImageCl -> MagicBoxVoiceToImageActivity.start(mDeviceData)
            // The photo-select screen's result is ignored through the no-op listener.
            R.id.printerImagePrintCl -> MagicBoxPrintSelectPhotoActivity.start(mDeviceData, this, NoOpResultListener())
            R.id.printerEnlightenmentCl -> MagicBoxEnlightenmentActivity.start(mDeviceData)
            R.id.printerMemoCl -> MagicBoxMemoActivity.start(mDeviceData)
            R.id.printHistoryAllTv -> MagicBoxPrintHistoryActivity.launch(mDeviceData)
        }
    }

    /**
     * Runs on the main thread and updates the shared device object in place, so later screens
     * started from this activity receive the new name and styles; the event is then consumed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMagicBoxUpdateDevInfoEvent(event: UpdateDevInfoEvent) {
        mDeviceData?.deviceName = event.device().deviceName
        mDeviceData?.styleId = event.device().styleId
        mDeviceData?.textStyleId = event.device().textStyleId
        title = event.device().deviceName
        event.consume()
    }
}
