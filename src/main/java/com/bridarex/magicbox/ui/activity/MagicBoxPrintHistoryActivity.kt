/*
 * Shows a paged, searchable list of print records for a device received through the launch bundle.
 * Pull-to-refresh and load-more both go through loadPrintList, which requests pages of 10 on the
 * IO dispatcher and applies the results on the main thread. The shared pageIndex is advanced or
 * reset before each request and stepped back when a load-more fails. The search box keeps
 * searchKeyword current, and the keyboard search action starts a refresh with it. Tapping a row
 * opens a detail screen whose OK result removes that row, and an EventBus event renames the
 * device.
 */
package com.bridarex.magicbox.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SizeUtils
import com.hjq.bar.TitleBar
import com.lxj.statelayout.StateLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.app.lazyView
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.PrintData
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.adapter.MagicBoxPrintListAdapter
import com.bridarex.magicbox.utils.IntentHelper
import coroutine.withIO
import coroutine.withMain
import event.UpdateDevInfoEvent
import ext.applyStatusBarPadding
import response.ResponseChecker
import ext.TitleBarStyler
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.hjq.bar.OnTitleBarListener
import ui.common.SpacingItemDecoration

class MagicBoxPrintHistoryActivity : BaseMagicBoxActivity() {

    /**
     * Each view is looked up lazily through lazyView and typed nullable, so every use below goes
     * through a safe call.
     */
    private val titleBarView: Lazy<TitleBar?> = lazyView<TitleBar>(R.id.titleBar)
    private val searchEdtView: Lazy<EditText?> = lazyView(R.id.searchEdt)
    private val smartRefreshLayoutView: Lazy<SmartRefreshLayout?> = lazyView(R.id.smartRefreshLayout)
    private val stateLayoutView: Lazy<StateLayout?> = lazyView<StateLayout>(R.id.stateLayout)
    private val printPhotoRVView: Lazy<RecyclerView?> = lazyView<RecyclerView>(R.id.printPhotoRV)
    private val printPhotoIconView: Lazy<View?> = lazyView<View>(R.id.printPhotoIv)
    private var printAdapter: MagicBoxPrintListAdapter? = null
    private var deviceData: DeviceData? = null
    /**
     * This one list instance is given to the adapter at construction and again through setNewData,
     * and loads change it in place; item clicks index into it by adapter position.
     */
    private var printDataList: MutableList<PrintData> = ArrayList<PrintData>()

    /**
     * Holds null while the search box is empty; the refresh and load-more listeners read it when
     * they fire, not when they are registered.
     */
    private var searchKeyword: String? = null

    /**
     * One-based page number: a refresh resets it to 1, a load-more raises it before the request,
     * and a failed load-more lowers it again.
     */
    private var pageIndex = 1

    private val titleBar: TitleBar?
        get() = titleBarView.value

    val searchEdt: EditText?
        get() = searchEdtView.value

    private val smartRefreshLayout: SmartRefreshLayout?
        get() = smartRefreshLayoutView.value

    private val stateLayout: StateLayout?
        get() = stateLayoutView.value

    private val printPhotoRecyclerView: RecyclerView?
        get() = printPhotoRVView.value

    companion object Navigator {

        fun launch(data: DeviceData?) {
            // Stored under "deviceData", the same key readArguments reads back.
            val bundle = Bundle().apply { putSerializable("deviceData", data) }
            IntentHelper.startActivityWithExtras(bundle, MagicBoxPrintHistoryActivity::class.java)
        }
    }

    override fun getLayoutId(): Int = R.layout.magic_box_print_history_activity

    override fun readArguments() {
        // The safe cast yields null when the extra is missing or of another type, and null is then
        // passed on to the photo and detail screens.
        deviceData = getExtrasBundle()?.getSerializable("deviceData") as? DeviceData
    }

    override fun initViews() {
        getRootView()?.applyStatusBarPadding()

        titleBar?.let { TitleBarStyler.style(it) }
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {

            override fun onLeftClick(bar: TitleBar) {
                super.onLeftClick(bar)
                goBack()
            }
        })

        setupSearchInput()

        initRefreshLayout()
        initRecyclerView()

