/*
 * Shows a device's locally saved videos as a grid grouped by day under pinned headers, with a
 * preview on tap and a multi-select edit mode for selecting and deleting. Loading goes from reload
 * or loadData, which waits for any running media scan, to loadPhotos, which rescans the folder,
 * queries one page of the media database on the IO dispatcher, then filters and groups the rows
 * and hands the groups to the adapter. photoList, photos and groupedPhotos hold the same videos at
 * successive stages. checkedStates holds the selection by group index and item index within
 * groupedPhotos. initData builds the adapter before its first reload, so loaded groups have an
 * adapter to go to.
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
import com.bridarex.device.activity.PreviewMediaVideoActivity
import com.bridarex.device.adapter.PictureStickyRecyclerAdapter
import decoration.StickyHeaderDecoration
import group.GroupEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import display.DisplayModeHelper
import app.reminder.KeyValueSlot
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import listener.OnGridItemCheckInfoChangedListener
import listener.OnRefreshViewListener

class VideoLocalFragment : BaseDialogFragment() {

    companion object {

        /**
         * Kept in the companion and overwritten by each newInstance call; fragments made by
         * newInstance read their own arguments instead.
         */
        private var filePath: String? = null
        private var deviceType: String? = null

        fun newInstance(filePath: String?, deviceType: String?): VideoLocalFragment {
            this.filePath = filePath
            this.deviceType = deviceType
            return VideoLocalFragment().apply {
                arguments = Bundle().apply {
                    putString("filePath", filePath)
                    putString("deviceType", deviceType)
                }
            }
        }
    }

    /**
     * Returns the argument whenever the key is present, even if its value is null, and only
     * otherwise falls back to the value from the latest newInstance call.
     */
    private fun currentFilePath(): String? {
        val args = arguments
        return if (args != null && args.containsKey("filePath")) args.getString("filePath") else filePath
    }

    private fun currentDeviceType(): String? {
        val args = arguments
        return if (args != null && args.containsKey("deviceType")) args.getString("deviceType") else deviceType
    }

    private var rootView: View? = null
    private var emptyView: View? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: PinnedHeaderRecyclerView? = null
    private var refreshViewListener: OnRefreshViewListener? = null
    /**
     * When true, item taps change the selection instead of opening the preview; only setEditMode
     * changes it.
     */
    private var isEditMode = false
    private var gridItemCheckInfoChangedListener: OnGridItemCheckInfoChangedListener? = null

    private var adapter: PictureStickyRecyclerAdapter? = null
    /**
     * Number of checked items as last counted by the adapter; refreshSelectionState sets it only
     * when a check listener is set, and deleteSelectedPhotos counts it down.
     */
    private var selectedCount = 0
    /**
     * Accumulates converted rows across pages: a fresh load empties it and a load-more appends to
     * it.
     */
    private val photoList = arrayListOf<LocalPhotoBean>()
    private val photos = mutableListOf<LocalPhotoBean>()//照片列表

    /**
     * Day groups built from photos; the adapter renders these, and the keys of checkedStates are
     * positions in this list and in each group's children.
     */
    private val groupedPhotos = mutableListOf<GroupEntity<String, LocalPhotoBean>>()
    /**
     * Maps section index to a map of item index to checked. The keys are positions, so they match
     * specific videos only while groupedPhotos keeps the grouping the selection was made against.
     */
    private val checkedStates = SparseArray<SparseBooleanArray>()
    private val selectedPhotos = mutableListOf<LocalPhotoBean>()

    /**
     * Page of the last query, starting at 1; a load-more advances it and a fresh load resets it.
     */
    private var pageNumber = 1
    /**
     * The pending scan observer, kept so that the next wait can remove it before adding another.
     */
    private var scanObserver: Observer<Boolean>? = null

    /**
     * The root view is inflated once and reused, while the view lookups and the refresh listener
     * are redone on each call. Pull-to-refresh passes true, so it appends the next page rather
     * than starting over.
     */
    override fun getContentView(): View {
        if (rootView == null) {
            rootView = View.inflate(context, R.layout.fragment_video, null)
        }
        // EventBus throws if the same subscriber registers twice, so registration is guarded;
        // onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        refreshLayout = rootView?.findViewById(R.id.refreshLayout)
        recyclerView = rootView?.findViewById(R.id.recyclerView)
        refreshLayout?.setOnRefreshListener { loadData(true) }
        return (rootView!!)
    }

    override fun initData() {
        super.initData()
        // 设置RecyclerView的Adapter
        setupRecyclerView()
        reload()
    }

    /**
     * Reloads from page one every time the fragment resumes, so files added or removed elsewhere
     * show up.
     */
    override fun onResume() {
        super.onResume()
        reload()
    }
    /**
     * 设置RecyclerView配置
     */
    private fun setupRecyclerView() {
        adapter = PictureStickyRecyclerAdapter(
            this.activity,
            currentDeviceType()
        )
        adapter!!.setData(groupedPhotos)
        adapter?.setOnChildItemClickListener { sectionIndex, itemIndex, isChecked, item ->
            val photo = item as LocalPhotoBean
            // In edit mode a tap updates checkedStates, pushes it to the adapter and recounts;
            // otherwise it opens the preview.
            if (isEditMode) {
                // 根据当前分组位置和照片位置来更新 SparseBooleanArray
                val positions: SparseBooleanArray? = checkedStates.get(sectionIndex)
                // 记录当前分组位置和照片位置
                positions?.put(itemIndex, isChecked)
                    ?: run {
                        // The first tap in a group creates its array and records the item as
                        // checked, e.g. tapping item 2 of section 0 stores {0: {2: true}}.
                        val positions = SparseBooleanArray()
                        positions.append(itemIndex, true)
                        checkedStates.append(sectionIndex, positions)
                    }
                adapter!!.enableSelection(checkedStates)
                refreshSelectionState()
            } else {
                // The preview receives the URLs of all loaded videos in display order, the tapped
                // video's URL and the device type.
                val bundle = Bundle()
                bundle.putString("flag","baby_media")
                bundle.putStringArrayList("dataList",getImageUrls())
                bundle.putString("url",photo.imgUrl)
                bundle.putString("deviceType", currentDeviceType())
                ActivityNavigator.startActivity(context,PreviewMediaVideoActivity::class.java,bundle)
            }
        }
        val spanCount =  if (DisplayModeHelper.isElderlyMode()) 2 else 4
        val layoutManager = GridLayoutManager(activity,spanCount)
        layoutManager.orientation = GridLayoutManager.VERTICAL
        // View type 0 is the group header and takes a full row, so with 4 columns a header spans 4
        // and each video spans 1. Elderly display mode uses 2 columns instead of 4.
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // 分组头占满一整行
                return if (adapter!!.getItemViewType(position) == 0) layoutManager.spanCount else 1
            }
        })
        recyclerView?.layoutManager = layoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.addItemDecoration(StickyHeaderDecoration())
        recyclerView?.adapter = adapter
        recyclerView?.setOnPinnedHeaderClickListener(object : PinnedHeaderRecyclerView.PinnedHeaderClickListener {
            override fun onHeaderClick(headerPosition: Int) {
            }

            override fun onHeaderSecondaryClick(headerPosition: Int) {
            }

        })
    }

    /**
     * 加载本地视频
     */
    private fun loadPhotos(isLoadMore:Boolean) {
        // Nothing loads while the fragment has no context.
        val mContext = context ?: return
        //保存的视频文件夹目录
        val path = currentFilePath()
        val sdPath = FilePathUtil.getVideoDirectory(mContext, path)
        lifecycleScope.launch {
            //从数据库获取视频列表
            pageNumber = if (isLoadMore) pageNumber + 1 else 1
            // The page is copied into queryPage before the suspending call, so a later loadData
            // that changes pageNumber does not alter this query.
            val queryPage = pageNumber
            val list = withContext(Dispatchers.IO) {
                // The folder is rescanned and up to 300 rows of that page are queried, all on the
                // IO dispatcher; a null path queries with an empty string.
                FileUtils.notifySystemToScan(sdPath)
                ScreenUtils.scanMediaFile(context, sdPath)
                MediaFileDBUtils.queryByDevice(mContext,path?: "",queryPage,300)
            }
            // A null result ends the refresh and the dialog but leaves the current lists and the
            // adapter as they were.
            if (list == null) {
                refreshLayout?.finishRefresh()
                cancelDialog()
                return@launch
            }
            if (!isLoadMore) photoList.clear() // overlapping reloads (initData and onResume) would each add their page
            // Keeps only rows with a non-empty video duration and, when
            // MediaLibraryFragment.onlyShowUndownload is set, only rows not yet downloaded. Each
            // remaining row is copied into a new bean, with null strings turned into empty ones.
            list.filter { video -> video.videoTotalTime?.isNotEmpty() == true }
                .filter { !MediaLibraryFragment.onlyShowUndownload || !it.isDownload }
                .forEach {
                    val bean = LocalPhotoBean()
                    bean.timestamp = it.timestamp
                    bean.createTimeDay = it.createTimeDay ?: ""
                    bean.imgUrl = it.imgUrl ?: ""
                    bean.videoTotalTime = it.videoTotalTime ?: ""
                    photoList.add(bean)
                }
            // photos mirrors photoList and is regrouped by day from scratch, so the groups cover
            // every page loaded so far.
            photos.clear()
            photos.addAll(photoList)
            groupedPhotos.clear()
            groupedPhotos.addAll(PhotoGroupUtil.groupPhotosByDay(photos))
            // The lists are filled on the main thread, after the query ran on the IO thread.
            withContext(Dispatchers.Main) {
                // An empty result hides the list and shows the empty layout; a later non-empty
                // load reverses both.
                if (groupedPhotos.isEmpty()){
                    showEmptyView()
                }else{
                    refreshLayout?.visibility = View.VISIBLE
                    emptyView?.visibility = View.GONE
                    adapter?.setData(groupedPhotos)
                }

                refreshLayout?.finishRefresh()
                cancelDialog()
            }

        }
    }

    /**
     * Does nothing without a listener. All-checked needs the adapter's count to equal the number
     * of loaded videos and at least one video, so an empty list never reports all selected.
     */
    private fun refreshSelectionState() {
        if (gridItemCheckInfoChangedListener != null) {
            selectedCount = adapter!!.countSelected()
            gridItemCheckInfoChangedListener!!.onSelectedCountChanged(selectedCount)
            val isAllChecked = (selectedCount == photos.size && photos.isNotEmpty())
            gridItemCheckInfoChangedListener!!.onSelectAllStateChanged(isAllChecked)
        }
    }

    private fun showEmptyView() {
        refreshLayout?.visibility = View.GONE
        if (emptyView == null) {
            // A ViewStub can be inflated only once, so the inflated view is kept and later calls
            // just show it.
            emptyView = (rootView!!.findViewById<ViewStub>(R.id.emptyLayout)).inflate()
        } else emptyView!!.visibility = View.VISIBLE
    }

    /**
     * Walks every group and child in order. For each checked video it removes the database row,
     * deletes the file and rescans its path, then counts selectedCount down. When the count
     * reaches zero it reloads and leaves edit mode; with 3 selected, the third deletion triggers
     * the reload.
     */
    fun deleteSelectedPhotos() {
        for ((sectionIndex, datas) in groupedPhotos.withIndex()) {
            for ((photoIndex, photo) in datas.children.withIndex()) {
                var unit = checkedStates[sectionIndex]
                if (unit != null && unit[photoIndex]) {

                    //从数据库删除图片
                    MediaFileDBUtils.deleteByPath(requireContext(),photo.imgUrl)
                    //从本地删除图片
                    FileUtils.delete(photo.imgUrl)
                    ScreenUtils.scanMediaFile(context,photo.imgUrl)
                    selectedCount--
                    if (selectedCount == 0) {
                        reload()
                        refreshViewListener?.exitEditMode()
                        // The reload refills the lists on another thread: the loop ends here.
                        return
                    }
                }
            }
        }
    }

    /**
     * Flattens all groups into one list of URLs in display order.
     */
    fun getImageUrls():ArrayList<String> {
        val imageUrls = arrayListOf<String>()
        groupedPhotos.forEach {
            val list = it.children

            list.forEach { photo ->
                val imageUrl = photo.imgUrl
                imageUrls.add(imageUrl)
            }
        }
        return imageUrls
    }

    /**
     * Returns the shared selectedPhotos list, which the next call clears and refills; each entry
     * is a new bean that carries only the URL.
     */
    fun collectSelectedPhotos(): List<LocalPhotoBean> {
        selectedPhotos.clear()
        for ((sectionIndex, datas) in groupedPhotos.withIndex()) {
            for ((photoIndex, photo) in datas.children.withIndex()) {
                var unit = checkedStates[sectionIndex]
                if (unit != null && unit[photoIndex]) {
                    val selectPhoto = LocalPhotoBean()
                    selectPhoto.imgUrl = photo.imgUrl
                    selectedPhotos.add(selectPhoto)
                }
            }
        }
        return selectedPhotos
    }


    fun reload(){
        loadData(false)
    }

    /**
     * Shows the loading dialog, which loadPhotos dismisses when it finishes or gets no result.
     */
    fun loadData(isLoadMore:Boolean) {
        if (!isLoadMore){
            photoList.clear()
        }
        this.showDefaultDialog()
        MediaFileDBUtils.scanning.apply {
            // 正在扫描时等扫描结束后再加载
            if(value == true) {
                // While a scan runs, an observer bound to the activity's lifecycle waits for
                // scanning to turn false, and any earlier observer is removed first so only one
                // waits. The observer stays registered after it fires, so each later change to
                // false runs loadPhotos again until another wait replaces it.
                activity?.let { activity ->
                    scanObserver?.let { old -> removeObserver(old) }
                    val observer = Observer<Boolean> {
                        if (!it) {
                            loadPhotos(isLoadMore)
                        }
                    }
                    scanObserver = observer
                    observe(activity, observer)
                }
            }else{
                loadPhotos(isLoadMore)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration guarded in getContentView.
        EventBus.getDefault().unregister(this)
        selectedPhotos.clear()
        photos.clear()
        groupedPhotos.clear()
    }

    /**
     * Selecting all marks every index of every group, and groups without children get no entry.
     * Deselecting clears all state. Either way the adapter and the listener are updated.
     */
    fun selectAll(selectAll: Boolean) {
        if (selectAll) {
            for ((sectionIndex, datas) in groupedPhotos.withIndex()) {
                val photos = datas.children
                val selectedPos = SparseBooleanArray()
                for (photoIndex in photos.indices) {
                    selectedPos.put(photoIndex, true)
                    // Putting the same array on each pass still leaves one entry per group.
                    checkedStates.put(sectionIndex, selectedPos)
                }
            }
        } else checkedStates.clear()
        adapter?.enableSelection(checkedStates)
        refreshSelectionState()
    }

    /**
     * Entering edit mode shows the current selection and reports the count; leaving it discards
     * the selection without calling the listener.
     */
    fun setEditMode(isEdit: Boolean) {
        isEditMode = isEdit
        if (isEdit) {
            adapter?.enableSelection(checkedStates)
            refreshSelectionState()
        } else {
            checkedStates.clear()
            adapter?.clearSelection()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetDeleteInfo(basisEventBus: KeyValueSlot) {
        // Runs on the main thread; an event whose key is "isDelete" reloads from page one, and
        // other keys are ignored.
        if (basisEventBus.key == "isDelete") reload()
    }

    /**
     * 设置点击选中监听器
     * @param listener
     */
    fun setOnGirdItemCheckInfoChangedListener(listener: OnGridItemCheckInfoChangedListener?) {
        // refreshSelectionState reports counts and the all-checked state only while this is set.
        this.gridItemCheckInfoChangedListener = listener
    }

    /**
     * 设置刷新数据成功后监听
     * @param listener
     */
    fun setRefreshViewListener(listener: OnRefreshViewListener?) {
        // Only deleteSelectedPhotos uses this listener, to leave edit mode after the last
        // deletion.
        this.refreshViewListener = listener
    }
}
