/*
 * Shows a device's locally stored photos as a grid grouped by day under sticky headers, and lets
 * the user preview a day's photos or select photos to delete. Loading runs refreshData, which
 * waits on the scanning LiveData while a media scan is running, then queryPhotos. queryPhotos
 * scans the folder, reads one 300-row page from the media database on the IO dispatcher, filters
 * the rows and rebuilds photoList, flatPhotoList and groupedPhotoList. Selection lives in
 * checkedStates, keyed by group index and then child index. Item taps, selectAll, deleteSelected
 * and getSelectedPhotos all work through it. initRecyclerView has to run before data arrives,
 * because queryPhotos only hands data to an adapter that already exists.
 */
package com.bridarex.device.fragment

import com.bridarex.baselib.util.ScreenUtils

import android.os.Bundle
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewStub
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.blankj.utilcode.util.FileUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.bean.LocalPhotoBean
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.PhotoGroupUtil
import com.bridarex.baselib.widget.pinnedHeaderRecycleView.PinnedHeaderRecyclerView
import com.bridarex.device.R
import com.bridarex.device.activity.PreviewMediaPicActivity
import com.bridarex.device.adapter.PictureStickyRecyclerAdapter
import decoration.StickyHeaderDecoration
import display.DisplayModeHelper
import app.reminder.KeyValueSlot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listener.OnGridItemCheckInfoChangedListener
import listener.OnRefreshViewListener
import com.scwang.smart.refresh.layout.api.RefreshLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import group.GroupEntity

/**
 * 本地界面 - 图片列表
 */
class PhotoLocalFragment : BaseDialogFragment() {

    /**
     * Inflated once in getContentView and reused on later calls; the list views and the
     * empty-layout stub are looked up inside it.
     */
    private var rootView: View? = null
    /**
     * Stays null until the first empty result inflates the ViewStub; after that it is only shown
     * or hidden.
     */
    private var emptyView: View? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: PinnedHeaderRecyclerView? = null

    /**
     * Decides whether tapping a photo toggles its selection or opens the preview.
     */
    private var isEditMode = false
    private var gridItemCheckListener: OnGridItemCheckInfoChangedListener? = null
    private var refreshViewListener: OnRefreshViewListener? = null

    private val photoList = ArrayList<LocalPhotoBean>()             // 原始图片列表
    private val flatPhotoList = mutableListOf<LocalPhotoBean>()     // 展开的图片列表
    private val groupedPhotoList = mutableListOf<GroupEntity<String, LocalPhotoBean>>()
    /**
     * The outer key is the group's index in groupedPhotoList and the inner key is the photo's
     * index within that group; a missing entry reads as unchecked.
     */
    private val checkedStates = SparseArray<SparseBooleanArray>()   // 分组+分组详列
    private var adapter: PictureStickyRecyclerAdapter? = null

    /**
     * Set from the adapter in updateCheckState and counted down by deleteSelected.
     */
    private var checkedCount = 0
    /**
     * Reused buffer: each getSelectedPhotos call clears and refills this same list before
     * returning it.
     */
    private val selectPost = mutableListOf<LocalPhotoBean>()
    /**
     * One-based page number, reset to 1 on a reload and raised by one on each load-more.
     */
    private var page = 1
    /**
     * Holds the last observer so that a new refreshData can remove it first; otherwise every
     * refresh made during a scan would leave one more observer that queries when the scan ends.
     */
    private var scanObserver: Observer<Boolean>? = null

    // ------------------数据初始化------------------

