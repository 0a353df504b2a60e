/*
 * Runs the cloud-storage home screen. It chooses which linked account to show, gets that account's
 * membership state, and uses that state to decide which panels, banners and buttons appear and
 * which actions may open. The account request leads to a scan for a usable membership, then
 * userDataSet and loadVipInfo. VIP data coming back through the VipApp LiveData observers reaches
 * setUserVip. That method writes the shared CloudApp.vipStatus and CloudApp.expirationType,
 * redraws the banners and layout, and reloads albums and directories. Upload records watched from
 * the database drive a progress overlay and pull a refresh once every record has settled. Payment
 * runs from the renewal dialog to the pay dialog, then the result dialog, then a delayed VIP
 * refresh.
 */
package com.bridarex.cloud.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.CenterDrawableTextView
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cloud.R
import com.bridarex.cloud.activity.CloudAlbumActivity
import com.bridarex.cloud.activity.CloudAllActivity
import com.bridarex.cloud.activity.CloudDirDetailActivity
import com.bridarex.cloud.activity.CloudInviteActivity
import com.bridarex.cloud.activity.CloudRecycleBinActivity
import com.bridarex.cloud.activity.CloudStorageActivity
import com.bridarex.cloud.adapter.CloudAlbumAdapter
import com.bridarex.cloud.adapter.CloudMainDirAdapter
import com.bridarex.cloud.base.CloudApp
import com.bridarex.cloud.data.AccountData
import com.bridarex.cloud.data.AlbumInfo
import com.bridarex.cloud.data.DirInfo
import com.bridarex.cloud.database.UploadUtils
import com.bridarex.cloud.manager.AccountHelper
import com.bridarex.cloud.manager.LoadViewUtils
import com.bridarex.cloud.manager.OssFileUtils
import com.bridarex.vip.activity.VipMainActivity
import com.bridarex.vip.app.VipApp
import com.bridarex.vip.data.PermissionData
import com.bridarex.vip.data.UserVipData
import com.bridarex.vip.data.VipCardInfo
import com.bridarex.vip.dialog.PayDialog
import com.bridarex.vip.dialog.PayResultDialog
import com.bridarex.vip.dialog.RenewDialog
import com.bridarex.vip.http.HttpUtils
import com.bridarex.vip.manager.DataUtils
import com.bridarex.vip.manager.ExpirationType
import com.bridarex.vip.manager.PayType
import com.bridarex.vip.manager.PayUtils
import app.dialog.AccountSelectDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 云盘主界面
 */
class CloudMainFragment : BaseFragment<BaseActivity2>() {

    private var refreshLayout: SmartRefreshLayout? = null
    private var albumRecyclerView: RecyclerView? = null
    private var albumAdapter: CloudAlbumAdapter? = null
    private var changeAccountView: CenterDrawableTextView? = null
    private var myDirLayout: LinearLayout? = null
    private var forbiddenLayout: LinearLayout? = null
    private var emptyLayout: LinearLayout? = null
    private var emptyToUploadCard: CardView? = null
    private var vipToRenewCard: CardView? = null
    private var userHeadImage: AppCompatImageView? = null
    private var expireLayout: RelativeLayout? = null
    private var expireView: TextView? = null
    private var openVipLayout: RelativeLayout? = null
    private var dirAdapter: CloudMainDirAdapter? = null
    private var collectView: AppCompatTextView? = null
    private var collectTitleView: TextView? = null
    private var uploadView: AppCompatTextView? = null
    private var inviteView: AppCompatTextView? = null
    private var deleteView: AppCompatTextView? = null
    private var bulkOperationView: AppCompatTextView? = null
    private var phoneView: AppCompatTextView? = null

    /**
     * Accumulates album pages across load-more calls; it is cleared on every non-load-more
     * request.
     */
    private val albumList = ArrayList<AlbumInfo>()
    private val accountList = ArrayList<AccountData>()
    private val dirList = ArrayList<DirInfo>()
    /**
     * One-based page index: set to 1 on refresh, incremented before a load-more request, and
     * stepped back when a page comes back empty.
     */
    private var pageNumber = 1
    /**
     * Counts idle scroll stops while the last directory item is visible; the second such stop
     * opens storage.
     */
    private var dirPage = 0
    /**
     * Re-queries VIP state whenever the VIP page returns, whatever its result code.
     */
    private var vipLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Shared by directory detail and every page opened through startActivityWithUser; albums and
     * directories reload on any return.
     */
    private var dirLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Passed to the album adapter; albums and directories reload only when the opened page returns
     * RESULT_OK.
     */
    private var accountLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Index into accountList. userDataSet clamps it to the list size before use.
     */
    private var accountPosition = 0//账号的下标
    private val loadViewUtils = LoadViewUtils()
    /**
     * Empty until userDataSet selects an account. loadAlbums, loadVipInfo and showVipCardDialog do
     * nothing while it is empty.
     */
    private var userId = ""
    /**
     * Phone of the selected account, used for renewal and payment. Set together with userId.
     */
    private var userPhone: String = ""

