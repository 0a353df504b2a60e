/*
 * Runs the time album screen: a collapsing header picture the user can replace, a year and month
 * filter, and a pull-to-refresh list of clip groups fetched page by page. List callbacks do not
 * touch views; they append to dataList and post codes 4, 5 or 6 to a main-looper Handler, which
 * shows the list, shows a "no more" toast, or switches to the empty view. Two routes meet in
 * handleAlbumInfo: the stored header link loaded at start, and a camera or gallery image that is
 * compressed, uploaded and then registered with the server. Listeners forward into companion
 * functions that take the activity as an argument.
 */
package com.bridarex.device.activity

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.StringUtils

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.DayClipsDetailsBean
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.ImagePickHelper
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.R
import com.bridarex.device.adapter.BabyAlbumAdapter
import com.bridarex.device.bean.AlbumOssBean
import com.bridarex.device.bean.BabyMarvellousBean
import com.bridarex.device.dialog.DialogHelper
import com.tencent.mmkv.MMKV
import app.config.ServerConfig
import dialog.PopupHelper
import app.dialog.TimeRangeDialog
import app.reminder.KeyValueSlot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listener.DialogActionListener
import okhttp3.Call
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import java.io.IOException

/**
 * 时光相册页面：管理顶部背景图、时间筛选、列表加载以及相册操作入口。
 */
class BabyAlbumActivity : BaseActivity2() {

    private var titleLayout: TitleLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var refreshLayout: SmartRefreshLayout? = null
    /**
     * deviceId, deviceType and permissionStatus, like flag and collect below, are filled by
     * initIntent from the launch extras and passed on to the list query or to the screens this one
     * opens.
     */
    private var deviceId: String? = null
    private var deviceType = 0
    private var permissionStatus = 0

    /**
     * Read from shared preferences rather than the extras. It goes into the list, cache and upload
     * requests and becomes the first folder of each uploaded file name.
     */
    private var userId: String? = null
    private var flag: String? = null
    private var collect = 0
    private var adapter: BabyAlbumAdapter? = null
    private var backgroundView: ImageView? = null

    private var dateTv: TextView? = null
    private var dateLayout: RelativeLayout? = null

    /**
     * Index of the group whose clip was last opened in preview. onGetMessage removes deleted clips
     * from this group, so it must match a current row of dataList.
     */
    private var selectedPos = 0
    /**
     * Page number of the last list request, starting at 1. Each pull to refresh raises it by one
     * and appends that page. A failed request for the current page steps it back. A confirmed
     * filter or a return from the moment screen resets it to 1.
     */
    private var page = 1

    private var momentLauncher: ActivityResultLauncher<Intent>? = null
    private var cameraLauncher: ActivityResultLauncher<Intent>? = null
    private var albumLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Output path that the camera helper reports through setImagePath before the camera returns.
     * onCameraResult reads it.
     */
    private var imagePath: String? = null
    /**
     * Localized "all" label. It is also the last year entry in the picker. When dateTv shows this
     * exact text, it means no month filter, so requests send an empty time.
     */
    private var allText: String? = null
    private var emptyView: LinearLayout? = null
    /**
     * Groups collected across every loaded page. Only the filter confirm and onMomentResult clear
     * it. Code 4 hands the whole list to the adapter again.
     */
    private val dataList: MutableList<BabyMarvellousBean.DataBeanX.DataBean> = mutableListOf()
    /**
     * Picker columns. The "year.month" text in dateTv is matched back to them with indexOf to
     * preselect the dialog.
     */
    private val yearList: MutableList<String?> = mutableListOf()
    private val monthList: MutableList<String> = mutableListOf()

    /**
     * Order matters: index 0 is the "open" option and index 1 the "close" option, because
     * saveLikeSetting stores true only for index 0.
     */
    private val sensitivityList: MutableList<SensitivityBean> = mutableListOf()