    private fun initRecyclerView() {
        adapter = PictureStickyRecyclerAdapter(activity, currentDeviceType())
        adapter!!.setData(groupedPhotoList)
        adapter?.setOnChildItemClickListener { pi, pc, isc, item ->
            onPictureCheckedOrPreview(pi, pc, isc, item)
        }
        // Elderly mode uses 2 columns; otherwise the grid has 4.
        val is2Col = DisplayModeHelper.isElderlyMode()
        val gridManger = GridLayoutManager(activity, if (is2Col) 2 else 4)
        gridManger.orientation = GridLayoutManager.VERTICAL
        // Items of view type 0 take the full span count, so in the 4-column grid a day header sits
        // alone on its row; every other item takes one cell.
        gridManger.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // 分组头占满整行
                return if (adapter!!.getItemViewType(position) == 0) {
                    gridManger.spanCount
                } else {
                    1
                }
            }
        })

        recyclerView?.apply {
            layoutManager = gridManger
            setItemAnimator(DefaultItemAnimator())
            addItemDecoration(StickyHeaderDecoration())
            setAdapter(this@PhotoLocalFragment.adapter)
        }
    }

    private fun onPictureCheckedOrPreview(
        gridPosition: Int,
        pictureposition: Int,
        checked: Boolean,
        ibItem: Any
    ) {
        // The listener passes the item as Any, so this cast throws if the adapter ever passes
        // something other than a LocalPhotoBean.
        val item = ibItem as LocalPhotoBean
        if (isEditMode) {
            // When the group has no array yet, a new one is created with this photo stored as
            // true, and it is added under the group index.
            val pictureCheckStates = checkedStates[gridPosition]
            if (pictureCheckStates != null) {
                pictureCheckStates.put(pictureposition, checked)
            } else {
                SparseBooleanArray().apply {
                    append(pictureposition, true)
                    checkedStates.append(gridPosition, this)
                }
            }
            // The whole map is handed to the adapter again before the counts and the select-all
            // state are recomputed.
            adapter?.enableSelection(checkedStates)
            updateCheckState()
        } else {
            // The preview receives every URL of the tapped day plus the tapped URL, so it can page
            // through that day only.
            val bundle = Bundle().apply {
                putStringArrayList("dataList", getImgUrlsOfGroup(gridPosition))
                putString("selectUrl", item.imgUrl)
                putString("deviceType", currentDeviceType())
            }

            ActivityNavigator.startActivity(context, PreviewMediaPicActivity::class.java, bundle)
        }
    }

    /** 数据库扫描状态变化：扫描结束后再查询 */
    private fun onDatabaseStateChanged(isLoadMore: Boolean, needlessDialog: Boolean) {
        // needlessDialog is the scanning flag itself, so the query runs only when the flag reports
        // false, that is, when the scan has finished.
        if (!needlessDialog) {
            queryPhotos(isLoadMore)
        }
    }

    /** 更新选中 item 数和全选按钮状态 */
    private fun updateCheckState() {
        if (null == gridItemCheckListener || adapter == null) return

        // The count comes from the adapter, not from checkedStates directly.
        checkedCount = adapter!!.countSelected()
        gridItemCheckListener!!.onSelectedCountChanged(checkedCount)
        // Zero photos never counts as all selected; with 12 photos, select-all turns on only at 12
        // checked.
        val isAllChecked = checkedCount == flatPhotoList.size && !flatPhotoList.isEmpty()
        gridItemCheckListener!!.onSelectAllStateChanged(isAllChecked)
    }

    /** 显示数据为空的图层 */
    private fun showEmptyLayout() {
        // A ViewStub can be inflated only once, so later empty results just show the view kept in
        // emptyView.
        refreshLayout?.visibility = View.GONE
        if (emptyView == null) {
            emptyView = rootView!!.findViewById<ViewStub>(R.id.emptyLayout).inflate()
        } else {
            emptyView!!.visibility = View.VISIBLE
        }
    }


    // ------------------選択対象の結果------------------

    /** 删除选中的图片 */
    fun deleteSelected() {
        // For each checked photo, the code removes the database row, deletes the file and rescans
        // the path. With 3 checked, the third deletion takes checkedCount to 0, which triggers the
        // reload and leaves edit mode.
        groupedPhotoList.forEachIndexed { gi, gd ->
            gd.children.forEachIndexed { ci, cd ->
                if (checkedStates[gi]?.get(ci) == true) {
                    val imgUrl = cd.imgUrl
                    MediaFileDBUtils.deleteByPath(requireContext(), imgUrl)
                    FileUtils.delete(imgUrl)
                    ScreenUtils.scanMediaFile(context, imgUrl)
                    checkedCount--
                    if(checkedCount==0){
                        reloadData()
                        refreshViewListener?.exitEditMode()
                        // The reload refills the lists on another thread: the loop ends here.
                        return
                    }
                }
            }
        }
    }

    fun getImgUrlsOfGroup(groupPosition: Int): ArrayList<String> {
        val imgUrlList = ArrayList<String>()
        // Throws IndexOutOfBoundsException if groupPosition is outside groupedPhotoList.
        val mediaFileGroupList = groupedPhotoList[groupPosition].children
        for (mediaFile in mediaFileGroupList) {
            imgUrlList.add(mediaFile.imgUrl)
        }
        return imgUrlList
    }

    fun getSelectedPhotos(): List<LocalPhotoBean> {
        selectPost.clear()
        groupedPhotoList.forEachIndexed { gi, gd ->
            gd.children.forEachIndexed { ci, cd ->
                if (checkedStates[gi]?.get(ci) == true) {
                    // The returned beans carry only imgUrl; every other field keeps its default.
                    val item = LocalPhotoBean()
                    item.imgUrl = cd.imgUrl
                    selectPost.add(item)
                }
            }
        }
        return selectPost
    }

    // ------------------資料列表加載------------------

    fun queryPhotos(loadMore: Boolean) {
        // Without an attached context, nothing is queried.
        val mActivity = context ?: return
        val path = currentFilePath()
        val rootDir = FilePathUtil.getPhotoDirectory(mActivity,path)
        lifecycleScope.launch {
            // The page is advanced inside the coroutine and then copied, so the IO block uses the
            // value captured for this call.
            page = if (loadMore) page + 1 else 1
            val pageSize = 300
            val queryPage = page
            // The folder is handed to the system scanner, then to ScreenUtils.scanMediaFile, and
            // only after that is the page read from the database.
            val medias = withContext(Dispatchers.IO) {
                FileUtils.notifySystemToScan(rootDir)
                activity?.let { ScreenUtils.scanMediaFile(it, rootDir) }
                MediaFileDBUtils.queryByDevice(mActivity, path?:"",queryPage,pageSize)
            }
            // A null result leaves all lists untouched and only stops the load-more indicator and
            // the dialog.
            if (medias != null) {
                if (!loadMore) photoList.clear() // overlapping reloads (initData and onResume) would each add their page
                // Rows with a videoTotalTime are dropped. When
                // MediaLibraryFragment.onlyShowUndownload is true, rows marked isDownload are
                // dropped too.
                medias.filter {
                    it.videoTotalTime.isNullOrEmpty()
                }
                    .filter {
                        !(MediaLibraryFragment.onlyShowUndownload && it.isDownload)
                    }
                    .forEach {
                        val item = LocalPhotoBean()
                        item.timestamp = it.timestamp
                        item.createTimeDay = it.createTimeDay ?: ""
                        item.imgUrl = it.imgUrl ?: ""
                        // photoList keeps earlier pages; a reload (loadMore false) starts it anew.
                        // With 300 per page, the third load-more shows up to 900 photos in total.
                        photoList.add(item)
                    }

                // The flat and grouped lists are rebuilt from all of photoList. checkedStates is
                // not remapped, so its indices point at whatever photos now sit at those
                // positions.
                flatPhotoList.clear()
                flatPhotoList.addAll(photoList)

                // 分组
                groupedPhotoList.clear()
                groupedPhotoList.addAll(PhotoGroupUtil.groupPhotosByDay(flatPhotoList))

                // 回调主线程
                withContext(Dispatchers.Main) {
                    if (groupedPhotoList.isEmpty()) {
                        showEmptyLayout()
                    } else {
                        emptyView?.visibility = View.GONE
                        refreshLayout?.visibility = View.VISIBLE
                        adapter?.setData(groupedPhotoList)
                    }
                    refreshLayout?.finishLoadMore()
                    cancelDialog()
                }
            } else {
                refreshLayout?.finishLoadMore()
                cancelDialog()
            }
        }
    }

    fun refreshData(isLoadMore: Boolean) {
        // photoList is cleared here as well as at the start of a non-load-more query.
        if (!isLoadMore) {
            photoList.clear()
        }
        showDefaultDialog()
        // 数据库正在扫描时，等扫描结束后再查询
        if (true == MediaFileDBUtils.scanning.value) {
            val activity = activity
            activity?.let {
                scanObserver?.let { old -> MediaFileDBUtils.scanning.removeObserver(old) }
                val observer = Observer<Boolean> { needlessDialog ->
                    onDatabaseStateChanged(isLoadMore, needlessDialog)
                }
                scanObserver = observer
                // The observer is tied to the activity's lifecycle and stays registered, so the
                // end of a later scan also triggers a query with the same isLoadMore value.
                MediaFileDBUtils.scanning.observe(it, observer)
            }
        } else {
            queryPhotos(isLoadMore)
        }
    }
    // ---------------------------------方法区------------------------

    fun reloadData() {
        // Called from initData, onResume, the delete event and deleteSelected.
        refreshData(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the view-facing lists are cleared; photoList and checkedStates outlive the view.
        selectPost.clear()
        flatPhotoList.clear()
        groupedPhotoList.clear()
    }

    /** 全选/取消全选 */
    fun selectAll(isChecked: Boolean) {
        if (isChecked) {
            // Builds one array per group with every child set to true; a group with no children
            // gets no entry.
            groupedPhotoList.forEachIndexed { gi, gd ->
                val rowItems = gd.children
                SparseBooleanArray().apply {
                    rowItems.forEachIndexed { ci, _ ->
                        put(ci, true)
                        checkedStates.put(gi, this)
                    }
                }
            }
        } else {
            // Deselecting drops every group's entry at once.
            checkedStates.clear()
        }
        adapter?.enableSelection(checkedStates)
        updateCheckState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in getContentView, which checks isRegistered so that
        // repeated calls do not register twice.
        EventBus.getDefault().unregister(this)
    }

    fun setEditMode(isEditMode: Boolean) {
        this.isEditMode = isEditMode
        // Entering edit mode keeps any existing checkedStates, while leaving it clears them both
        // here and in the adapter.
        if (isEditMode) {
            adapter?.enableSelection(checkedStates)
            updateCheckState()
        } else {
            checkedStates.clear()
            adapter?.clearSelection()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetDeleteInfo(basisEventBus: KeyValueSlot) {
        // Any KeyValueSlot event whose key is "isDelete" triggers a reload on the main thread.
        if (basisEventBus.key == "isDelete") {
            reloadData()
        }
    }

    fun setOnGirdItemCheckInfoChangedListener(gridItemCheckListener: OnGridItemCheckInfoChangedListener?) {
        this.gridItemCheckListener = gridItemCheckListener
    }

    fun setRefreshViewListener(refreshViewListener: OnRefreshViewListener?) {
        this.refreshViewListener = refreshViewListener
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, on top of the reload in initData.
        reloadData()
    }


    // --------------------Override Method--------------------

    override fun initData() {
        initRecyclerView()
        reloadData()
    }

    override fun getContentView(): View {
        // The layout is inflated only once, but the views are looked up again and the listener is
        // reset on every call.
        if (rootView == null)
            rootView = View.inflate(context, R.layout.fragment_picture, null)
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        rootView!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).let {
            refreshLayout = it
        }
        rootView!!.findViewById<PinnedHeaderRecyclerView>(R.id.recyclerView).let {
            recyclerView = it
        }
        // Pulling up to load more goes through onRefresh to refreshData(true), which fetches the
        // next page.
        refreshLayout?.setOnLoadMoreListener {
            onRefresh(it)
        }
        return rootView!!
    }

    private fun currentFilePath(): String? {
        val args = arguments
        // The argument wins whenever its key exists, even if its value is null; otherwise the
        // shared companion field is used.
        return if (args != null && args.containsKey("filePath")) args.getString("filePath") else filePath
    }

    private fun currentDeviceType(): String? {
        val args = arguments
        return if (args != null && args.containsKey("deviceType")) args.getString("deviceType") else deviceType
    }

    fun onRefresh(it: RefreshLayout) {
        refreshData(true)

    }

    companion object {

        /**
         * These fields are shared by every instance, and each newInstance call overwrites them;
         * fragments made by newInstance read their own arguments instead.
         */
        public var filePath:String?=null
        public var deviceType:String?=null

        /**
         * Writes both the shared companion fields and the new fragment's own arguments.
         */
        fun newInstance(path:String?,type:String?): PhotoLocalFragment {
            filePath=path
            deviceType=type
            return PhotoLocalFragment().apply {
                arguments = Bundle().apply {
                    putString("filePath", path)
                    putString("deviceType", type)
                }
            }
        }
    }
}