    /**
     * Used until permissionLiveData emits a non-null value; setPermission then replaces it.
     * Renewal and the pay-result dialog read deadlineDay and systemTimestamp from it.
     */
    private var permissionData: PermissionData = PermissionData(
        false,
        "",
        "",
        System.currentTimeMillis().toString()
    )

    override fun getLayoutId() = R.layout.cloud_activity_main

    override fun initViews() {
        super.initViews()
        // Loading the accounts starts the chain that ends in loadVipInfo, so VIP and album data
        // need this call first.
        baseActivity?.let { accountList(it) }

        //VIP数据
        VipApp.vipLiveData.observe(this) { vipData ->
            setUserVip(vipData)
        }

        //权限数据
        VipApp.permissionLiveData.observe(this) { vipData ->
            setPermission(vipData)
        }

        // Routes to the same handler as vipLiveData, so whichever VIP stream emits last decides
        // the screen state.
        VipApp.shareVipLiveData.observe(this) { vipData ->
            setUserVip(vipData)
        }

        VipApp.permissionLiveData.observe(this) { vipData ->
            setPermission(vipData)
        }
        baseActivity?.let {
           // Every change to the upload records table re-runs this summary, so the overlay tracks
           // uploads started from other pages too.
           val livData =  UploadUtils.observeAllRecords(it)
            livData.observe(this) { recordList ->
               val totalCount = recordList?.size ?: 0
               // Status 2 counts as success and -1 as failure; any other status counts as still in
               // progress.
               val successCount = recordList?.count { it.uploadStatus == 2 } ?: 0
               val failCount = recordList?.count { it.uploadStatus == -1 } ?: 0
               //完成+失败=总数
               if (totalCount > 0) {
                   // All records settled. Example: 10 records, 7 succeeded and 3 failed gives
                   // showUploadResult(3, 70); with no failures the overlay simply completes.
                   if (successCount + failCount == totalCount) {
                       if (failCount>0) {
                           loadViewUtils.showUploadResult(failCount,successCount*100/totalCount)
                       }else{
                           loadViewUtils.complete()
                       }
                       // autoRefresh fires the refresh listener, which reloads the whole account
                       // chain, so finished uploads show up in the album list.
                       refreshLayout?.autoRefresh()
                   } else {
                       // showLoading runs only on the first in-progress emission; later emissions
                       // only move the progress bar.
                       if (!loadViewUtils.loading) {
                           loadViewUtils.showLoading()
                       }
                       // Integer percentage of succeeded records. Example: 4 of 10 gives 40, and 1
                       // of 3 truncates to 33.
                       loadViewUtils.setProgress(successCount*100/totalCount)
                   }
               } else {
                   // No records at all: hide the overlay and refresh, so an emptied queue still
                   // updates the list.
                   loadViewUtils.complete()
                   refreshLayout?.autoRefresh()
               }
            }
        }

    }


    override fun onFirstResumeInit() {
        super.onFirstResumeInit()
        // Makes the status bar transparent with dark icons and hides the navigation bar. initData
        // pushes the title bar down to make up for the transparent status bar.
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()

    }

