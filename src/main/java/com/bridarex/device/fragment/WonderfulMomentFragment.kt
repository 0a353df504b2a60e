/*
 * Shows a device's media entries as a grid grouped under date headers, loads them page by page
 * from the server, and lets the host switch to an edit mode for selecting, deleting or collecting
 * items for download. newInstance packs the arguments, onCreate reads them back, and initData
 * calls reloadData, which fetches page 1 with seven entries per page. Each successful page is
 * appended to dataList, which is regrouped into sectionList and handed to the adapter. Selection
 * lives in selectedMap, keyed by section index and then child position. Header clicks, item
 * checks, selectAll and setEditMode write it, push it to the adapter and report the count through
 * selectionListener. collectSelected and deleteSelectedItems read those same indexes against
 * dataList, so dataList and sectionList must keep one section per day in the same order.
 */
package com.bridarex.device.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewStub
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.blankj.utilcode.util.FileUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.DayClipsDetailsBean
import com.bridarex.baselib.bean.DaysMomentDownloadBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.widget.pinnedHeaderRecycleView.PinnedHeaderRecyclerView
import com.bridarex.device.R
import com.bridarex.device.activity.BabyAllPhotoViewActivity
import com.bridarex.device.activity.MyLikeVideoPlayActivity
import com.bridarex.device.activity.WonderfulMomentActivity
import com.bridarex.device.adapter.WonderfulMomentRecyclerAdapter
import com.bridarex.device.bean.BabyMarvellousBean
import com.bridarex.device.bean.BabyMarvellousBean.DataBeanX.DataBean.InfoBean
import app.config.AppConstants
import app.config.ServerConfig
import decoration.StickyHeaderDecoration
import display.DisplayModeHelper
import com.alibaba.android.arouter.launcher.ARouter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import group.GroupEntity
import okhttp3.Call
import java.io.File
import java.io.IOException

