/*
 * Shows a paged, date-grouped list of photos and videos that comes from one of three kinds of
 * source: a combined feed, one remote device, or the local library. Picking a source, switching
 * the image/video radio, using the filter dialog, pull-to-refresh and load-more all lead to a call
 * to loadRemotePage or loadLocalMedia, chosen by whether deviceId is empty. Each load ends in
 * setListView, which adds to the shared dateDataList and then redraws the adapter. Selected items
 * are queued for upload, and an observer on the upload records drives the progress overlay and
 * refreshes the list once every record is finished.
 */
package com.bridarex.cloud.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cloud.R
import com.bridarex.cloud.adapter.CloudMarvellousAdapter
import com.bridarex.cloud.adapter.SourceAdapter
import com.bridarex.cloud.data.MarvellousDateData
import com.bridarex.cloud.data.MarvellousInfoData
import com.bridarex.cloud.database.UploadUtils
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.manager.LoadViewUtils
import com.bridarex.cloud.manager.LocalFileUtils
import com.bridarex.cloud.manager.AccountHelper
import app.config.ServerConfig
import dialog.FilterDialogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * 云相册，展示所有可见设备的图片和视频
 */
class CloudAlbumActivity : BaseActivity2() {

    private var titleLayout: TitleLayout? = null
    private var sourceRecyclerView: RecyclerView? = null
    private var marvellousRecyclerView: RecyclerView? = null
    private var sourceAdapter: SourceAdapter? = null
    private var marvellousAdapter: CloudMarvellousAdapter? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var uploadLayout: RelativeLayout? = null
    private var emptyLayout: LinearLayout? = null

    /**
     * Set by the filter dialog and by the radio group, and sent with device requests so results
     * are limited to images (0) or videos (1).
     */
    private var imageRadio: RadioButton? = null
    private var videoRadio: RadioButton? = null

    private var selectAllView: AppCompatTextView? = null
    private var imageSelectView: AppCompatTextView? = null
    private var videoSelectView: AppCompatTextView? = null
    private var fileSelectView: AppCompatTextView? = null
    private var imageOrVideoRadio: RadioGroup? = null

    //0: 图片；1: 视频
    private var mediaType = 0
    /**
     * Sub-filter from the filter dialog, sent only with per-device requests.
     */
    private var mediaSubType = 0
    private var activityLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * When true, the adapter treats every item as selected; turning it off also clears the select
     * flags stored in dateDataList.
     */
    private var selectAllMode = false
    private val loadViewUtils = LoadViewUtils()

    /**
     * Position 0 is the synthetic "like" entry, then come the accessible devices, and the last
     * entry has a null device that stands for the local library.
     */
    private val sourceItems = ArrayList<Pair<Drawable?, DeviceInfoEntity?>>()
    /**
     * Holds every loaded group for the current source; loading, merging, selection counts, uploads
     * and cache clearing all read or change this one list.
     */
    private val dateDataList = ArrayList<MarvellousDateData>()

    /**
     * Page counter for remote requests, while imagePage and videoPage count pages of local media
     * separately.
     */
    private var page = 1
    private var imagePage = 1
    private var videoPage = 1
    /**
     * An empty value means the local library is selected, and the combined feed uses "like".
     */
    private var deviceId = ""
    private var userId = ""
    override fun getLayoutId(): Int {
        return R.layout.cloud_activity_album
    }

    override fun onPostInit() {
        super.onPostInit()
        UploadUtils.observeAllRecords(this).observe(this) { record ->
            //2：上传成功，-1：上传失败
            val total = record?.size ?: 0
            val success = record?.count { it.uploadStatus == 2 } ?: 0
            val fail = record?.count { it.uploadStatus == -1 } ?: 0
            if (total > 0) {
                if ((success + fail) == total) {
                    if (fail > 0) {
                        loadViewUtils.showUploadResult(fail, 100 * success / total)
                    } else {
                        loadViewUtils.complete()
                    }
                    refreshLayout?.autoRefresh()
                } else {
                    if (!loadViewUtils.loading) {
                        loadViewUtils.showLoading()
                    }
                    loadViewUtils.setProgress(100 * success / total)
                }
            } else {
                // With no records at all, any overlay is closed and the list is reloaded.
                loadViewUtils.complete()
                refreshLayout?.autoRefresh()
            }
        }
    }