    override fun initData() {
        super.initData()
        // 获取 titleBar 并设置其 topMargin
        val titleBar = findViewById<RelativeLayout>(R.id.titleLayout)
        // The title bar is placed under the transparent status bar by giving it a top margin equal
        // to the status bar height. The cast assumes its parent is a ConstraintLayout.
        if (titleBar != null) {
            // 获取当前的布局参数
            val layoutParams = titleBar.layoutParams as ConstraintLayout.LayoutParams
            // 设置 topMargin
            baseActivity?.let { layoutParams.topMargin = ImmersionBar.getStatusBarHeight(it) }

            // 应用修改后的布局参数
            titleBar.layoutParams = layoutParams
        }
        // Registered before initAlbumList runs further down, so the album adapter receives a
        // non-null launcher.
        accountLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                baseActivity?.let { act ->
                    loadAlbums(act, false)
                    loadDirs(act)
                }
            }
        }
        // Any return from the VIP page re-queries the membership, because a purchase there may
        // have changed it.
        vipLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            loadVipInfo()
        }
        // Reloads both lists even on cancel, since the detail and management pages may have moved
        // or deleted items.
        dirLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            baseActivity?.let {
                loadAlbums(it, false)
                loadDirs(it)
            }
        }
        // Hides the title layout's left image, which leaves no back control on this screen.
        findViewById<TitleLayout>(R.id.titleLayout).leftImageView.visibility =
            View.GONE

        emptyLayout = findViewById(R.id.emptyLayout)
        forbiddenLayout = findViewById(R.id.forbiddenLayout)

        collectView = findViewById(R.id.collectView)
        collectTitleView = findViewById(R.id.collectTitleView)
        // Opening storage goes through the type 2 check, which blocks only when the membership has
        // expired or is missing.
        collectView?.setOnClickListener {
            openStorage()
        }

        uploadView = findViewById(R.id.uploadView)
        // Type 1 is the stricter check: it also blocks the Transition period, where it offers
        // renewal instead.
        uploadView?.setOnClickListener {
            // 检查访问权限
            if (!checkAccessAllowed(1)) {
                startActivityWithUser(CloudAlbumActivity::class.java)
            }
        }

        inviteView = findViewById(R.id.inviteView)
        inviteView?.setOnClickListener {
            // 检查访问权限
            if (!checkAccessAllowed(1)) {
                startActivityWithUser(CloudInviteActivity::class.java)
            }
        }

        deleteView = findViewById(R.id.deleteView)
        deleteView?.setOnClickListener {
            // 检查访问权限
            if (!checkAccessAllowed(1)) {
                startActivityWithUser(CloudRecycleBinActivity::class.java)
            }
        }

        bulkOperationView = findViewById(R.id.bulkOperationView)
        // Bulk operations use the looser type 2 check, so they stay open during Transition.
        bulkOperationView?.setOnClickListener {
            // 检查访问权限
            if (!checkAccessAllowed(2)) {
                startActivityWithUser(CloudAllActivity::class.java)
            }
        }

        emptyToUploadCard = findViewById(R.id.emptyToUpload)
        vipToRenewCard = findViewById(R.id.vipToRenew)

        // Same gate and target as the upload entry above.
        emptyToUploadCard?.setOnClickListener {
            // 检查访问权限
            if (!checkAccessAllowed(1)) {
                startActivityWithUser(CloudAlbumActivity::class.java)
            }
        }
        refreshLayout = findViewById(R.id.refreshLayout)
        // Pull-to-refresh reloads accounts and VIP state, not just albums; albums reload once
        // setUserVip runs.
        refreshLayout?.setOnRefreshListener {
            baseActivity?.let { accountList(it) }
        }
        // Load more asks only for the next album page of the current account.
        refreshLayout?.setOnLoadMoreListener {
            baseActivity?.let { loadAlbums(it, true) }
        }

        expireLayout = findViewById(R.id.expireLayout)
        expireView = findViewById(R.id.expireView)
        // Closing hides the banner only until setVipExpirationView shows it again.
        findViewById<AppCompatImageView>(R.id.expireCloseView).setOnClickListener {
            expireLayout?.visibility = View.GONE
        }
        expireView?.setOnClickListener {
            // Goes to the VIP page for the user's own account, or to the renewal dialog for a
            // shared one.
            openVipService()
        }

        openVipLayout = findViewById(R.id.openVipLayout)
        findViewById<AppCompatTextView>(R.id.openView).setOnClickListener {
            openVipService()
        }

        vipToRenewCard?.setOnClickListener {
            openVipService()
        }

        // These setups need the host activity. They run after the launchers are assigned because
        // the album adapter takes accountLauncher.
        baseActivity?.let {
            //收藏夹
            initAlbumList(it)
            // 顶部配置
            initTopViews(it)
            initDirList(it)
            // Binds the upload progress overlay used by the upload-record observer in initViews.
            loadViewUtils.init(
                it,
                findViewById<RelativeLayout>(R.id.loadingLayout),
            )
        }
        //设置部分文字 字体更小一些 10sp
        val textViewList = findViewById<LinearLayout>(R.id.cloudTitleLayout)
        // Every child of cloudTitleLayout must be a TextView; the cast throws for any other child
        // type.
        if (textViewList != null) {
            for (i in 0 until textViewList.childCount) {
                val tv: TextView = textViewList.getChildAt(i) as TextView
                tv.textSize = 10f
            }
        }
    }


    /**
     * 加载账户列表
     */
    fun accountList(activity: Activity) {
        // Index 0 is always the user's own account from AccountHelper; shared accounts from the
        // server are appended after it.
        accountList.clear()
        accountList.add(AccountHelper.getAccountData())
        // On success the accounts are scanned for a usable membership. On failure only the own
        // account remains and is shown.
        com.bridarex.cloud.http.HttpUtils.getAccountList(
            activity,
            {
                accountList.addAll(it)
                // Starts the scan at index 0. The first account that passes becomes the selection;
                // otherwise index 0 is used. Both paths end in userDataSet and loadVipInfo.
                checkVipPermissionAndSetup(0,
                    // 找到VIP账号
                    onFoundVip = { position ->
                        accountPosition = position
                        userDataSet()
                        loadVipInfo()
                    },
                    // 没有找到VIP账号，使用第一个账号
                    onNotFound = {
                        accountPosition = 0
                        userDataSet()
                        loadVipInfo()
                    })
            },
            {
                // Keeps the current accountPosition, which userDataSet clamps to 0 because only
                // the own account is in the list.
                userDataSet()
                loadVipInfo()
            })
    }

    /**
     * 初始化收藏夹
     */
    fun initAlbumList(activity: Activity) {
        albumRecyclerView = findViewById(R.id.albumRecyclerView)
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        albumRecyclerView?.layoutManager = layoutManager
        // Starts empty; loadAlbums supplies rows through setNewData.
        albumAdapter = CloudAlbumAdapter(accountLauncher, ArrayList())
        albumRecyclerView?.adapter = albumAdapter
    }

    /**
     * 初始化用户云盘目录
     */
    fun initDirList(activity: Activity) {
        // Hidden or shown by loadDirs depending on account permission and whether any directories
        // exist.
        myDirLayout = findViewById(R.id.myDirLayout)
        // 为标题栏添加点击事件
        val myDirTitleLayout =
            findViewById<RelativeLayout>(R.id.myDirTitleLayout)
        // Tapping the directory header opens full storage, with the same type 2 gate as the
        // collect entry.
        myDirTitleLayout.setOnClickListener {
            openStorage()
        }
        // 初始化云盘目录列表
        val dirRecyclerView = findViewById<RecyclerView>(R.id.dirRecyclerView)
        val dirLayoutManager = LinearLayoutManager(activity)
        dirLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        dirRecyclerView.layoutManager = dirLayoutManager
        // Starts empty; loadDirs fills it.
        dirAdapter = CloudMainDirAdapter(ArrayList())
        dirRecyclerView.adapter = dirAdapter


        // 添加滑动监听，滑到最后一个item后再次停止滑动时打开云盘
        dirRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // With four or fewer directories the over-scroll-to-open gesture is off.
                if (dirList.size <= 4) {
                    return
                }
                // 判断是否滑动到了最后一个item
                if (dirLayoutManager.findLastVisibleItemPosition() == dirList.size - 1) {
                    // 滑动到最后一个item，判断是否停止滑动
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Example: the user flings to the end and the list settles (dirPage 1),
                        // then drags again and it settles (dirPage 2) and storage opens. A first
                        // stop at the end only arms the gesture.
                        dirPage++
                        if (dirPage > 1) {
                           openStorage()
                        }
                    }
                } else {
                    // Scrolling away from the last item disarms the gesture, so the next arrival
                    // at the end needs two stops again.
                    dirPage = 0
                }

            }
        })
        // The tapped position indexes dirList to pass the directory name and its mcdId as "dirId"
        // to the detail page.
        dirAdapter?.setOnItemClickListener { _, _, position ->
            baseActivity?.let {
                val bundle = Bundle()
                bundle.putString("name", dirList[position].name)
                bundle.putString("dirId", dirList[position].mcdId)
                val intent = Intent(it, CloudDirDetailActivity::class.java)
                intent.putExtras(bundle)
                dirLauncher?.launch(intent)
            }
        }
    }

    /**
     * 初始化顶部视图
     */
    fun initTopViews(activity: Activity) {
        changeAccountView = findViewById(R.id.changeAccountView)
        phoneView = findViewById(R.id.phoneView)
        userHeadImage = findViewById(R.id.userHeadView)
        changeAccountView?.setOnClickListener {
            // The dialog gets the account list and the current index. Choosing an account
            // reselects it and re-queries VIP, and setUserVip then reloads albums and directories.
            AccountSelectDialog().show(activity, accountList, accountPosition) { position ->
                accountPosition = position
                userDataSet()
                loadVipInfo()
            }
        }
    }

    /**
     * 查看相册
     */
    fun loadAlbums(activity: Activity, loadMore: Boolean) {
        // Nothing loads until an account has been selected.
        if (userId.isEmpty()) return
        // Load more increments before the request; a refresh resets to page 1 and empties the list
        // so stale rows are not kept.
        if (loadMore) {
            pageNumber++
        } else {
            pageNumber = 1
            albumList.clear()
        }
        // Paired with cancelRequests in both callbacks.
        attachRequests()
        com.bridarex.cloud.http.HttpUtils.getAlbum(
            activity,
            userId,
            pageNumber, 0,
            onSuccess = {
                refreshLayout?.finishRefresh()
                refreshLayout?.finishLoadMore()
                cancelRequests()
                //数据个数
                setCloudStorage(
                    it.imgTotal + it.myCloudImgTotal,
                    it.videoTotal + it.myCloudVideoTotal
                )
                if (it.data.isEmpty()) {
                    // An empty page undoes the earlier increment so the next load-more asks for
                    // the same page again. Example: page 3 comes back empty and pageNumber returns
                    // to 2.
                    if (pageNumber > 0) {
                        pageNumber--
                    } else {
                        pageNumber = 0
                    }
                    // The "no more content" toast appears only for load-more, not for an empty
                    // refresh.
                    if (loadMore) {
                        ToastUtil.showDefault(baseActivity, getString(R.string.baby_no_more_content))
                    }
                    setEmptyViewVisible(albumList.isEmpty())
                    return@getAlbum
                }
                if (CloudApp.expirationType == ExpirationType.Expiration) {
                    // For an expired membership the fetched page is dropped and the counts are
                    // zeroed; the forbidden panel set by accountSet covers the list area.
                    setEmptyViewVisible(albumList.isEmpty())
                    setCloudStorage(0, 0)
                } else {
                    if (!loadMore) albumList.clear() // overlapping refreshes would each add their page
                    // The whole accumulated list goes to the adapter, not just the new page.
                    albumList.addAll(it.data)
                    //收藏夹数据更新
                    albumAdapter?.setNewData(albumList)
                    setEmptyViewVisible(albumList.isEmpty())
                }
            },
            onFailed = {
                if (loadMore) pageNumber--
                cancelRequests()
                refreshLayout?.finishRefresh()
                refreshLayout?.finishLoadMore()
                setEmptyViewVisible(albumList.isEmpty())
                setCloudStorage(0, 0)
            }
        )
    }

    /**
     * 查看目录
     */
    fun loadDirs(activity: Activity) {
        // The flag comes from userDataSet and is true only for the own account. Shared accounts
        // never show the directory strip.
        if (!AccountHelper.getAccountPermission()) {
            myDirLayout?.visibility = View.GONE
            return
        }
        // Replaces the strip with the first result page; there is no paging here.
        com.bridarex.cloud.http.HttpUtils.dirList(
            activity,
            5,
            1,
            {
                // Clears before adding, so repeated reloads do not duplicate entries.
                dirList.clear()
                dirList.addAll(it.data)
                // The header and list are hidden when the account has no directories.
                myDirLayout?.visibility = if (dirList.isEmpty()) View.GONE else View.VISIBLE
                dirAdapter?.setNewData(dirList)

            },
            {
                // A failed request hides the strip instead of leaving stale entries.
                myDirLayout?.visibility = View.GONE
            }
        )
    }

    /**
     * 打开云盘存储
     */
    private fun openStorage() {
        // Blocked when there is no membership or it has expired; a toast has already been shown in
        // that case.
        if (checkAccessAllowed(2)) {
            return
        }
        startActivityWithUser(CloudStorageActivity::class.java)
    }

    /**
     * 携带当前账号打开页面
     */
    private fun startActivityWithUser(clazz: Class<*>) {
        // The selected account's userId goes in the extras, so the opened page works on the
        // account being viewed.
        baseActivity?.let {
            val intent = Intent(it, clazz)
            val bundle = Bundle()
            bundle.putString("userId", userId)
            intent.putExtras(bundle)
            // Launched through dirLauncher, so albums and directories reload when the page
            // returns.
            dirLauncher?.launch(intent)
        }
    }

    /**
     * VIP 服务
     */
    private fun openVipService() {
        // Only the signed-in user can manage their own membership page.
        if (AccountHelper.isCurrentUser(userId)) {
            //是自己
            baseActivity?.let {
                // vipLauncher re-queries VIP state when this page closes.
                vipLauncher?.launch(Intent(it, VipMainActivity::class.java))
            }
        } else {
            showVipCardDialog(permissionData.deadlineDay)//为当前查看账号的手机号续费会员
        }
    }

    /**
     * 依次检查每个账户直到找到VIP账号
     */
    private fun checkVipPermissionAndSetup(
        currentIndex: Int,
        onFoundVip: (Int) -> Unit,      // 当找到VIP账号时的回调，参数为账户索引
        onNotFound: (Int) -> Unit       // 当所有账号都不是VIP时的回调，参数为账户个数
    ) {
        // Recursion moves forward one account per completed request, so accounts are checked in
        // order and never in parallel.
        if (currentIndex == accountList.size) {
            // 遍历完所有账号，没有找到VIP
            onNotFound(accountList.size)
            return
        }
        // This local puid shadows the userId field; the field is not changed during the scan.
        val userId = accountList[currentIndex].puid
        // 请求当前账户的VIP权限
        HttpUtils.getVipStatus(
            userId,
            { vipData ->
                if (vipData == null) {
                    // 此账号无VIP数据，检查下一个
                    checkVipPermissionAndSetup(currentIndex + 1, onFoundVip, onNotFound)
                    return@getVipStatus
                }
                // Writes the global status for each account examined. After the scan it reflects
                // the last account checked, until setUserVip overwrites it.
                if (vipData.isMemberExpiration) {
                    CloudApp.vipStatus = 0
                } else {
                    CloudApp.vipStatus = 1
                }
                val expirationTime = vipData.memberExpirationTime
                // An account with no expiration time cannot be the chosen one; move on.
                if (expirationTime == null || expirationTime.isEmpty()) {
                    // 此账号无有效到期时间，检查下一个
                    checkVipPermissionAndSetup(currentIndex + 1, onFoundVip, onNotFound)
                    return@getVipStatus
                }

                // Classifies the expiration time against the server timestamp from the same
                // response, not the device clock.
                val expType = DataUtils.getExpirationType(
                    vipData.memberExpirationTime,
                    vipData.systemTimestamp
                )
                // Initial is treated as unusable, the same as having no membership.
                if (expType == ExpirationType.Initial) {
                    // 此账号VIP已到期，检查下一个
                    checkVipPermissionAndSetup(currentIndex + 1, onFoundVip, onNotFound)
                    return@getVipStatus
                }
                // 找到有效VIP账号，设置默认选中
                onFoundVip(currentIndex)

            },
            {
                // On request failure the scan skips to the next account, so one failing account
                // does not stop the search.
                if (currentIndex == accountList.size) {
                    onNotFound(accountList.size)
                } else {
                    // 请求失败，检查下一个
                    checkVipPermissionAndSetup(currentIndex + 1, onFoundVip, onNotFound)
                }
            })
    }

    /**
     * 用户VIP数据
     */
    private fun setUserVip(memberInfo: UserVipData?) {
        // A null emission changes nothing, so the previous state and layout stay.
        if (null == memberInfo) {
            return
        }
        // First guess from the server flag: expired gives 0, otherwise 1. The checks below can
        // lower it to -1.
        if (memberInfo.isMemberExpiration) {
            CloudApp.vipStatus = 0
        } else {
            CloudApp.vipStatus = 1
        }
        val expirationTime = memberInfo.memberExpirationTime
        // A missing expiration time means no membership (-1) whatever the flag said.
        if (expirationTime == null || expirationTime.isEmpty()) {
            CloudApp.vipStatus = -1
        } else {
            // CloudApp.expirationType is written only in this branch; with no expiration time it
            // keeps whatever value it had.
            val expType = DataUtils.getExpirationType(
                memberInfo.memberExpirationTime,
                memberInfo.systemTimestamp
            )
            CloudApp.expirationType = expType
            // Initial is shown as "no membership": the open-VIP panel appears instead of expiry
            // banners.
            if (CloudApp.expirationType == ExpirationType.Initial) {
                CloudApp.vipStatus = -1
            }
        }
        // 处理到期提示
        setVipExpirationView()
        //按会员状态更新界面
        accountSet()

        // Albums and directories reload after the global state is written, because loadAlbums
        // reads CloudApp.expirationType.
        baseActivity?.let { loadAlbums(it, false) }

        baseActivity?.let { loadDirs(it) }
    }

    /**
     * 设置当前展示的用户信息
     */
    private fun userDataSet() {
        // Clamps a stale index after the list shrinks. Example: index 2 with a one-entry list
        // becomes 0.
        accountPosition = Math.min(accountPosition, accountList.size - 1)
        // 更新账号权限管理
        val currentAccount = accountList[accountPosition]

        // An account whose pphone equals its phone is treated as owned; only then are the invite
        // and recycle-bin entries shown.
        val accountPermissions = currentAccount.pphone == currentAccount.phone
        if (accountPermissions) {
            inviteView?.visibility = View.VISIBLE
            deleteView?.visibility = View.VISIBLE
        } else {
            inviteView?.visibility = View.GONE
            deleteView?.visibility = View.GONE
        }
        // loadDirs reads this flag to decide whether the directory strip is allowed.
        AccountHelper.setAccountPermission(accountPermissions)
        //存储当前选中的账号信息
        userId = currentAccount.puid
        // userId and userPhone change together here, the only place either is set.
        userPhone = currentAccount.pphone

        // Posted so the marquee setup runs after layout. isSelected must be true for a marquee
        // TextView to scroll, and maxEms keeps the name narrow.
        phoneView?.post {
            phoneView?.text = currentAccount.shareName
            phoneView?.ellipsize = TextUtils.TruncateAt.MARQUEE
            phoneView?.isSingleLine = true
            phoneView?.isSelected = true
            phoneView?.isFocusableInTouchMode = true
            phoneView?.isFocusable = true
            phoneView?.maxLines = 1
            phoneView?.maxEms = 5
        }

        // 加载头像
        userHeadImage?.let {
            // The head image is cached locally first, then loaded by Glide with a circle crop; the
            // app icon stands in while loading or on error.
            OssFileUtils.cacheHeadImage(currentAccount.pimg) { localPath ->
                GlideProvider.getRequestManager(baseActivity)?.load(localPath)?.placeholder(R.drawable.app_icon)
                    ?.error(R.drawable.app_icon)?.circleCrop()?.into(it)
            }
        }
    }

    /**
     * 设置权限
     */
    private fun setPermission(data: PermissionData?) {
        // Null emissions are ignored, so the last non-null permission data stays in use.
        if (null == data) {
            return
        }
        permissionData = data
    }

    /**
     * 设置到期按钮状态
     */
    private fun setVipExpirationView() {
        // 0 is the expired-flag state, 1 an active membership, and anything else (-1) no
        // membership.
        when (CloudApp.vipStatus) {
            0 -> {
                // Under Expiration the forbidden panel from accountSet carries the message, so the
                // banner stays hidden. Otherwise it shows only for the user's own account.
                openVipLayout?.visibility = View.GONE
                if (CloudApp.expirationType == ExpirationType.Expiration) {
                    expireLayout?.visibility = View.GONE
                } else {
                    if (!AccountHelper.isCurrentUser(userId)) {
                        expireLayout?.visibility = View.GONE
                    } else {
                        expireLayout?.visibility = View.VISIBLE
                        expireView?.text =
                            buildRenewLink(
                                getString(R.string.vip_expiration),
                                getString(R.string.vip_renew)
                            )
                    }
                }
            }

            // An active membership shows a renewal banner only when it is Nearly expired.
            1 -> {
                openVipLayout?.visibility = View.GONE
                expireLayout?.visibility =
                    if (CloudApp.expirationType == ExpirationType.Nearly)
                    View.VISIBLE
                    else
                        View.GONE
                if (CloudApp.expirationType == ExpirationType.Nearly) {
                    // Shared accounts never get the banner, because renewal from here goes through
                    // the viewer's own VIP page.
                    if (!AccountHelper.isCurrentUser(userId)) {
                        expireLayout?.visibility = View.GONE
                    } else {
                        expireView?.text = buildRenewLink(
                            getString(R.string.vip_will_expiration),
                            getString(R.string.vip_to_renew)
                        )
                    }
                }
            }

            else -> {
                // No membership: the banner is replaced by the open-VIP panel.
                expireLayout?.visibility = View.GONE
                openVipLayout?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 检查是否允许访问
     * @param type 检查类型：1-过渡期及到期都拦截，2-仅到期拦截
     * @return true表示不允许访问（已显示相应提示），false表示允许访问
     */
    private fun checkAccessAllowed(type: Int): Boolean {
        // An active membership passes every check, whatever the expiration type.
        if (CloudApp.vipStatus == 1) {
            return false
        }
        // 检查VIP状态
        if (CloudApp.vipStatus == -1) {
            // No membership blocks both check types.
            ToastUtil.showCenter(baseActivity, getString(R.string.vip_open_tips))
            return true // 非VIP用户，不允许访问
        }

        // 检查到期状态
        when (type) {
            1 -> {
                // Relies on ExpirationType ordering: Transition and any later value block type 1.
                // Transition offers renewal; later values only show a toast.
                if (CloudApp.expirationType >= ExpirationType.Transition) {
                    if (CloudApp.expirationType == ExpirationType.Transition) {
                        showVipCardDialog(permissionData.deadlineDay)
                    } else {
                        ToastUtil.showCenter(baseActivity, getString(R.string.cloud_forbidden))
                    }
                    return true
                }
            }

            // A status of 0 with any type other than Expiration, such as Transition, still passes
            // here.
            2 -> {
                // 类型2只拦截已到期
                if (CloudApp.expirationType == ExpirationType.Expiration) {
                    ToastUtil.showCenter(baseActivity, getString(R.string.cloud_forbidden))
                    return true
                }
            }
        }
        // 所有检查都通过，允许访问
        return false
    }

    /**
     * The album list hides when empty. The forbidden panel takes priority, so the empty panel
     * never shows over it.
     */
    private fun setEmptyViewVisible(isEmpty: Boolean) {
        albumRecyclerView?.visibility = if (isEmpty) View.GONE else View.VISIBLE
        if (forbiddenLayout?.visibility == View.VISIBLE) {
            emptyLayout?.visibility = View.GONE
        } else {
            emptyLayout?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        }
    }

    /**
     * 根据会员状态更新界面
     */
    private fun accountSet() {
        // Checked in order: no membership, then Transition, then Expiration, then every other
        // state. vipStatus -1 wins even if expirationType holds an old value.
        if (CloudApp.vipStatus == -1) {
            emptyToUploadCard?.visibility = View.GONE
            forbiddenLayout?.visibility = View.GONE
            if (AccountHelper.isCurrentUser(userId)) {
                // The own account keeps upload and collect enabled and sees the open-VIP panel. A
                // shared account with no membership gets both disabled.
                setButtonsEnabled(true, true)
                openVipLayout?.visibility = View.VISIBLE
            } else {
                setButtonsEnabled(false, false)
                openVipLayout?.visibility = View.GONE
            }
        } else if (CloudApp.expirationType == ExpirationType.Transition) {
            forbiddenLayout?.visibility = View.GONE
            albumRecyclerView?.visibility = View.VISIBLE
            if (AccountHelper.isCurrentUser(userId)) {
                setButtonsEnabled(true, true)
                emptyToUploadCard?.visibility = View.VISIBLE
            } else {
                // In Transition a shared account can browse through collect but cannot upload.
                setButtonsEnabled(false, true)
                emptyToUploadCard?.visibility = View.GONE
            }
        } else if (CloudApp.expirationType == ExpirationType.Expiration) {
            // Expired: the forbidden panel replaces both the list and the empty state. Only the
            // own account gets the renew card.
            forbiddenLayout?.visibility = View.VISIBLE
            albumRecyclerView?.visibility = View.GONE
            emptyLayout?.visibility = View.GONE
            if (AccountHelper.isCurrentUser(userId)) {
                setButtonsEnabled(true, true)
                vipToRenewCard?.visibility = View.VISIBLE
            } else {
                setButtonsEnabled(false, false)
                vipToRenewCard?.visibility = View.GONE
            }
        } else {
            // Active with no special expiration state: everything is enabled and the forbidden
            // panel is hidden.
            setButtonsEnabled(true, true)
            albumRecyclerView?.visibility = View.VISIBLE
            emptyToUploadCard?.visibility = View.VISIBLE
            forbiddenLayout?.visibility = View.GONE
        }
    }

    /**
     * 设置存储量
     */
    private fun setCloudStorage(imageTotal: Int, videoTotal: Int) {
        // Example: 12 pictures and 3 videos show the picture label, 12, then the video label, 3,
        // separated by spaces.
        collectTitleView?.text =
            getString(R.string.cloud_picture) + " " + imageTotal + "      " + getString(
                R.string.cloud_video
            ) + " " + videoTotal
    }

    /**
     * 设置按钮是否可被点击
     */
    private fun setButtonsEnabled(inviteEnable: Boolean, collectEnable: Boolean) {
        // inviteEnable governs uploadView and collectEnable governs collectView. Disabled entries
        // are also greyed, since isEnabled alone does not change the text color.
        uploadView?.isEnabled = inviteEnable
        uploadView?.setTextColor(
            resources.getColor(
                if (inviteEnable) R.color.basis_black else R.color.basis_gray,
                null
            )
        )
        collectView?.isEnabled = collectEnable
        collectView?.setTextColor(
            resources.getColor(
                if (collectEnable) R.color.basis_black else R.color.basis_gray,
                null
            )
        )
    }

    /**
     * 开通VIP提醒窗
     */
    private fun showVipCardDialog(dayString: String) {
        // Without a selected account's phone and id the renewal dialog does not open, with no
        // message.
        if (userPhone.isEmpty() || userId.isEmpty()) {
            return
        }
        baseActivity?.let {
            // The chosen product goes to the payment dialog; dayString is passed through
            // unchanged.
            RenewDialog().show(it, userPhone) { productInfo ->
                //展示支付方式
                showPaymentDialog(it, dayString, productInfo)
            }
        }

    }

    /**
     * 会员支付方式对话框
     */
    private fun showPaymentDialog(
        activity: BaseActivity2,
        dayString: String,
        vipCardInfo: VipCardInfo
    ) {
        val price = vipCardInfo.price
        val deadlineDay = vipCardInfo.deadlineDay
        val name = vipCardInfo.name
        val id = vipCardInfo.id
        // The order type sent to payment is the card name and label joined by an underscore.
        val type = "${vipCardInfo.name}_${vipCardInfo.label}"
        PayDialog().show(activity, dayString, price, deadlineDay) { payType ->

            attachRequests()
            // The success callback is registered before pay runs so the result is handled; it also
            // ends the request state begun just above.
            PayUtils.setOnSuccess { paySuccess ->
                cancelRequests()
                // The card price is passed to the result dialog as vipMonth.
                val vipMonth = price
                showPayResultDialog(vipMonth, payType, paySuccess)
            }
            // The selected account's userId fills two arguments, so the purchase applies to the
            // account being viewed, not necessarily the signed-in user.
            PayUtils.pay(activity, payType, name, userId, id.toString(), type, price.toString(), userPhone, userId)
        }

    }

    /**
     * 会员支付结果对话框  :paySuccess  金额、购买方式、成功还是失败
     */
    private fun showPayResultDialog(vipMonth: Double, payType: PayType, paySuccess: Boolean) {
        // The buyer counts as new when there is no deadline or the deadline classifies as Initial.
        var isNewUser = false
        if (permissionData.deadlineDay.isEmpty()) {
            isNewUser = true
        } else {
            if (DataUtils.getExpirationType(
                    permissionData.deadlineDay,
                    permissionData.systemTimestamp
                ) == ExpirationType.Initial
            ) {
                //会员已到期 变为新用户
                isNewUser = true
            }
        }
        baseActivity?.let {
            // Compares the stored signed-in uid with the viewed account to tell the dialog whose
            // membership was bought.
            val isMine = SpUtils.get(it, "USERUID") == userId

            PayResultDialog().show(
                it,
                isMine,
                isNewUser,
                vipMonth,
                paySuccess, payType,
                {
                    // Re-queries VIP state after a delay so the screen picks up the purchase.
                    refreshVipStatus()
                },
                {
                    //续费
                    showVipCardDialog(permissionData.deadlineDay)
                }, {
                    // On dismissal the membership is re-queried only after a successful payment.
                    if (paySuccess) {
                        refreshVipStatus()
                    }
                })
        }
    }

    /**
     * 检查会员状态变更
     */
    private fun refreshVipStatus() {
        // Waits 2000 ms before re-querying the membership.
        MainScope().launch(Dispatchers.IO) {
            delay(2000) // 等待2秒
            loadVipInfo()
        }
    }

    /**
     * VIP数据实时刷新
     */
    private fun loadVipInfo() {
        // Skipped until an account is selected.
        if (userId.isEmpty()) {
            return
        }
        // VIP数据实时刷新
        baseActivity?.let {
            // Both refreshes use the selected account's userId; their results reach setPermission
            // and setUserVip through the observers in initViews.
            VipApp.checkPermission(it, userId)
            VipApp.refreshVip(it, userId, true)
        }
    }


    /**
     * 构建带下划线的续费链接
     */
    private fun buildRenewLink(prefix: String, renewText: String): Spanned {
        // 使用HTML格式创建带下划线的文本
        val htmlText = "${prefix}<u>$renewText</u>>"
        // Legacy-mode HTML parsing turns the u tags into an underline span, so only the renew
        // wording is underlined after the plain prefix.
        return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY, null, null)
    }
}