class WonderfulMomentFragment : BaseDialogFragment(),
    WonderfulMomentRecyclerAdapter.OnItemCheckListener,
    OnLoadMoreListener {
    /**
     * Inflated once and reused by later getContentView calls; views looked up from it are re-bound
     * on every call.
     */
    private var rootView: View? = null
    private var emptyView: View? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: PinnedHeaderRecyclerView? = null
    private var adapter: WonderfulMomentRecyclerAdapter? = null

    /**
     * These fields are filled from the arguments bundle in onCreate and then passed along to
     * requests and detail screens.
     */
    private var deviceId: String? = null
    private var userId: String? = null
    private var flag: String? = null

    private var deviceType = 0
    private var permissionStatus = 0
    private var collectStatus = 0
    /**
     * May be null or empty after onCreate; either way loadMarvellousInfo treats it as "no type"
     * and uses the v2 endpoint.
     */
    private var type: String? = ""
    /**
     * Last page requested. onLoadMore raises it before the request, and onError lowers it again
     * when it is above 1.
     */
    private var page = 1
    /**
     * Time of the last accepted tap in openDetail, used to drop taps that come within one second.
     */
    private var lastClickTime: Long = 0
    /**
     * Decides whether onItemCheck changes the selection or opens the detail screen, and whether
     * header clicks do anything at all.
     */
    private var editMode = false

    /**
     * Holds every entry loaded so far, one per day. Its indexes are the section indexes used by
     * selectedMap, selectAll and collectSelected.
     */
    private val dataList = ArrayList<BabyMarvellousBean.DataBeanX.DataBean>()
    /**
     * One group per dataList entry, rebuilt from scratch whenever dataList changes.
     */
    private val sectionList = ArrayList<GroupEntity<String, InfoBean>>()
    /**
     * Maps a section index to a sparse map of child position to selected flag; an absent section
     * or position counts as not selected.
     */
    private val selectedMap = SparseArray<SparseBooleanArray>()

    /**
     * Cached from the adapter by updateSelectedCount, then lowered by deleteSelectedItems once for
     * each item it removes.
     */
    private var selectedCount = 0

    private var selectionListener: OnSelectionChangedListener? = null

    /**
     * Gives items of view type 0 the full row and every other item one cell. With 4 spans, a
     * type-0 item takes all 4 cells, and the rest fill rows four at a time.
     */
    private inner class SpanSizeLookup(private val fragment: WonderfulMomentFragment,
                                       private val spanCount: Int) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return try {
                val adapterRef = fragment.adapter
                if (adapterRef != null && adapterRef.getItemViewType(position) == 0) {
                    spanCount
                } else {
                    1
                }
            } catch (e: Exception) {
                "SpanSize error: ${e.message}"
                // If the adapter lookup throws, the item falls back to a single cell and the
                // layout goes on.
                1
            }
        }
    }

    /**
     * Built on first use in getContentView, so the span count is fixed then; it needs an attached
     * activity.
     */
    private val spanLayoutManager: GridLayoutManager by lazy {
        createGridLayoutManager()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are absent unless the fragment came from newInstance, and then every field
        // keeps its default. The keys here must match the ones newInstance writes.
        val args = arguments
        if (args != null) {
            deviceId = args.getString("deviceId")
            userId = args.getString("userId")
            flag = args.getString("flag")
            deviceType = args.getInt("deviceType")
            permissionStatus = args.getInt("permissionStatus")
            collectStatus = args.getInt("collectStatus")
            type = args.getString("type")
        }
    }

    override fun initData() {
        super.initData()
        reloadData()
    }

    override fun getContentView(): View? {
        if (rootView == null) {
            rootView = View.inflate(requireActivity(), R.layout.fragment_wonderful_moment, null)
        }
        refreshLayout = rootView?.findViewById(R.id.refreshLayout)
        recyclerView = rootView?.findViewById(R.id.recyclerView)
        // A new adapter is created on each call, with this fragment as its check listener, so item
        // taps reach onItemCheck.
        adapter = WonderfulMomentRecyclerAdapter(requireActivity()).apply {
            setOnItemCheckListener(this@WonderfulMomentFragment)
        }
        recyclerView?.apply {
            layoutManager = spanLayoutManager
            itemAnimator = DefaultItemAnimator()
            (itemAnimator as? SimpleItemAnimator)?.setSupportsChangeAnimations(false)
            addItemDecoration(StickyHeaderDecoration())
            // Keeps up to 10 spare views of type 0, the full-row items, in the pool.
            recycledViewPool.setMaxRecycledViews(0, 10)
            adapter = this@WonderfulMomentFragment.adapter
        }
        setupPinnedHeaderClick()
        setupRefreshLayout()
        return rootView
    }

    private fun createGridLayoutManager(): GridLayoutManager {
        // Elderly display mode uses 2 columns and every other mode uses 4.
        val spanCount = if (DisplayModeHelper.isElderlyMode()) 2 else 4
        return GridLayoutManager(requireActivity(), spanCount).apply {
            orientation = GridLayoutManager.VERTICAL
            setSpanSizeLookup(SpanSizeLookup(this@WonderfulMomentFragment, spanCount))
        }
    }

    private fun setupPinnedHeaderClick() {
        // The value passed in is treated as a flat adapter position. Each section covers one
        // header row plus its children: with 3 and 2 children, section 0 spans 0..3 and section 1
        // spans 4..6, so position 5 resolves to i = 1.
        recyclerView?.setOnPinnedHeaderClickListener(object : PinnedHeaderRecyclerView.PinnedHeaderClickListener {
            override fun onHeaderClick(section: Int) {
                if (!editMode) {
                    return
                }
                var position = 0
                for (i in sectionList.indices) {
                    val itemCount = sectionList[i].children.size
                    val sectionStart = position
                    val nextSectionStart = sectionStart + itemCount + 1
                    if (sectionStart <= section && section < nextSectionStart) {
                        // The choice rests on the adapter's whole selection. If everything is
                        // selected, the matched section's children are cleared; otherwise they are
                        // all set to selected.
                        val shouldDeselectAll = adapter?.isAllSelected() == true
                        var flags = selectedMap.get(i)
                        if (flags == null) {
                            flags = SparseBooleanArray()
                            selectedMap.append(i, flags)
                        }
                        for (ii in 0 until itemCount) {
                            flags.put(ii, !shouldDeselectAll)
                        }
                        break
                    }
                    position = nextSectionStart
                }
                // This runs even when no section range matched, which just re-pushes the unchanged
                // map.
                adapter?.setSelectionStates(selectedMap)
                updateSelectedCount()
            }

            override fun onHeaderSecondaryClick(section: Int) = Unit
        })
    }

    private fun setupRefreshLayout() {
        refreshLayout?.let {
            it.setEnableLoadMore(true)
            // Pull-to-refresh stays off; only load-more paging is wired, and a full reload goes
            // through reloadData.
            it.setEnableRefresh(false)
            it.setOnLoadMoreListener(this)
        }
    }

    fun reloadData() {
        // Only dataList and page are reset here. sectionList and the adapter keep their old
        // content until the first page comes back.
        dataList.clear()
        page = 1
        showDefaultDialog()
        loadMarvellousInfo(deviceId, "1", "7", userId)
    }

    private fun loadMarvellousInfo(deviceId: String?, page: String, pagePer: String, userId: String?) {
        // A null or empty type goes to the v2 endpoint with device and user params; any other type
        // goes to v4, which also sends the type.
        val url = if (TextUtils.isEmpty(type)) {
            ServerConfig.getBodyFromServer(
                "event/marvellous/v2/getMarvellousInfo",
                RequestParamBuilder.buildPagedDeviceUserParams(deviceId, page, pagePer, userId),
                0
            )
        } else {
            ServerConfig.getBodyFromServer(
                "event/marvellous/v4/getMarvellousInfo",
                RequestParamBuilder.buildPagedDataTypeParams(deviceId, page, pagePer, userId, type),
                0
            )
        }
        OkHttp3Utils.getInstance().getAsync(url, object : JsonCallback<BabyMarvellousBean?>() {
            override fun onError(call: Call, e: IOException) {
                // Marks the load-more as failed and closes the loading dialog.
                refreshLayout?.finishLoadMore(false)
                cancelDialog()
                // Winds back the increment from onLoadMore, so the next scroll asks for the same
                // page again; page 1 is never lowered.
                if (this@WonderfulMomentFragment.page > 1) this@WonderfulMomentFragment.page--
            }

            override fun onSuccess(result: BabyMarvellousBean?) {
                // The load-more state and the dialog are closed before the isAdded check, so they
                // are released even for a detached fragment, where requireActivity below would
                // throw.
                refreshLayout?.finishLoadMore(true)
                cancelDialog()
                if (!this@WonderfulMomentFragment.isAdded) return
                if (result == null) {
                    ToastUtil.showCenter(requireActivity(), resources.getString(R.string.no_net))
                    return
                }
                // This status code goes straight to Router.jumpToLogin and skips all list handling.
                // Any is_success value other than 1 is then ignored with no message.
                if (500713 == result.is_success) {
                    Router.jumpToLogin(requireActivity(), true, true)
                    return
                }
                if (result.is_success == 1) {
                    // The page is appended to everything loaded before it.
                    val data = result.data?.data
                    if (!data.isNullOrEmpty()) {
                        dataList.addAll(data)
                        if (WonderfulMomentActivity.onlyShowUndownloaded) {
                            // The filter runs over all of dataList, not just the new page.
                            removeDeletedItems()
                            // Everything on this page is already downloaded, so fetch the next page
                            if (dataList.isEmpty()) {
                                // Loads the following page straight away, and repeats while the
                                // filtered list stays empty.
                                this@WonderfulMomentFragment.page++
                                showDefaultDialog()
                                loadMarvellousInfo(deviceId, this@WonderfulMomentFragment.page.toString(), pagePer, userId)
                                return
                            }
                        }
                        // The whole accumulated list is regrouped each time, so the adapter always
                        // gets every page.
                        sectionList.clear()
                        sectionList.addAll(buildSections(dataList))
                        val rv = recyclerView
                        // RecyclerView throws if its adapter content changes during a layout pass,
                        // so that case is skipped here.
                        if (rv != null && !rv.isComputingLayout()) {
                            adapter?.setData(sectionList)
                        }
                        if (sectionList.isEmpty()) {
                            showEmptyView()
                        } else {
                            showContent()
                            adapter?.setData(sectionList)
                        }
                    } else {
                        // An empty page with nothing loaded shows the empty view. An empty page
                        // after earlier pages shows a "no more" toast: the video text when type is
                        // "1", the picture text otherwise.
                        if (dataList.isEmpty()) {
                            showEmptyView()
                        } else {
                            val tipsResId = if (type == "1") {
                                R.string.baby_no_more_wonderful_video
                            } else {
                                R.string.baby_no_more_wonderful_picture
                            }
                            ToastUtil.showCenter(requireActivity(), resources.getString(tipsResId))
                        }
                    }
                }
            }
        })
    }

    private fun buildSections(list: List<BabyMarvellousBean.DataBeanX.DataBean>): List<GroupEntity<String, InfoBean>> {
        // One expanded group per day entry, with the date as header and that day's info list as
        // children, in dataList order.
        return buildList(list.size) {
            list.forEach { item ->
                add(GroupEntity<String, InfoBean>().apply {
                    setChildren(item.info)
                    setHeader(item.date)
                    setExpanded(true)
                })
            }
        }
    }

    private fun showContent() {
        refreshLayout?.visibility = View.VISIBLE
        emptyView?.visibility = View.GONE
    }

    private fun showEmptyView() {
        refreshLayout?.visibility = View.GONE
        // The stub can be inflated only once, so the view is kept and later calls just make it
        // visible. showContent hides it only if it was inflated.
        if (emptyView == null) {
            val viewStub = rootView?.findViewById<ViewStub>(R.id.emptyLayout)
            emptyView = viewStub?.inflate()
        }
        emptyView?.visibility = View.VISIBLE
    }


    private fun openDetail(section: Int, position: Int, bean: InfoBean) {
        val now = System.currentTimeMillis()
        // Taps at 5000 ms and 5800 ms: the second is dropped (800 ≤ 1000). A tap at 6100 ms is
        // accepted (1100 ms after the last accepted one).
        if (now - lastClickTime <= 1000) {
            return
        }
        lastClickTime = now
        if (dataList.isNotEmpty()) {
            // Copies the tapped day's items, with that day's date and this device id, into the
            // application-wide day clips list for the detail screen. An unknown section index
            // gives an empty list.
            val detailList = buildList {
                val info = dataList.getOrNull(section)?.info
                if (info != null) {
                    info.forEach { item ->
                        add(DayClipsDetailsBean().apply {
                            thumbnail = item.thumbnail
                            img = item.img
                            babyId = item.babyId
                            status = item.status
                            secretName = item.secretName
                            createTime = item.createTime
                            date = dataList[section].date
                            deviceId = this@WonderfulMomentFragment.deviceId
                        })
                    }
                }
            }
            BaseApplication.getInstance().setDayClipsList(ArrayList(detailList))
        }

        val args = Bundle().apply {
            putString("selectUrl", bean.img)
            putString("thumbnail", bean.thumbnail)
            putString("secretName", bean.secretName)
            putString("selectIds", bean.babyId)
            putInt("selectPos", position)
            putInt("permissionStatus", permissionStatus)
            putInt("collect", collectStatus)
            putString("deviceId", deviceId)
            putBoolean("isLibrary", true)
        }
        // Items without a video open a picture viewer; everything else opens the video player.
        if (TextUtils.isEmpty(bean.video)) {
            args.putString("flag", flag)
            // "baby" and "babyPro" go to routed picture screens; any other flag falls back to
            // BabyAllPhotoViewActivity. Every branch starts for result with request code 9 from
            // the host activity, so the result reaches the activity, not this fragment.
            val picTarget = when (flag) {
                "baby" -> "/baby/BabyEveryDayClipsPicActivity"
                "babyPro" -> "/baby_pro/BabyProEveryDayClipsPicActivity"
                else -> null
            }
            if (picTarget != null) {
                ARouter.getInstance()
                    .build(picTarget)
                    .withTransition(R.anim.push_left_in, R.anim.push_left_out)
                    .with(args)
                    .navigation(requireActivity(), 9)
            } else {
                requireActivity().startActivityForResult(Intent(requireActivity(), BabyAllPhotoViewActivity::class.java).putExtras(args), 9)
            }
        } else {
            args.putInt("deviceType", deviceType)
            // Replaces the caller's flag for the video player.
            args.putString("flag", "moment")
            args.putString("videoUrl", bean.video)
            args.putString("EventName", bean.thumbnail)
            args.putString("likeId", bean.likeId)
            args.putString("status", bean.status)
            args.putString("createTime", bean.createTime)
            requireActivity().startActivityForResult(Intent(requireActivity(), MyLikeVideoPlayActivity::class.java).putExtras(args), 9)
        }
    }

    override fun onItemCheck(
        itemView: View,
        section: Int,
        position: Int,
        isSelect: Boolean,
        data: Any,
        sectionData: Any?,
    ) {
        // Taps whose data is not an InfoBean are ignored.
        val bean = (data as? InfoBean) ?: return
        if (editMode) {
            var flags = selectedMap.get(section)
            if (flags == null) {
                flags = SparseBooleanArray()
                selectedMap.append(section, flags)
            }
            // A tap on the day text sets every child of that section to isSelect, counting them
            // from the section data. Any other tap sets only the tapped position.
            if (itemView.id == R.id.days_textView) {
                ScreenUtils.castList(sectionData, InfoBean::class.java).forEachIndexed { index, _ ->
                    flags.put(index, isSelect)
                }
            } else {
                flags.put(position, isSelect)
            }
            adapter?.setSelectionStates(selectedMap)
            updateSelectedCount()
        } else {
            // Outside edit mode the tap opens the detail screen, which applies its own one-second
            // debounce.
            openDetail(section, position, bean)
        }
    }

    private fun updateSelectedCount() {
        selectedCount = adapter?.getSelectedCount() ?: 0
        val text = getString(R.string.media_library_selected, selectedCount)
        // All-selected needs at least one item. With days of 3 and 4 items, 7 selected gives true
        // and 6 gives false, and an empty list gives false even with 0 selected.
        val isAllSelected = dataList.sumOf { it.info.size } > 0 && selectedCount == dataList.sumOf { it.info.size }
        selectionListener?.onSelectionChanged(selectedCount, text, isAllSelected)
    }

    /**
     * Selecting all replaces each section's flags with all positions set, using dataList indexes;
     * deselecting empties the map.
     */
    fun selectAll(selectAll: Boolean) {
        if (selectAll) {
            repeat(dataList.size) { section ->
                val size = dataList[section].info.size
                selectedMap.put(section, SparseBooleanArray().apply {
                    repeat(size) { item -> put(item, true) }
                })
            }
        } else {
            selectedMap.clear()
        }
        adapter?.setSelectionStates(selectedMap)
        updateSelectedCount()
    }

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        if (editMode) {
            // Entering edit mode re-applies whatever selection is left in the map and reports the
            // count.
            adapter?.setSelectionStates(selectedMap)
            updateSelectedCount()
        } else {
            // Leaving edit mode drops the selection. The adapter is cleared only when no layout
            // pass is running.
            selectedMap.clear()
            val rv = recyclerView
            if (rv != null && !rv.isComputingLayout()) {
                adapter?.clearSelection()
            }
        }
    }

    fun updateBabyStatus(babyId: String, newStatus: String) {
        if (dataList.isEmpty()) return
        var found = false
        // Stops at the first item with a matching babyId and updates only that one.
        for (dataBean in dataList) {
            for (infoBean in dataBean.info) {
                if (babyId == infoBean.babyId) {
                    infoBean.status = newStatus
                    found = true
                    break
                }
            }
            if (found) break
        }
        if (found) {
            // The rebuilt groups go to the adapter, but the sectionList field is left as it was.
            adapter?.setData(buildSections(dataList))
        }
    }

    // Drops items whose file already exists in the download directory
    fun removeDeletedItems() {
        val iterator = dataList.iterator()
        while (iterator.hasNext()) {
            val dataBean = iterator.next()
            val infoIterator = dataBean.info.iterator()
            while (infoIterator.hasNext()) {
                val infoBean = infoIterator.next()
                // Image items use the part after the last "/" (".../a/pic.jpg" gives "pic.jpg").
                // Video items use the part after the last "_" ("x_y_clip.mp4" gives "clip.mp4").
                val fileName = if (TextUtils.isEmpty(infoBean.video)) {
                    infoBean.img.substringAfterLast("/")
                } else {
                    infoBean.video.substringAfterLast("_")
                }
                val file = File(AppConstants.downloadDir, fileName)
                if (FileUtils.isFileExists(file)) {
                    infoIterator.remove()
                }
            }
            // Days left with no items are removed, so section indexes keep matching the groups
            // built from dataList.
            if (dataBean.info.isEmpty()) {
                iterator.remove()
            }
        }
    }

    fun deleteSelectedItems(selectIds: List<String>, l: OnAllDeletedListener?) {
        // An empty id list returns before any state changes.
        if (selectIds.isEmpty()) {
            return
        }
        val hashSet = HashSet(selectIds)
        // Removes the selected items from dataList in place and collects their secretThumbnail
        // paths for deletion on disk; days left empty are dropped as well.
        val ids = buildList<String> {
            val iterator = dataList.iterator()
            while (iterator.hasNext()) {
                val dataBean = iterator.next()
                val infoIterator = dataBean.info.iterator()
                while (infoIterator.hasNext()) {
                    val infoBean = infoIterator.next()
                    if (hashSet.contains(infoBean.babyId)) {
                        infoBean.secretThumbnail?.let { add(it) }
                        infoIterator.remove()
                        selectedCount--
                    }
                }
                if (dataBean.info.isEmpty()) {
                    iterator.remove()
                }
            }
        }
        // The activity is read before the coroutine starts, so the background work never calls
        // requireActivity.
        val hostActivity = requireActivity()
        // Files are deleted on the IO dispatcher inside lifecycleScope. Each path that exists is
        // deleted and then passed to a media scan.
        lifecycleScope.launch(Dispatchers.IO) {
            ids.forEach { path ->
                if (FileUtils.isFileExists(path)) {
                    FileUtils.delete(path)
                    ScreenUtils.scanMediaFile(hostActivity, path)
                }
            }
        }
        // The selection is cleared after removal because its positions no longer match the
        // shortened lists.
        selectedMap.clear()
        adapter?.setSelectionStates(selectedMap)
        if (dataList.isNotEmpty()) {
            sectionList.clear()
            sectionList.addAll(buildSections(dataList))
            adapter?.setData(sectionList)
        } else {
            showEmptyView()
        }
        // Each removed item lowered selectedCount. If it was 3 and 3 items were removed, it
        // reaches 0 and onAllDeleted fires; if only 2 matched, it stays at 1 and nothing fires.
        if (l != null && selectedCount <= 0) {
            selectedCount = 0
            refreshLayout?.finishLoadMore()
            l.onAllDeleted()
        }
    }

    fun setSelectionListener(selectionListener: OnSelectionChangedListener?) {
        this.selectionListener = selectionListener
    }

    fun interface OnSelectionChangedListener {
        fun onSelectionChanged(selectedCount: Int, statusText: String, isAllSelected: Boolean)
    }

    interface OnSelectFileListener {
        fun onIdsSelected(ids: List<String>)
        fun onDownloadItems(items: List<DaysMomentDownloadBean>)
    }

    interface OnAllDeletedListener {
        fun onAllDeleted()
    }

    fun collectSelected(isDelete: Boolean, l: OnSelectFileListener) {
        val deleteIds = ArrayList<String>()
        val downloadItems = ArrayList<DaysMomentDownloadBean>()
        // Walks only the sections present in the map. Sections no longer in dataList, and
        // positions not flagged true, are skipped.
        for (sectionPos in 0 until selectedMap.size()) {
            val section = selectedMap.keyAt(sectionPos)
            val flags = selectedMap.valueAt(sectionPos)
            val sectionBean = dataList.getOrNull(section) ?: continue
            val info = sectionBean.info ?: continue
            for (position in info.indices) {
                if (flags?.get(position) != true) {
                    continue
                }
                val bean = info[position]
                deleteIds.add(bean.babyId)
                // Download entries are built only when not deleting. Exactly one of the two
                // callbacks fires on each call.
                if (!isDelete) {
                    downloadItems.add(DaysMomentDownloadBean().apply {
                        deviceId = bean.deviceId
                        img = bean.img
                        secretName = bean.secretName
                        video = bean.video
                    })
                }
            }
        }
        if (isDelete) {
            l.onIdsSelected(deleteIds)
        } else {
            l.onDownloadItems(downloadItems)
        }
    }

    // Loads the next page while there is data, otherwise just ends the load
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        if (dataList.isNotEmpty()) {
            // page is raised before the request; onError lowers it again if the request fails.
            page++
            showDefaultDialog()
            loadMarvellousInfo(deviceId, page.toString(), "7", userId)
        } else {
            refreshLayout.finishLoadMore()
        }
    }

    companion object {
        /**
         * udid is stored under the "deviceId" key that onCreate reads back.
         */
        fun newInstance(
            udid: String?,
            userId: String?,
            flag: String?,
            deviceType: Int,
            permissionStatus: Int,
            collectStatus: Int,
            type: String?,
        ): WonderfulMomentFragment {
            return WonderfulMomentFragment().apply {
                arguments = Bundle().apply {
                    putString("deviceId", udid)
                    putString("userId", userId)
                    putString("flag", flag)
                    putInt("deviceType", deviceType)
                    putInt("permissionStatus", permissionStatus)
                    putInt("collectStatus", collectStatus)
                    putString("type", type)
                }
            }
        }
    }
}