        setClickListener(R.id.printPhotoIv)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.printPhotoIv) {
            val activity = this
            // The result from the photo-selection screen is not used here.
            MagicBoxPrintSelectPhotoActivity.start(deviceData, activity, object : BaseMagicBoxActivity.ActivityResultListener {
                override fun onResult(resultCode: Int, data: Intent?) {
                }
            })
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMagicBoxUpdateDevInfoEvent(event: UpdateDevInfoEvent) {
        // Updates both the held device copy and the window title, so a later screen launched with
        // deviceData sees the new name.
        deviceData?.deviceName = event.device.deviceName
        title = event.device.deviceName
        event.markHandled()
    }

    override fun isAnimationDisabled(): Boolean {
        // Returns the opposite of the base class's answer.
        return !super.isAnimationDisabled()
    }

    fun setupSearchInput() {
        searchEdt?.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchEdt?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // An empty box maps to null, so the next refresh queries without a keyword.
                searchKeyword = if (!s.isNullOrEmpty()) s.toString() else null
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // Accepts either the IME search action or a hardware Enter key-down; returning true
        // consumes the event, false lets other handling run.
        searchEdt?.setOnEditorActionListener { _, actionId, event ->
            val isSearchAction = actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event?.keyCode == KeyEvent.KEYCODE_ENTER && event?.action == KeyEvent.ACTION_DOWN)
            if (isSearchAction) {
                KeyboardUtils.hideSoftInput(searchEdt!!)
                searchKeyword = searchEdt?.text?.toString()
                // The refresh goes through the refresh listener, so it reaches loadPrintList with
                // isLoadMore false and pageIndex reset to 1.
                smartRefreshLayout?.autoRefresh()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    private fun initRefreshLayout() {
        // The first load of the screen comes from this refresh, through the listener registered
        // below.
        smartRefreshLayout?.autoRefresh()
        smartRefreshLayout?.setEnableRefresh(true)
        // Load-more stays off until a full page arrives; loadPrintList turns it on or off after
        // each successful response.
        smartRefreshLayout?.setEnableLoadMore(false)

        val activity = this
        smartRefreshLayout?.setOnRefreshListener { loadPrintList(activity.searchKeyword, false) }
        smartRefreshLayout?.setOnLoadMoreListener { loadPrintList(activity.searchKeyword, true) }
    }

    private fun initRecyclerView() {
        val activity = this
        printAdapter = MagicBoxPrintListAdapter(printDataList, false)
        // The clicked position is used both to read the record and, later, to remove that row when
        // the detail screen reports a deletion.
        printAdapter?.setOnItemClickListener { _, _, pos ->
            MagicBoxPrintDetailActivity.launch(deviceData, printDataList[pos], activity, object : BaseMagicBoxActivity.ActivityResultListener {
                override fun onResult(resultCode: Int, data: Intent?) {
                    // On RESULT_OK the row at the clicked position is removed from the adapter,
                    // and the deleted record sent back in the extra is also removed from
                    // printDataList by equality.
                    if (resultCode == RESULT_OK) {
                        val printData = data?.getSerializableExtra("deletePrintData") as? PrintData
                        printAdapter?.remove(pos)
                        if (printData != null) {
                            printDataList.remove(printData)
                        }
                    }
                }
            })
        }

        printPhotoRecyclerView?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Adds a 12 dp gap through SpacingItemDecoration, converted to pixels for the current
        // display density.
        printPhotoRecyclerView?.addItemDecoration(SpacingItemDecoration(0, SizeUtils.dp2px(12F)))
        printPhotoRecyclerView?.adapter = printAdapter
    }

    private fun loadPrintList(
        userQuery: String?,
        isLoadMore: Boolean
    ) {
        val activity = this
        // For example, after a refresh pageIndex is 1; the first load-more requests page 2, and if
        // it fails pageIndex returns to 1 so the next attempt asks for page 2 again.
        if (isLoadMore) {
            pageIndex++
        } else {
            pageIndex = 1
        }
        lifecycleScope.launch {
            withIO {
                // A null response ends the indicator and leaves the block here, before the UI calls
                // below run.
                val pageData = MagicBoxHttpUtils.printListByUser(
                    userQuery = userQuery,
                    pageNum = pageIndex,
                    pageSize = 10
                )
                if (pageData == null) {
                    withMain {
                        if (isLoadMore) {
                            // Undoes the increment made before the request, so a retry fetches the
                            // same page.
                            pageIndex--
                            smartRefreshLayout?.finishLoadMore(false)
                        } else {
                            smartRefreshLayout?.finishRefresh(false)
                        }
                    }
                    return@withIO
                }
                withMain {
                    if (isLoadMore) {
                        // The indicator's success flag is whatever ResponseChecker.check reports
                        // for this response.
                        smartRefreshLayout?.finishLoadMore(ResponseChecker.check(pageData))
                    } else {
                        smartRefreshLayout?.finishRefresh(ResponseChecker.check(pageData))
                    }
                }
                if (isLoadMore && !ResponseChecker.check(pageData)) pageIndex--

                if (ResponseChecker.check(pageData)) {
                    val printDataList = pageData.data
                    if (printDataList != null) {
                        withMain {
                            // A full page keeps load-more on: with pageSize 10, a page of 10 items
                            // allows another load, while 7 items is treated as the last page and
                            // switches it off.
                            smartRefreshLayout?.setEnableLoadMore(printDataList.list.size == printDataList.pageSize)
                            if (!isLoadMore) {
                                // A refresh replaces the list; a load-more appends to it.
                                activity.printDataList.clear()
                            }
                            if (printDataList.list.isNotEmpty()) {
                                // When the new page starts with the record already shown last (by
                                // equals), that record is skipped so it is not listed twice; for
                                // example, a list ending in A plus a page [A, B, C] gains only B
                                // and C.
                                if (printDataList.list[0] == activity.printDataList.lastOrNull()) {
                                    activity.printDataList.addAll(printDataList.list.drop(1))
                                } else {
                                    activity.printDataList.addAll(printDataList.list)
                                }
                            }
                            // The adapter is handed the list only when it holds items; otherwise it
                            // is only told that the data changed.
                            if (activity.printDataList.isNotEmpty()) {
                                printAdapter?.setNewData(activity.printDataList)
                            } else {
                                printAdapter?.notifyDataSetChanged()
                            }
                            // The content or empty state changes only on a refresh, so an empty
                            // load-more page leaves the state layout as it was.
                            if (!isLoadMore) {
                                if (activity.printDataList.isNotEmpty()) {
                                    stateLayout?.showContent()
                                } else {
                                    stateLayout?.showEmpty()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