    override fun initViews() {
        imageRadio = findViewById(R.id.imageRadio)
        videoRadio = findViewById(R.id.videoRadio)
        selectAllView = findViewById(R.id.selectedAllView)
        imageSelectView = findViewById(R.id.imageSelectView)
        videoSelectView = findViewById(R.id.videoSelectView)
        fileSelectView = findViewById(R.id.fileSelectView)
        imageOrVideoRadio = findViewById(R.id.imageOrVideoRadio)
        // The loader is chosen by deviceId so the same listener serves both remote sources and the
        // local library.
        imageOrVideoRadio?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.imageRadio -> mediaType = 0
                R.id.videoRadio -> mediaType = 1
            }
            setSelectedNum()
            if (deviceId.isEmpty()) {
                loadLocalMedia(false)
            } else {
                loadRemotePage(false)
            }
        }

        selectAllView?.setOnClickListener {
            selectAllMode = !selectAllMode
            selectAllView?.text = getString(if (selectAllMode) R.string.selectall_cancel else R.string.select_all)
            // Turning select-all off must also clear the flags on each group and item, otherwise
            // items would still count as selected after the adapter leaves select-all mode.
            if (!selectAllMode) {
                //取消全选
                for (i in dateDataList) {
                    i.select = false
                    for (j in i.info) {
                        j.select = false
                    }
                }
            }
            marvellousAdapter?.setSelectAll(selectAllMode)
            marvellousAdapter?.setNewData(dateDataList)
        }
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        // The launcher is registered before initMarvellousRecycler because the adapter receives it
        // when it is built; a remote reload follows only when the launched screen returns
        // RESULT_OK.
        activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                loadRemotePage(false)
            }
        }

        // The logged-in user is the default, and a "userId" extra replaces it; isDeviceAccessible
        // compares the two to decide which devices are listed.
        userId = AccountHelper.getUserUid(this)
        intent.extras?.getString("userId")?.let {
            userId = it
        }
        titleLayout = findViewById(R.id.titleLayout)
        titleLayout?.setOnLeftViewClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        titleLayout?.setOnRightViewClickListener {
            showFilterDialog()
        }
        titleLayout?.getRightImageView()?.visibility = View.GONE
        refreshLayout = findViewById(R.id.refreshLayout)
        uploadLayout = findViewById(R.id.uploadLayout)
        emptyLayout = findViewById(R.id.emptyLayout)
        refreshLayout?.setOnRefreshListener {
            if (deviceId.isEmpty()) {
                loadLocalMedia(false)
            } else {
                loadRemotePage(false)
            }
        }
        refreshLayout?.setOnLoadMoreListener {
            if (deviceId.isEmpty()) {
                loadLocalMedia(true)
            } else {
                loadRemotePage(true)
            }
        }
        uploadLayout?.setOnClickListener {
            if (isAllUnselected()) {
                ToastUtil.showCenter(this, getString(R.string.cloud_selected_one))
                return@setOnClickListener
            }
            // The callback redraws the list once the queue has been built; the observer set up in
            // onPostInit then follows the progress of the records.
            UploadUtils.queueMarvellousUploads(this, userId, dateDataList) {
                marvellousAdapter?.setNewData(dateDataList)
            }
            //显示上传进度
            if (!loadViewUtils.loading) {
                loadViewUtils.showLoading()
            }

            //取消全选
            if (selectAllMode) {
                // Clicking the select-all view again runs its cancel branch, which clears every
                // select flag after the upload has been queued.
                selectAllView?.performClick()
            }
        }
        // Both recyclers are built before loadSources, because loadSources feeds sourceAdapter and
        // the initial load feeds marvellousAdapter.
        initSourceRecycler()
        initMarvellousRecycler()

        loadSources()
        initViews()
        // Checking a radio here fires the group listener; since loadSources has just set deviceId
        // to "like", this starts the first feed request.
        if (mediaType == 0) {
            imageRadio?.isChecked = true
        } else {
            videoRadio?.isChecked = true
        }
        loadViewUtils.init(this, findViewById<View>(R.id.loadingLayout) as RelativeLayout)
        setSelectedNum()
    }

    fun loadSources() {
        // A placeholder entity whose deviceId "like" marks the combined feed at position 0.
        val like = DeviceInfoEntity()
        like.deviceId = "like"

        sourceItems.add(Pair(loadDrawable(R.drawable.cloud_icon_like), like))
        val devices = DeviceDbUtils.queryAll(this)
        devices.filter {
            ServerConfig.isGroupOne(it.deviceType)
        }.filter {
            isDeviceAccessible(it)
        }.forEach {
            sourceItems.add(Pair(loadDrawable(R.drawable.cloud_icon_device), it))
        }
        sourceItems.add(Pair(loadDrawable(R.drawable.cloud_icon_library), null))
        sourceAdapter?.setNewData(sourceItems)

        // Position 0 is always the "like" entry, so the screen starts on the combined feed.
        deviceId = sourceItems[0].second?.deviceId ?: ""
        sourceAdapter?.setSelectedPosition(0)
    }

    private fun loadDrawable(id: Int): Drawable? {
        // A density of 0 makes Resources use the density of the current configuration.
        return resources.getDrawableForDensity(id, 0, null)
    }

    fun isShowTitle(): Boolean {
        return false
    }

    private fun initSourceRecycler() {
        sourceRecyclerView = findViewById(R.id.sourceRecyclerView)

        sourceRecyclerView?.layoutManager = LinearLayoutManager(this).apply {
            orientation = RecyclerView.HORIZONTAL
        }

        val adapter = SourceAdapter(sourceItems)
        // The selected position is stored before loading because loadRemotePage reads it to send
        // position 0 to the feed request instead of a device request.
        adapter.setOnItemClickListener { _, _, position ->
            setSelectedNum()
            adapter.setSelectedPosition(position)
            // The feed at position 0 hides the image/video radio and the filter icon and shows the
            // combined selection count instead.
            imageOrVideoRadio?.visibility = if (position == 0) View.GONE else View.VISIBLE
            titleLayout?.getRightImageView()?.visibility = if (position == 0) View.GONE else View.VISIBLE
            fileSelectView?.visibility = if (position == 0) View.VISIBLE else View.GONE
            sourceItems[position].second?.let {
                //请求数据
                deviceId = it.deviceId
                loadRemotePage(false)
            } ?: run {
                //设备为空
                deviceId = ""
                loadLocalMedia(false)
            }
        }
        sourceAdapter = adapter
        sourceRecyclerView?.adapter = adapter
    }

    private fun isAllUnselected(): Boolean {
        val dataList = ArrayList<MarvellousInfoData>()
        for (i in dateDataList) {
            dataList.addAll(i.info)
        }
        // Returns true when no items are loaded or none has its select flag set.
        return dataList.isEmpty() || dataList.find { i -> i.select } == null
    }

    private fun loadMarvellousPage(isLoadMore: Boolean) {
        HttpUtils.loadMarvellous(this, userId, page, onSuccess = {
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
            if (it.data.isEmpty()) {
                //没有新数据
                page = max(0, page - 1)
                showNoMoreContent(isLoadMore)
                setEmptyStateFor(dateDataList.isEmpty())
            } else {
                setListView(it.data)
            }
        }) {
            // On failure only load-more undoes the increment, because a refresh has already set
            // page to 1.
            if (isLoadMore) page--
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
        }
    }

    private fun loadLocalPage(isLoadMore: Boolean) {
        if (!isLoadMore) {
            // A refresh clears the list and both local counters before fetching page 1.
            resetPaging()
        }
        if (mediaType == 0) {
            imagePage = if (isLoadMore) {
                imagePage + 1
            } else {
                1
            }
            // Results arrive through a callback and are appended by setListView, which also closes
            // the refresh indicators.
            LocalFileUtils.listLocalPhotos(userId, imagePage) {
                setListView(it)
            }
        } else {
            videoPage = if (isLoadMore) {
                videoPage + 1
            } else {
                1
            }
            LocalFileUtils.listLocalVideos(userId, videoPage) {
                setListView(it)
            }
        }
    }

    /**
     * @param isLoadMore 是否是加载更多
     */
    private fun loadRemotePage(isLoadMore: Boolean) {
        // Remote loading does nothing for the local library, whose deviceId is empty.
        if (deviceId.isEmpty()) {
            return
        }
        if (isLoadMore) {
            page++
        } else {
            page = 1
            resetPaging()
        }
        //首页
        if (sourceAdapter?.getSelectedPosition() == 0) {
            // The feed request sends no media type or sub-type, so the radio and the filter have
            // no effect here.
            loadMarvellousPage(isLoadMore)
            return
        }
        HttpUtils.loadMarvellousByDevice(this, userId, deviceId, page, mediaType, mediaSubType,
            onSuccess = {
                refreshLayout?.finishRefresh()
                refreshLayout?.finishLoadMore()
                if (it.data.isEmpty()) {
                    //没有新数据
                    page = max(0, page - 1)
                    showNoMoreContent(isLoadMore)
                    setEmptyStateFor(dateDataList.isEmpty())
                } else {
                    setListView(it.data)
                }
            }) {
                if (isLoadMore) page--
                refreshLayout?.finishRefresh()
                refreshLayout?.finishLoadMore()
            }
    }

    /**
     * The empty list is pushed to the adapter at once, so items from the previous source disappear
     * before the new page arrives.
     */
    private fun resetPaging() {
        imagePage = 1
        videoPage = 1
        dateDataList.clear()
        marvellousAdapter?.setNewData(dateDataList)
    }

    private fun initMarvellousRecycler() {
        marvellousRecyclerView = findViewById(R.id.marvellousDataRecyclerView)

        marvellousRecyclerView?.layoutManager = LinearLayoutManager(this).apply {
            orientation = RecyclerView.VERTICAL
        }

        // The adapter is given dateDataList, the launcher and userId, and calls setSelectedNum
        // whenever the selection changes.
        marvellousAdapter = CloudMarvellousAdapter(activityLauncher, dateDataList, userId) {
            setSelectedNum()
        }
        marvellousRecyclerView?.adapter = marvellousAdapter
    }

    private fun showFilterDialog() {
        FilterDialogHelper.showFilter(this, deviceId.isEmpty(), mediaType, mediaSubType) { type, subType ->
            mediaType = type
            mediaSubType = subType
            // This is read before the radio is checked, because checking a radio that is already
            // checked does not fire the group listener; in that case the reload must be started
            // here, and otherwise the listener does it.
            val alreadyChecked = (if (mediaType == 0) imageRadio else videoRadio)?.isChecked == true
            if (mediaType == 0) {
                imageRadio?.isChecked = true
            } else {
                videoRadio?.isChecked = true
            }
            if (alreadyChecked) {
                if (deviceId.isEmpty()) {
                    loadLocalMedia(false)
                } else {
                    loadRemotePage(false)
                }
            }
        }
    }

    private fun loadLocalMedia(isLoadMore: Boolean) {
        // While a media scan is running, the load waits until scanning turns false; the observer
        // then removes itself so it loads only once for this call.
        if (MediaFileDBUtils.scanning.value == true) {
            //扫描结束后再加载
            MediaFileDBUtils.scanning.observe(this, object : Observer<Boolean> {
                override fun onChanged(value: Boolean) {
                    if (!value) {
                        MediaFileDBUtils.scanning.removeObserver(this)
                        loadLocalPage(isLoadMore)
                    }
                }
            })
        } else {
            loadLocalPage(isLoadMore)
        }
    }

    private fun isDeviceAccessible(info: DeviceInfoEntity): Boolean {
        var isAccessible = false
        // Gson gives null for a null or empty settings string, and a null result counts as having
        // no restriction.
        val permissionSettingBean = Gson().fromJson(info.permissionSettings, SetPermissionBean::class.java)
        val currentUserId = AccountHelper.getUserUid(this)
        // When viewing their own album, the user sees a device unless its marvellous setting is
        // non-zero. When viewing another user, the device must also have no originalUid or one
        // that matches either user.
        if (userId == currentUserId) {
            //当前登录用户
            if (permissionSettingBean == null || permissionSettingBean.marvellous == 0) {
                isAccessible = true
            }
        } else {
            //其他用户，检查设备来源
            if (info.originalUid.isNullOrEmpty() || info.originalUid == userId || info.originalUid == currentUserId) {
                if (permissionSettingBean == null || permissionSettingBean.marvellous == 0) {
                    isAccessible = true
                }
            }
        }
        return isAccessible
    }

    fun setListView(data: List<MarvellousDateData>) {
        // Runs on the main thread so the list and the adapter change on the same thread as the UI
        // callbacks.
        lifecycleScope.launch(Dispatchers.Main) {
            dateDataList.addAll(data)

            // Each group is compared with the group kept before it, and when their dates match,
            // the later group's items are appended to the earlier one and the later one is
            // removed. For example, dates [d1, d1, d2] become [d1 with
            // both item lists, d2].
            val iterator = dateDataList.listIterator()
            var previousItem: MarvellousDateData? = null
            while (iterator.hasNext()) {
                val currentItem = iterator.next()
                // Only neighbouring groups are merged, so the dates [d1, d2, d1] stay three
                // groups; this joins a date that is split across two pages.
                val kept = previousItem
                if (kept != null && kept.date == currentItem.date) {
                    kept.info.addAll(currentItem.info)
                    iterator.remove()
                } else {
                    previousItem = currentItem
                }
            }
            // Upload records are deleted for every item now in the list, including items from
            // earlier pages.
            clearCacheTask()
            // The UI is updated in a nested coroutine after the merge, closing both refresh
            // indicators and switching between the list and the empty view.
            launch(Dispatchers.Main) {
                refreshLayout?.finishRefresh()
                refreshLayout?.finishLoadMore()
                marvellousAdapter?.setNewData(dateDataList)
                setEmptyStateFor(dateDataList.isEmpty())
            }
        }
    }

    fun setSelectedNum() {
        lifecycleScope.launch(Dispatchers.Main) {
            imageSelectView?.visibility = View.GONE
            videoSelectView?.visibility = View.GONE
            var dataNumber = 0
            // Counts only the item-level select flags; a group's own select flag is not counted.
            for (group in dateDataList) {
                // 统计当前组中已选中的数量
                val visibleCount = group.info.count { it.select }
                dataNumber += visibleCount
            }
            // Only the label for the current media type is shown, and the file label used by the
            // feed source is always updated.
            if (mediaType == 0) {
                imageSelectView?.visibility = View.VISIBLE
                imageSelectView?.text = "(已选$dataNumber)"
            } else {
                videoSelectView?.visibility = View.VISIBLE
                videoSelectView?.text = "(已选$dataNumber)"
            }
            fileSelectView?.text = "已选($dataNumber)"
        }
    }

    /**
     * A refresh that returns nothing shows the empty view instead of this toast.
     */
    private fun showNoMoreContent(isLoadMore: Boolean) {
        if (isLoadMore) {
            ToastUtil.showDefault(this, getString(R.string.baby_no_more_content))
        }
    }

    /**
     * 切换空状态视图和数据列表
     */
    private fun setEmptyStateFor(isEmpty: Boolean) {
        marvellousRecyclerView?.visibility = if (isEmpty) View.GONE else View.VISIBLE
        emptyLayout?.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    //清除列表中数据的本地上传缓存
    private fun clearCacheTask() {
        // Runs on the IO dispatcher and loops through every item in the list, removing the upload
        // record stored under the current userId and the item's babyId.
        lifecycleScope.launch(Dispatchers.IO) {
            for (i in dateDataList) {
                for (j in i.info) {
                    UploadUtils.deleteUploadedRecord(this@CloudAlbumActivity, userId, j.babyId)
                }
            }
        }
    }
}