    /**
     * The handler is bound to the main looper, so message codes sent from network callbacks always
     * change views on the UI thread.
     */
    private val handlerCallback = Handler.Callback { handleMessage(this, it) }
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)
    /**
     * Kept in a field so onDestroy can remove the same listener instance it added in initAppBar.
     */
    private val offsetListener = AppBarLayout.OnOffsetChangedListener { layout, i ->
        onOffsetChanged(this, layout, i)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_baby_album
    }

    /**
     * Order of steps: the picker lists are built first, then initIntent sets userId and deviceId,
     * which both requests below need. The spinner is shown before the cached header request and
     * the first list page start.
     */
    override fun initData() {
        super.initData()
        yearList.addAll(DateTimeHelper.getYearListFrom(2020))
        yearList.add(allText)
        monthList.addAll(DateTimeHelper.getMonthNumberList())
        initIntent()
        showLoading()
        loadCache()
        // page is 1 here. An empty time asks for all months, which matches dateTv showing the
        // "all" label.
        loadMarvellousPage(page.toString(), "")
        // Cleared before filling, so running initData again cannot duplicate the two options.
        sensitivityList.clear()
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.open_auto_download),
                getString(R.string.open_auto_download_tips)
            )
        )
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.close_auto_download),
                getString(R.string.close_auto_download_tips)
            )
        )
    }

    /**
     * The status bar starts transparent with light text to suit the expanded header. setLightTitle
     * and setDarkTitle re-apply the text color as the header collapses and expands.
     */
    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.white)
            .navigationBarDarkIcon(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()
    }

    override fun initView() {
        super.initView()
        // Result launchers must be registered before the activity reaches STARTED. That is why all
        // three are created during setup and not when a picker is opened.
        momentLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                onMomentResult(this, it)
            }
        cameraLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                onCameraResult(this, it)
            }
        albumLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                onAlbumResult(this, it)
            }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val params = toolbar.layoutParams as CollapsingToolbarLayout.LayoutParams
        // The status bar is transparent, so the toolbar is pushed down by the status bar height to
        // sit below it.
        params.topMargin = ImmersionBar.getStatusBarHeight(this)
        toolbar.layoutParams = params

        // Set before dateTv below is given it as its starting text.
        allText = resources.getString(R.string.mine_liked_all)
        emptyView = findViewById(R.id.emptyView)
        titleLayout = findViewById(R.id.titleLayout)
        dateLayout = findViewById(R.id.dateLayout)
        backgroundView = findViewById(R.id.background)
        backgroundView?.apply {
            background =
                backgroundView?.resources?.getDrawableForDensity(R.drawable.album_header, 0, null)
            setOnClickListener { onBackgroundClick(this@BabyAlbumActivity, it) }
        }

        dateTv = findViewById<TextView?>(R.id.dateTv)?.apply { text = allText }
        refreshLayout = findViewById(R.id.refreshLayout)
        // In the right-hand popup, index 0 opens the moment screen and any other index opens the
        // auto-download setting dialog.
        titleLayout?.let { layout ->
            layout.setOnLeftViewClickListener { onBackClick(this@BabyAlbumActivity, it) }
            layout.setOnRightViewClickListener {
                PopupHelper.showPopup(mContext, layout.rightImageView) { index ->
                    onSettingChosen(this@BabyAlbumActivity, index.toInt())
                }
            }
        }
        // initAppBar runs first because it turns header scrolling off until the first non-empty
        // page arrives and code 4 turns it back on.
        initAppBar()
        initRecycler()
        initRefresh()
    }

    override fun needEventBus(): Boolean {
        return true
    }

    /**
     * Removes the offset listener and drops any queued codes 4 to 6, so they do not run against a
     * finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        appBarLayout?.removeOnOffsetChangedListener(offsetListener)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Handles the "deleteAlbum" event, whose value is a babyId. Every clip in group selectedPos
     * with that id is removed. If the group still has clips, its row is rebound; if it is now
     * empty, the row is removed. For example, with clips a and b, deleting a rebinds the row
     * showing only b, and a later delete of b removes the row. An empty id is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(w: KeyValueSlot?) {
        if (w?.key == "deleteAlbum") {
            val posId = w.value as String
            if (posId.isEmpty()) return
            val mutableList = dataList[selectedPos].info
            val iterator = mutableList.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().babyId == posId) iterator.remove()
            }
            if (dataList[selectedPos].info.isEmpty()) {
                adapter?.remove(selectedPos)
            } else {
                adapter?.setData(selectedPos, dataList[selectedPos])
            }
        }
    }

    /** 读取启动参数中携带的设备、权限等上下文参数。 */
    private fun initIntent() {
        userId = SpUtils.getString(this, "USERUID")
        // Without extras, these fields keep their defaults: null strings and 0.
        intent.extras?.let { bundle ->
            deviceId = bundle.getString("deviceId", "")
            flag = bundle.getString("flag", "")
            deviceType = bundle.getInt("deviceType")
            permissionStatus = bundle.getInt("permissionStatus")
            collect = bundle.getInt("collect")
        }
    }

    /**
     * Load-more is off, so pulling down is the only way to fetch more. onRefresh treats each pull
     * as a request for the next page.
     */
    private fun initRefresh() {
        refreshLayout?.setEnableRefresh(true)
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setOnRefreshListener { onRefresh(this, it) }
        dateLayout!!.setOnClickListener { onDateClick(this, it) }
    }

    /** 初始化列表配置。 */
    private fun initRecycler() {
        // The adapter starts with no data and is filled by setNewData on code 4. An item click
        // reports the group position, the clip index within the group and that group's clip list,
        // all passed to openPreview.
        val recyclerView = findViewById<RecyclerView>(R.id.albumView)
        adapter = BabyAlbumAdapter(null)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        adapter?.setOnItemClick { position, selected, data ->
            openPreview(
                this,
                position.toInt(),
                selected.toInt(),
                data as ArrayList<*>
            )
        }
    }

    /**
     * Scrolling starts disabled, so the header cannot collapse over an empty list.
     */
    private fun initAppBar() {
        appBarLayout = findViewById(R.id.appbar)
        appBarLayout?.addOnOffsetChangedListener(offsetListener)
        setScrollEnabled(false)
    }

    /**
     * The first button picks source 0 (camera) and the second picks source 1 (gallery). Each
     * dismisses the dialog after starting its pick.
     */
    private fun showPickDialog() {
        DialogHelper.instance
            .createChoiceDialog(
                this,
                getString(R.string.picture_from_camera),
                getString(R.string.picture_from_album),
                resources.getColor(R.color.black, null),
                resources.getColor(R.color.black, null),
                object : DialogActionListener {
                    override fun onFirstClick(dialog: Dialog) {
                        onPickerSource(this@BabyAlbumActivity, 0)
                        dialog.dismiss()
                    }

                    override fun onSecondClick(dialog: Dialog) {
                        onPickerSource(this@BabyAlbumActivity, 1)
                        dialog.dismiss()
                    }
                }).show()
    }

    private fun dispatchNoNetToast() {
        ToastUtil.showCenter(this, resources.getString(R.string.no_net))
    }

    /**
     * The stored value defaults to true when unset. The dialog then preselects the "open" label.
     */
    private fun showSettingDialog() {
        val switchChecked = MMKV.defaultMMKV().decodeBool("time_diary_like_setting", true)
        DialogFactory.getInstance()
            .createSensitivityDialog(
                this,
                resources.getString(R.string.like_setting),
                sensitivityList,
                getString(if (switchChecked) R.string.open_auto_download else R.string.close_auto_download),
                resources.getString(R.string.Cancel),
                resources.getString(R.string.remind_light_save)
            ) { dialog, sensitivity ->
                saveLikeSetting(dialog, sensitivity)
            }.show()
    }

    /**
     * Index 0 ("open") stores true. Any other index stores false.
     */
    private fun saveLikeSetting(dialog: Dialog, sensitivity: Int) {
        MMKV.defaultMMKV().encode("time_diary_like_setting", sensitivity == 0)
        dialog.dismiss()
    }

    /**
     * Registers the uploaded object name as the user's album picture. On success, uploadedPath is
     * passed on as objectName, so handleAlbumInfo loads the header from that path instead of
     * signing the returned link. On error, only the spinner is hidden.
     */
    private fun uploadAlbum(uploadedPath: String?, albumFileName: String) {
        val params: MutableMap<String, String> = HashMap()
        params["picLink"] = albumFileName
        params["userId"] = userId.toString()
        val url = ServerConfig.getServerUrl("event/timeAlbumPic/createTimeAlbumPic", 0)
        OkHttp3Utils.getInstance().postAsync(
            url,
            UrlParamUtil.toDataMap(UrlParamUtil.toQueryString(params)),
            object : JsonCallback<AlbumOssBean>() {
                override fun onError(call: Call, e: IOException) {
                    hideLoading()
                }

                override fun onSuccess(resultBean: AlbumOssBean?) {
                    hideLoading()
                    dispatchAlbumInfo(this@BabyAlbumActivity, uploadedPath, resultBean)
                }
            })
    }

    /**
     * With SCROLL and EXIT_UNTIL_COLLAPSED, the first child of the app bar scrolls away with the
     * list until only its collapsed height remains. With no flags, the header stays fixed.
     */
    private fun setScrollEnabled(enable: Boolean) {
        val appBar = appBarLayout!!
        val toolbarParams = appBar.getChildAt(0).layoutParams as AppBarLayout.LayoutParams
        if (enable) {
            toolbarParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
            appBar.getChildAt(0).layoutParams = toolbarParams
        } else {
            toolbarParams.scrollFlags = 0
        }
    }

    /**
     * Source 0 asks the helper for camera permission and receives the planned output path through
     * setImagePath; the result arrives in onCameraResult. Any other source opens the gallery
     * through albumLauncher, handled in onAlbumResult.
     */
    private fun pickImage(source: Int) {
        if (source == 0) {
            ImagePickHelper.requestCameraPermission(this, cameraLauncher) { path -> setImagePath(this, path) }
        } else {
            ImagePickHelper.requestGalleryPermission(this, albumLauncher)
        }
    }

    /**
     * A compressed file goes to onImageCompressed for upload. A failure only shows the "failed to
     * get data" toast.
     */
    private fun compressImage(imagePath: String) {
        ImagePickHelper.compressImage(
            this, imagePath,
            { file -> onImageCompressed(this, file) }
        ) { throwable ->
            ignoreError(throwable)
            showLoadFailed()
        }
    }

    /**
     * pageNo and constellationTime are built into the query, where constellationTime is empty for
     * all months or "year-month" for one month. Results are appended to dataList and never replace
     * it, so callers that want a fresh list clear it first.
     */
    private fun loadMarvellousPage(pageNo: String?, constellationTime: String?) {
        val url = ServerConfig.getBodyFromServer(
            "event/marvellous/v5/getMarvellousInfo",
            RequestParamBuilder.buildPagedTimeParams(deviceId, pageNo, "7", userId, constellationTime),
            0
        )
        OkHttp3Utils.getInstance().getAsync(url, object : JsonCallback<BabyMarvellousBean>() {
            override fun onError(call: Call, e: IOException) {
                refreshLayout!!.finishRefresh(true)
                hideLoading()
                // This rolls back the increment from onRefresh. If page went from 2 to 3 and
                // request "3" failed, page returns to 2 and the next pull asks for 3 again. A
                // stale response for another page leaves page unchanged.
                if (pageNo == page.toString() && page > 1) page--
                handler.sendEmptyMessage(5)
                if (dataList.isEmpty()) {
                    handler.sendEmptyMessage(6)
                }
            }

            override fun onSuccess(resultBean: BabyMarvellousBean?) {
                refreshLayout!!.finishRefresh(true)
                hideLoading()
                if (resultBean != null) {
                    // 500713 sends the user to login, and 1 means success. Any other value ends
                    // here without a message.
                    if (500713 == resultBean.is_success) {
                        goLogin()
                    } else if (resultBean.is_success == 1) {
                        val infoList = resultBean.data.data
                        // An empty page only posts code 5. A non-empty page is appended and code 4
                        // rebinds the adapter to the full list.
                        if (infoList.isNullOrEmpty()) {
                            handler.sendEmptyMessage(5)
                        } else {
                            dataList.addAll(resultBean.data.data)
                            handler.sendEmptyMessage(4)
                        }
                        // If nothing is loaded at all, for example an empty first page, code 6
                        // follows code 5 and the empty view replaces the list.
                        if (dataList.isEmpty()) {
                            handler.sendEmptyMessage(6)
                        }
                    }
                } else {
                    // A null result is reported as no network.
                    dispatchNoNet(this@BabyAlbumActivity)
                }
            }
        })
    }

    /**
     * Fetches the stored header link at start. Errors are ignored, so the default header drawable
     * stays. A null objectName sends the success case to the signing branch of handleAlbumInfo.
     */
    private fun loadCache() {
        val params: MutableMap<String, String> = HashMap()
        params["userId"] = userId.toString()
        val url = ServerConfig.getBodyFromServer(
            "event/timeAlbumPic/getTimeAlbumPicCache",
            UrlParamUtil.toQueryString(params),
            0
        )
        OkHttp3Utils.getInstance().getAsync(url, object : JsonCallback<AlbumOssBean>() {
            override fun onError(call: Call, e: IOException) {
            }

            override fun onSuccess(resultBean: AlbumOssBean?) {
                dispatchAlbumInfo(this@BabyAlbumActivity, null, resultBean)
            }
        })
    }

    /**
     * Shared end of both header routes. A null result shows the failure toast. Code 500713 goes to
     * login. On success, an empty objectName means "sign picLink from the response", while a
     * non-empty one is loaded as given. Other codes show the error-code toast.
     */
    private fun handleAlbumInfo(objectName: String?, resultBean: AlbumOssBean?) {
        if (resultBean == null) {
            showLoadFailed()
            return
        }
        if (500713 == resultBean.is_success) {
            goLogin()
        } else if (resultBean.is_success == 1) {
            if (objectName.isNullOrEmpty()) {
                OssUtils.getPresignedUrl(resultBean.data?.picLink).let { showHeaderImage(this, it) }
            } else {
                loadHeaderImage(objectName)
            }
        } else {
            ToastUtil.showErrorCode(this, resultBean.is_success)
        }
    }

    private fun showLoadFailed() {
        ToastUtil.showCenter(this, resources.getString(R.string.failed_to_get_data))
    }

    private fun goLogin() {
        Router.jumpToLogin(this, true, true)
    }

    /**
     * Passes this screen's context on. It is launched through momentLauncher, so returning from it
     * always reloads the list in onMomentResult.
     */
    private fun openWonderfulMoment() {
        val intent = Intent(this, WonderfulMomentActivity::class.java)
        val bundle = Bundle()
        bundle.putString("deviceId", deviceId)
        bundle.putString("userId", userId)
        bundle.putString("flag", flag)
        bundle.putInt("deviceType", deviceType)
        bundle.putInt("permissionStatus", permissionStatus)
        bundle.putInt("collect", collect)
        intent.putExtras(bundle)
        momentLauncher?.launch(intent)
    }

    /**
     * Used while the header is collapsed: black icons, black title and dark status bar text over
     * the toolbar.
     */
    private fun setDarkTitle() {
        titleLayout?.setLeftImageResource(R.drawable.titlebar_back_black)
        titleLayout?.setMiddleTextColor(resources.getColor(R.color.basis_black, null))
        titleLayout?.setRightImageResource(R.drawable.titlebar_setting_black)
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init()
    }

    /**
     * Disk caching is off, so every load fetches the picture again. The placeholder and the error
     * image are both the default header drawable.
     */
    private fun loadHeaderImage(filePath: String?) {
        try {
            backgroundView?.let { target ->
                GlideProvider.getRequestManager(this)
                    ?.load(filePath)
                    ?.diskCacheStrategy(DiskCacheStrategy.NONE)
                    ?.placeholder(R.drawable.album_header)
                    ?.error(R.drawable.album_header)
                    ?.centerCrop()
                    ?.into(target)
            }
        } catch (error: Exception) {
            val msg = error.message
            "时光相册加载顶部图片出现异常:[$msg]"
        }
    }

    /**
     * Used while the header is fully expanded: white icons, white title and light status bar text
     * over the picture.
     */
    private fun setLightTitle() {
        titleLayout?.setLeftImageResource(R.drawable.titlebar_back_white)
        titleLayout?.setMiddleTextColor(resources.getColor(R.color.white, null))
        titleLayout?.setRightImageResource(R.drawable.titlebar_setting_white)
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).init()
    }

    companion object {
        internal fun onPickerSource(target: BabyAlbumActivity, source: Int) {
            target.pickImage(source)
        }

        /**
         * Code 4 shows the list, enables header scrolling and rebinds all of dataList. Code 5 only
         * shows the toast. Code 6 hides the list and shows the empty view. Any other code does
         * nothing.
         */
        internal fun handleMessage(target: BabyAlbumActivity, msg: Message): Boolean {
            when (msg.what) {
                4 -> {
                    target.emptyView?.visibility = View.GONE
                    target.refreshLayout?.visibility = View.VISIBLE
                    target.setScrollEnabled(true)
                    target.adapter?.setNewData(target.dataList)
                }
                5 -> {
                    ToastUtil.showCenter(target, target.resources.getString(R.string.baby_no_more_wonderful))
                }
                6 -> {
                    target.emptyView?.visibility = View.VISIBLE
                    target.refreshLayout?.visibility = View.GONE
                }
            }
            // Returning false lets the Handler's own handleMessage run too; a plain Handler does
            // nothing there.
            return false
        }

        internal fun setImagePath(target: BabyAlbumActivity, path: String?) {
            target.imagePath = path
        }

        /**
         * The image is compressed only when the camera returned RESULT_OK and a path was reported
         * earlier. A cancelled capture does nothing.
         */
        internal fun onCameraResult(target: BabyAlbumActivity, result: ActivityResult) {
            val path = target.imagePath
            if (path != null && result.resultCode == Activity.RESULT_OK) target.compressImage(path)
        }

        /**
         * The result code is not checked. A cancelled pick carries no uri and is skipped.
         */
        internal fun onAlbumResult(target: BabyAlbumActivity, result: ActivityResult?) {
            val uri = result?.data?.data
            if (uri != null) {
                target.compressImage(ImagePickHelper.getFilePathFromUri(target, uri))
            }
        }

        /**
         * An offset of exactly 0 means the header is fully expanded. Any collapse, even one pixel,
         * switches to the dark title.
         */
        internal fun onOffsetChanged(target: BabyAlbumActivity, layout: AppBarLayout, verticalOffset: Int) {
            if (verticalOffset == 0) target.setLightTitle() else target.setDarkTitle()
        }

        internal fun getAllText(target: BabyAlbumActivity): String? {
            return target.allText
        }

        internal fun getPage(target: BabyAlbumActivity): Int {
            return target.page
        }

        internal fun getDataList(target: BabyAlbumActivity): MutableList<BabyMarvellousBean.DataBeanX.DataBean> {
            return target.dataList
        }

        internal fun getDateTv(target: BabyAlbumActivity): TextView? {
            return target.dateTv
        }

        internal fun loadMarvellous(target: BabyAlbumActivity, pageNo: String, constellationTime: String) {
            target.loadMarvellousPage(pageNo, constellationTime)
        }

        internal fun ignoreError(t: Throwable) {
        }

        internal fun showHeaderImage(target: BabyAlbumActivity, filePath: String?) {
            target.loadHeaderImage(filePath)
        }

        /**
         * Each pull asks for the next page under the current filter. dateTv text "Y.M" is sent as
         * "Y-M", while the "all" label sends an empty time. The spinner shows until the request
         * ends.
         */
        internal fun onRefresh(target: BabyAlbumActivity, event: RefreshLayout) {
            target.showLoading()
            target.page++
            val startTime = target.page.toString()
            val constellationTime =
                if (target.dateTv?.text?.toString() == target.allText) {
                    ""
                } else {
                    target.dateTv!!.text.toString().replace(".", "-")
                }
            target.loadMarvellousPage(startTime, constellationTime)
        }

        /**
         * dateTv text "Y.M" splits into year and month to preselect both columns. The "all" label
         * instead preselects the "all" year with "-" as the month.
         */
        internal fun onDateClick(target: BabyAlbumActivity, v: View) {
            val data = if (target.dateTv!!.text.toString().contains(".")) {
                target.dateTv!!.text.toString().split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            } else {
                arrayOf(target.allText, "-")
            }
            val dialog = TimeRangeDialog.create(target)
                .setTitles("", "", 0)
                .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), ContextCompat.getColor(target, R.color.dialog_cancel_color))
                .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), ContextCompat.getColor(target, R.color.growth_tips_color))
                .setTimeData(target.yearList, target.monthList, target.yearList.indexOf(data[0]), target.monthList.indexOf(data[1]))
                .setListener(PickerCallback(target))
            dialog.show(target)
        }

        /**
         * Stores the group index for a later "deleteAlbum" event. The clip list reaches the
         * preview through the application object rather than the bundle.
         */
        internal fun openPreview(
            target: BabyAlbumActivity,
            selectedPos: Int,
            selected: Int,
            data: ArrayList<*>?
        ) {
            target.selectedPos = selectedPos
            BaseApplication.getInstance().setDayClipsList(data as ArrayList<DayClipsDetailsBean>?)
            val bundle = Bundle().apply {
                putInt("selectPos", selected)
                putInt("permissionStatus", target.permissionStatus)
                putInt("collect", target.collect)
                putInt("deviceType", target.deviceType)
                putString("deviceId", target.deviceId)
                putBoolean("isOnlyView", false)
            }
            ActivityNavigator.start(target, BabyAlbumPreviewActivity::class.java, bundle)
        }

        /**
         * Runs whatever result the moment screen returned: it clears the list, resets page and the
         * filter label, then reloads page 1 for all months.
         */
        internal fun onMomentResult(target: BabyAlbumActivity, result: ActivityResult) {
            target.dataList.clear()
            target.page = 1
            target.showLoading()
            target.dateTv?.text = target.allText
            target.loadMarvellousPage(target.page.toString(), "")
        }

        internal fun onSettingChosen(target: BabyAlbumActivity, index: Int) {
            if (index == 0) {
                target.openWonderfulMoment()
            } else {
                target.showSettingDialog()
            }
        }

        internal fun onBackClick(target: BabyAlbumActivity, view: View) {
            target.finish()
        }

        internal fun onBackgroundClick(target: BabyAlbumActivity, view: View) {
            target.showPickDialog()
        }

        internal fun setPage(target: BabyAlbumActivity, page: Int) {
            target.page = page
        }

        internal fun dispatchNoNet(target: BabyAlbumActivity) {
            target.dispatchNoNetToast()
        }

        internal fun dispatchUpload(target: BabyAlbumActivity, uploadedPath: String?, albumFileName: String) {
            target.uploadAlbum(uploadedPath, albumFileName)
        }

        /**
         * Only the last five digits of the clock are kept: a value ending in 123456 gives
         * "album_23456.jpg" under "<userId>/album/".
         */
        internal fun onImageCompressed(target: BabyAlbumActivity, file: File) {
            val albumFileName = "${target.userId}/album/album_${System.currentTimeMillis() % 100000}.jpg"
            // The upload runs on the IO dispatcher because OssUtils.uploadAndGetUrl returns its result
            // directly. The compressed temp file is deleted after the upload whatever it returned,
            // and the result is then handed to uploadAlbum from that background thread.
            target.lifecycleScope.launch(Dispatchers.IO) {
                val uploadedPath = OssUtils.uploadAndGetUrl(file, albumFileName)
                FileUtils.delete(file)
                dispatchUpload(target, uploadedPath, albumFileName)
            }
        }

        internal fun dispatchAlbumInfo(target: BabyAlbumActivity, objectName: String?, resultBean: AlbumOssBean?) {
            target.handleAlbumInfo(objectName, resultBean)
        }
    }

    /**
     * Confirms or cancels the month picker. A confirm restarts paging at page 1 with an empty list
     * before the new request.
     */
    private class PickerCallback(private val activity: BabyAlbumActivity) :
        TimeRangeDialog.OnTimeRangeSetListener {
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
        }

        override fun onConfirm(
            dialog: Dialog,
            leftData: String,
            rightData: String,
            leftPosition: Int,
            rightPosition: Int
        ) {
            dialog.dismiss()
            setPage(activity, 1)
            activity.showLoading()
            getDataList(activity).clear()
            val result =
                if (leftData != getAllText(activity) && rightData != "-") {
                    loadMarvellous(activity, getPage(activity).toString(), "$leftData-$rightData")
                    "$leftData.$rightData"
                } else {
                    loadMarvellous(activity, getPage(activity).toString(), "")
                    "${getAllText(activity)}"
                }
            getDateTv(activity)?.text = result
        }
    }
}
