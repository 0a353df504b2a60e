/*
 * The home tab of MainActivity: it fetches the signed-in user's baby info, device groups, devices,
 * sales, live broadcasts, crowdfunding and invites, and turns them into a header, a horizontal
 * baby card list and a tab strip backed by a ViewPager2 of child pages. A full reload runs
 * loadBabyInfo, then loadDeviceGroups, then loadDevices, whose success path calls
 * processDeviceList and refreshPages; refreshPages in turn runs clearPages, filterGroups and
 * buildGroupTabs and hands the result to HomePagerAdapter. The fields deviceList, deviceGroups,
 * sales and babyInfoList are shared by these steps, and tabTitles and fragments are built as
 * parallel lists that must line up one to one before they reach the adapter. EventBus handlers and
 * pull-to-refresh restart parts of that chain, and push messages are turned into device screens
 * through openPushDevice. VIP, promotion, announcement and app-update prompts are layered over the
 * page from their own callbacks.
 */
package com.bridarex.cn.aiothd.fragment

import app.adapter2.GroupTitleAdapter
import app.home.ui.HomeBabyAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.DalleNex.IOTC.MyCamera
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.Utils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.appbar.AppBarLayout
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.bridarex.baby2.activity.Baby2MainActivity
import com.bridarex.baby2new.activity.Baby2NewMainActivity
import com.bridarex.baby2plus.activity.Baby2PlusMainActivity
import com.bridarex.baby3.activity.Baby3MainActivity
import com.bridarex.baby4.activity.Baby4MainActivity
import com.bridarex.babypro.R as BabyProR
import com.bridarex.babypro2.activity.BabyPro2MainActivity
import com.bridarex.babyprotencent.activity.BabyProTencentMainActivity
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BabyInfoListBean
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.bean.DataBean
import com.bridarex.baselib.bean.PushDeviceBean
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.NetUtils
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.FrameAnimLoader
import com.blankj.utilcode.util.ColorUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.HttpCallback
import com.bridarex.baselib.util.MyLinearLayoutManager
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.chair.activity.ChairMainActivity
import com.bridarex.cloud.data.InviteHistoryDetailData
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.http.InviteMsgType
import com.bridarex.cloud.http.InviteType
import com.bridarex.cloud.manager.AlbumSelectionUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.AddDeviceActivity
import com.bridarex.cn.aiothd.activity.MainActivity
import com.bridarex.cn.aiothd.activity.MyFragmentBabyInfoActivity
import com.bridarex.cn.aiothd.activity.SystemNewsNotifyActivity
import com.bridarex.cn.aiothd.bean.AnnouncementListBean
import com.bridarex.cn.aiothd.bean.DeviceGroupBean
import com.bridarex.cn.aiothd.bean.GetDeviceInfoBean
import com.bridarex.cn.aiothd.bean.LiveResBean
import com.bridarex.cn.aiothd.bean.RecommendBean
import com.bridarex.cn.aiothd.bean.SalesBean
import com.bridarex.cn.aiothd.bean.SalesResBean
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.dialog.MonthBabyInfoDialog
import com.bridarex.device.util.DeviceStatusHelper
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.height_weight.activity.HeiWeiMainActivity
import com.bridarex.height_weight.base.HeiWeiApplication
import com.bridarex.skin.SkinActivity
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.vip.activity.VipMainActivity
import com.bridarex.vip.app.VipApp
import com.bridarex.vip.data.UserVipData
import com.bridarex.vip.dialog.VipMainDialog
import com.bridarex.vip.http.HttpUtils as VipHttpUtils
import com.bridarex.vip.manager.DataUtils
import com.bridarex.vip.manager.ExpirationType
import com.bridarex.vip.manager.VipStatusHelper
import app.config.ServerConfig
import app.reminder.KeyValueNode
import config.TutkConfig
import display.DisplayModeHelper
import ui.common.SpacingItemDecoration
import dialog.InviteDialogUtils
import event.BabyPositionEvent
import event.DeviceFragmentRefreshMessageEvent
import event.DeviceRenameEvent
import app.reminder.KeyValueSlot
import event.GoodThingsEvent
import event.GuideEvent
import event.MessagePushEvent
import event.RefreshEvent
import heiwei.WeightHeightFragment
import com.bridarex.cn.aiothd.fragment.presenter.HomeFragmentPresenter
import app.core.RequestParams
import app.core.TaobaoLinkOpener
import app.promotion.applyBlur
import common.AppRestarter
import androidx.recyclerview.widget.PagerSnapHelper
import java.io.IOException
import java.util.TreeSet
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import promotion2.PromotionBanner
import push.DeviceSubscribeManager
import skin.SkinManager
import app.promotion.PromotionManager
import app.dialog2.AppUpdateDialog
import user.UserDataManager

/**
 * AppUpdateDialog.UpdateListener receives the buttons of the update prompt opened by
 * showNoticeDialog, and OnItemChildClickListener receives taps inside the baby cards of
 * deviceAdapter.
 */
class HomeFragment : BaseFragment<MainActivity>(), AppUpdateDialog.UpdateListener,
    BaseQuickAdapter.OnItemChildClickListener {
    /**
     * Set by loadCrowdFunding only when the server sends a non-empty link, so an earlier link
     * survives a response without one; opened by the crowdfunding icon.
     */
    private var crowdFundingLink: String? = null
    private var newArrivalsLink: String? = null
    private var crowdFundingSmallPic: String? = null
    /**
     * Set by openChair when the chair screen cannot start yet for lack of baby info; the next
     * successful loadBabyInfo response starts the chair screen and clears it.
     */
    private var pendingBabyNav = false
    private var crowdFundingView: AppCompatImageView? = null
    /**
     * Kept together with pendingCamera and pendingBabyNav and read only when loadBabyInfo finishes
     * the stashed chair navigation.
     */
    private var pendingDevice: DeviceInfoEntity? = null
    /**
     * Last successful baby info response; null until the first success, and refreshListener picks
     * its reload path from whether it is set.
     */
    private var babyInfoRes: BabyInfoListRes? = null
    private var pendingCamera: MyCamera? = null
    /**
     * Index of the baby card that is fully visible in babyRecycler. It is updated by the scroll
     * listener, reset to 0 when a baby is deleted, and passed to the height, weight and chair
     * pages when they are built.
     */
    private var babyIndex = 0
    private var humidityView: TextView? = null
    private var deviceBabyLayout: RelativeLayout? = null
    private var babyRecycler: RecyclerView? = null
    private var newArrivalsCfId: String? = null
    /**
     * Stored by showParentingPopup so that monthDialogClick can read the month of the popup the
     * user tapped.
     */
    private var parentingPopup: BabyInfoListRes.ParentingPopRes? = null
    /**
     * Set in receiveDataEvent to the opposite of the delete flag and forwarded to the activity
     * through showBabyInfo.
     */
    private var babyUpdateFlag = false
    private var groupRecycler: RecyclerView? = null
    private var uploadIcon: AppCompatImageView? = null
    private var tableBgView: View? = null
    private var viewPager: ViewPager2? = null
    private var pagerAdapter: HomePagerAdapter? = null
    /**
     * Handed to ChairFragment.newInstance at build time. Event-driven reloads set it to false, and
     * the baby-info paths set it back to true 3000 ms later, so a chair page built inside that
     * window receives false.
     */
    private var needsRefresh = false
    private var liveTab: TextView? = null
    private var liveFrame: FrameLayout? = null
    private var fragmentTransaction: FragmentTransaction? = null
    /**
     * 0 shows the group pager and 1 shows the live frame; the live tab sets 1, selectTab sets 0,
     * and refreshPages reads it to keep the chosen view after a rebuild.
     */
    private var liveMode = 0
    private var liveLoaderView: AppCompatImageView? = null
    private var liveLoader: FrameAnimLoader? = null
    private var liveLoadingHandle: FrameAnimLoader.FrameAnimPlayer? = null
    private var liveView: RelativeLayout? = null
    private var liveLoaded = false
    private var deviceAdapter: HomeBabyAdapter? = null
    private var groupAdapter: GroupTitleAdapter? = null
    /**
     * Key of the last refresh event taken by onGetMessage; refreshListener reloads baby info only
     * when it is "NeedRefreshHeiWei".
     */
    private var refreshEventName: String? = null
    private var titleLayout: RelativeLayout? = null
    /**
     * Inflated from its ViewStub the first time it is needed and afterwards only toggled by
     * visibility.
     */
    private var emptyView: View? = null
    private var reminderTitle: TextView? = null
    private var addDeviceIcon: AppCompatImageView? = null
    private var reminderArrow: TextView? = null
    private var messageIcon: AppCompatImageView? = null
    private var heightFragment: WeightHeightFragment? = null
    private var weightFragment: WeightHeightFragment? = null
    private var salesFragment: BabySalesFragment? = null
    private var newArrivalsIcon: AppCompatImageView? = null
    private var babyFragment: HomeBabyFragment? = null
    private var messageTips: CardView? = null
    private var chairFragment: ChairFragment? = null
    private var houseNameView: TextView? = null
    private var partsFragment: BabyPartsFragment? = null
    private var appBar: AppBarLayout? = null
    private var babyInfoLauncher: ActivityResultLauncher<Intent>? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var noticeDialog: AppUpdateDialog? = null
    private var inviteDialog: Dialog? = null
    private var topTabLayout: RelativeLayout? = null
    private var sortDialog: DeviceSortDialog? = null
    private var itemDecoration: SpacingItemDecoration? = null
    /**
     * Rebuilt from scratch on each successful device load; entries are nullable, so readers go
     * through filterNotNull or mapNotNull.
     */
    private val deviceList: MutableList<DeviceInfoEntity?> = ArrayList()
    /**
     * Device types after normalizeDeviceType, cleared and refilled with deviceList; the set object
     * itself is passed to BabyPartsFragment.
     */
    private val deviceTypes: HashSet<Int> = HashSet()
    /**
     * Replaced wholesale by loadBabyInfo and openChair rather than edited in place, which is why
     * deviceAdapter is handed the new list through setNewData.
     */
    private var babyInfoList: List<BabyInfoListRes.BabyInfoListResDetail> = ArrayList()
    /**
     * Pages for the tab strip, in the same order as tabTitles; refreshPages passes this list
     * object itself to HomePagerAdapter.updateFragments.
     */
    private val fragments: MutableList<Fragment> = ArrayList()
    private val tabTitles: MutableList<String> = ArrayList()
    /**
     * Title of the tab the user last tapped; compared with the selected tab after a rebuild to
     * decide whether to jump back to tab 0.
     */
    private var currentTab: String = ""
    /**
     * Groups from the server, or from an updateSort event; filterGroups removes groups that have
     * none of the user's device types.
     */
    private val deviceGroups: MutableList<DeviceGroupBean.DataBean> = ArrayList()
    private val sales: MutableList<SalesBean> = ArrayList()
    /**
     * Title of the sales tab, used until filterGroups finds a group whose deviceType is "90",
     * whose title then replaces it.
     */
    private var groupTitle = "品牌闪购"
    /**
     * New invites from the last loadInviteList call, walked in order by showInviteDialog.
     */
    private val invites: ArrayList<InviteHistoryDetailData> = ArrayList()
    /**
     * One dialog instance reused for every VIP prompt shown by loadVipCards.
     */
    private val vipDialog = VipMainDialog()
    /**
     * Keeps refreshAnnouncements from attaching more than one VIP LiveData observer.
     */
    private var vipStatusObserved = false

    /**
     * Click action of the monthly parenting dialog: it switches the activity to tab 1 and, for a
     * popup month of 1 or more, posts that month under "parentingPopupMonth"; a month of 0 only
     * switches the tab.
     */
    private val monthDialogClick: () -> Unit = {
        mActivity?.selectTab(1)
        val popup = parentingPopup
        if (popup != null && popup.popupMonth >= 1) {
            // The post runs in a coroutine tied to this fragment's lifecycle, so it is dropped if
            // that lifecycle is destroyed before the coroutine runs.
            lifecycleScope.launch(Dispatchers.Main) {
                EventBus.getDefault().post(KeyValueSlot("parentingPopupMonth", popup.popupMonth))
            }
        }
    }

    // Evaluated on each read, so it follows the tab the user has selected
    private val resetTabOnRefresh: Boolean
        get() = try {
        // Any exception, such as a null groupAdapter or a selected position beyond the end of
        // tabTitles, counts as a mismatch. For example, with titles "A","B", tab 1 selected and
        // currentTab "B" the result is false; if the groups change to "A","C" it becomes true.
        tabTitles[groupAdapter!!.getSelectedPosition()] != currentTab
    } catch (e: Exception) {
        true
    }

    /**
     * Pull-to-refresh handler that restarts every home load. Sales and live data reload in
     * parallel with the baby-info or group chain, and invites and announcements reload on their
     * own callbacks.
     */
    private val refreshListener = OnRefreshListener {
        SimFileUtils.cancelAllTasks()
        OssUtils.fetchStsData()
        // Pull-to-refresh marks chair pages built during this round as needing a refresh, unlike
        // the event-driven reloads that clear this flag.
        needsRefresh = true
        val activity = mActivity
        if (activity != null) {
            VipApp.refreshUserVip(activity)
            updateSkinBadge(activity)
            checkPromotion(activity)
        }
        loadSales()
        loadLiveBroadcast()
        if (babyInfoRes != null) {
            // Reloading baby info also reloads the groups. Until baby info has loaded once,
            // only the groups are refreshed.
            if (refreshEventName == "NeedRefreshHeiWei") {
                loadBabyInfo()
            } else {
                loadDeviceGroups()
            }
        } else {
            loadDeviceGroups()
        }
        // The presenter is given mActivity and messageIcon, so the query is started only while the
        // fragment is attached.
        if (isAdded) {
            // The announcement list is null-filtered before refreshAnnouncements chooses between
            // the announcement bar and the VIP reminder.
            HomeFragmentPresenter.getInstance().queryNewAnnouncement(mActivity, messageIcon) { list ->
                refreshAnnouncements(list?.filterNotNull() ?: emptyList())
            }
        }
        mActivity?.let { HomeFragmentPresenter.getInstance().recordOpen(it) }
        UserDataManager.getInstance().refresh()
        loadInviteList()
    }

    /**
     * One listener for the header icons and the live tab, dispatched by view id; it is attached in
     * bindClickListeners.
     */
    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.iv_device_add -> openActivity(AddDeviceActivity::class.java)
            R.id.iv_home_message -> openActivity(SystemNewsNotifyActivity::class.java)
            R.id.iv_crowd_funding -> if (!crowdFundingLink.isNullOrEmpty()) {
                // The link opens only when it has loaded and the activity is not destroyed;
                // mActivity is asserted non-null here.
                if (!mActivity!!.isDestroyed) {
                    X5WebLauncher.openUrl(mActivity, crowdFundingLink)
                }
            }

            R.id.iv_home_newArrivals -> if (!newArrivalsLink.isNullOrEmpty()) {
                if (!mActivity!!.isDestroyed) {
                    X5WebLauncher.openUrl(mActivity, newArrivalsLink)
                    // Reports the new-arrivals click under the cfId saved together with the link
                    // by loadCrowdFunding.
                    HomeFragmentPresenter.getInstance().queryCrowdFundingCount(newArrivalsCfId)
                }
            }

            // Switches from the group pager to the live list; liveMode 1 makes refreshPages keep
            // the live frame up, and selectTab reverses all three changes.
            R.id.tv_live -> {
                liveTab?.setTextColor(ColorUtils.getColor(R.color.black))
                viewPager?.visibility = View.GONE
                liveFrame?.visibility = View.VISIBLE
                liveMode = 1
            }

            // The sort drop-down edits deviceGroups, so it opens only when groups have been
            // loaded.
            R.id.uploadIv -> if (deviceGroups.isNotEmpty()) {
                showSortPopup()
            }
        }
    }

    override fun needEventBus(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        // The layout resource comes from SkinManager, so every view lookup below is made against
        // the active skin's layout.
        return SkinManager.getHomeLayout()
    }

    /**
     * Binds views, registers the two result launchers and applies skin, elderly-mode and blur
     * styling. registerForActivityResult has to be called before the fragment reaches STARTED,
     * which is why both launchers are registered here and not at click time.
     */
    override fun initView() {
        super.initView()
        val skinLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A confirmed result from SkinActivity restarts the app through AppRestarter.
                mActivity?.let { AppRestarter.restart(it) }
            }
        }
        val topLayout = findViewById<ConstraintLayout>(R.id.topLayout)
        if (topLayout != null) {
            val activity = getActivity()
            if (activity != null) {
                // The parent is cast to RelativeLayout params. The top margin is the status bar
                // height plus 20 dp, for example 63 px plus 60 px at density 3, which gives 123
                // px.
                val params = topLayout.layoutParams as RelativeLayout.LayoutParams
                params.topMargin = ImmersionBar.getStatusBarHeight(activity) + ScreenUtils.dpToPx(mActivity, 20f)
                topLayout.layoutParams = params
            }
        }
        // Receives the result of MyFragmentBabyInfoActivity started by openBabyInfo; nothing
        // happens unless the extras carry isUpdate true.
        babyInfoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val extras = result.data?.extras
            if (extras != null && extras.getBoolean("isUpdate")) {
                // A null value makes receiveDataEvent reload baby info and return before its
                // delete handling, so the delete handling is done here instead.
                EventBus.getDefault().post(KeyValueSlot("NeedFreshBabyInfo", true))
                EventBus.getDefault().post(KeyValueSlot("NeedRefreshMyFragment", null))
                if (extras.getBoolean("isDelete")) {
                    babyIndex = 0
                }
                EventBus.getDefault().postSticky(RefreshEvent(true))
                // needsRefresh is held at false for 3000 ms and then set back to true, so pages
                // rebuilt by the reload triggered above receive false.
                needsRefresh = false
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(3000)
                    needsRefresh = true
                }
            }
        }
        houseNameView = findViewById(R.id.tv_device_house_name)
        addDeviceIcon = findViewById(R.id.iv_device_add)
        messageIcon = findViewById(R.id.iv_home_message)
        messageTips = findViewById(R.id.appMessageTipsView)
        refreshLayout = findViewById(R.id.smartRefreshLayout)
        crowdFundingView = findViewById(R.id.iv_crowd_funding)
        humidityView = findViewById(R.id.humidityTv)
        deviceBabyLayout = findViewById(R.id.device_and_babyinfo_ll)
        babyRecycler = findViewById(R.id.babyRecyclerView)
        appBar = findViewById(R.id.appBarLayout)
        newArrivalsIcon = findViewById(R.id.iv_home_newArrivals)
        groupRecycler = findViewById(R.id.groupRecyclerView)
        uploadIcon = findViewById(R.id.uploadIv)
        tableBgView = findViewById(R.id.view_table_bg)
        viewPager = findViewById(R.id.viewPager)
        topTabLayout = findViewById(R.id.topTabLayout)
        liveTab = findViewById(R.id.tv_live)
        liveFrame = findViewById(R.id.frameLayout_live)
        liveLoaderView = findViewById(R.id.liveLoadingView)
        liveView = findViewById(R.id.rl_live_view)
        titleLayout = findViewById(R.id.importantReminderLayout)
        reminderTitle = findViewById(R.id.importantReminderTitle)
        reminderArrow = findViewById(R.id.importantReminderArrow)
        // The close button hides the reminder bar only until refreshAnnouncements or
        // applyVipStatus shows it again.
        findViewById<AppCompatImageView>(R.id.closeImportantReminder)!!.setOnClickListener {
            titleLayout?.visibility = View.GONE
        }
        // Swiping is disabled, so pages change only through selectTab, driven by the tab strip or
        // a rebuild.
        viewPager?.isUserInputEnabled = false
        // 9 dp spacing between baby cards; setupBabyList removes this same decoration before
        // adding it, so repeated setup does not stack the spacing.
        itemDecoration = SpacingItemDecoration(ScreenUtils.dpToPx(mActivity, 9f), 0, 0, false)
        val manager = childFragmentManager
        fragmentTransaction = manager.beginTransaction()
        setupMarqueeText()
        findViewById<AppCompatImageView>(R.id.iv_home_skin)!!.setOnClickListener {
            val activity = mActivity
            if (activity != null) {
                // Clearing the flag makes updateSkinBadge hide the new-skin badge on the next
                // resume or refresh.
                SpUtils.putBoolean(activity, "skin_new_notify", false)
            }
            skinLauncher.launch(Intent(mActivity, SkinActivity::class.java))
        }
        houseNameView?.setOnClickListener { openActivity(VipMainActivity::class.java) }
        setupElderlyMode()
        newArrivalsIcon?.visibility = View.GONE
        messageTips?.visibility = View.GONE
        // The background scaling is posted inside loadHomeBackground, so it runs after the image
        // view has been measured.
        loadHomeBackground()
        applyBlurEffects()
    }

    /**
     * Starts the first load and wires the lists, the pager adapter, the app-update listener and
     * VIP observation. loadBabyInfo starts the baby-info, groups, devices and pages chain, whose
     * responses arrive after pagerAdapter has been assigned below.
     */
    override fun initData() {
        super.initData()
        loadLiveBroadcast()
        loadSales()
        bindClickListeners()
        setupBabyList()
        setupGroupList()
        loadBabyInfo()
        val activity = mActivity
        if (activity != null) {
            VipApp.refreshUserVip(activity)
        }
        // The adapter is created with this fragment, so its pages live in childFragmentManager and
        // are removed through it by clearPages.
        val adapter = HomePagerAdapter(this)
        pagerAdapter = adapter
        viewPager?.adapter = adapter
        if (isAdded) {
            HomeFragmentPresenter.getInstance().fetchAdverts(mActivity)
            HomeFragmentPresenter.getInstance().queryNewAnnouncement(mActivity, messageIcon) { list ->
                refreshAnnouncements(list?.filterNotNull() ?: emptyList())
            }
        }
        loadCrowdFunding()
        mActivity?.let { HomeFragmentPresenter.getInstance().recordOpen(it) }
        HomeFragmentPresenter.getInstance().checkAppVersion(mActivity)
        // The update prompt opens only when both the description and the latest version are
        // non-empty.
        HomeFragmentPresenter.getInstance().setOnQueryUpdateInfoListener { des, latestVersion ->
            if (des.isNotEmpty() && latestVersion.isNotEmpty()) {
                showNoticeDialog(
                    getString(R.string.firmware_update_discover_new_version),
                    des,
                    latestVersion,
                    getString(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                    getString(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                    getString(R.string.app_version_no)
                )
            }
        }
        // mActivity and houseNameView are both asserted non-null here.
        VipStatusHelper().bindVipIcon(mActivity!!, houseNameView!!)
        // The current VIP value is checked right away, and the observer below then follows later
        // changes for as long as the activity is alive.
        val vipData = VipApp.getUserVipLiveData().value as UserVipData?
        if (vipData != null) {
            checkVipExpiry(vipData)
        }
        VipApp.getUserVipLiveData().observe(mActivity!!) { data -> checkVipExpiry(data) }
    }

    /**
     * Transparent bars with a dark status-bar font and a hidden navigation bar; it is applied
     * again each time the fragment becomes visible.
     */
    fun applyBarStyle() {
        ImmersionBar.with(this).transparentBar().statusBarDarkFont(true).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init()
    }

    /**
     * Child pages are forwarded a pause by hand whenever this fragment becomes invisible.
     */
    override fun onInvisible() {
        super.onInvisible()
        for (fragment in fragments) {
            fragment.onPause()
        }
    }

    /**
     * Forwards the hidden state to every child page, and restores the bar style when shown.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        for (fragment in fragments) {
            fragment.onHiddenChanged(hidden)
        }
        if (!hidden) {
            applyBarStyle()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the live loading frame animation, if it was created; startLiveLoading starts it
        // again on the next live load.
        liveLoadingHandle?.stop()
        for (fragment in fragments) {
            fragment.onPause()
        }
    }

    /**
     * On each resume, invites, the skin badge, the promotion banner and the user name in the
     * header are refreshed; the stored name replaces the header text only when it is non-empty.
     */
    override fun onResume() {
        super.onResume()
        loadInviteList()
        val activity = mActivity
        if (activity != null) {
            updateSkinBadge(activity)
            checkPromotion(activity)
            val userName = SpUtils.getString(activity, "USERNAME")
            if (!userName.isNullOrEmpty()) {
                houseNameView?.text = userName
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dismisses the shared CommonDialog held for the activity.
        CommonDialog.getOrCreate(mActivity).dismissDialog()
        // A prompt or sort drop-down still up went with Home's child fragments, before onDetach: only one still added is dismissed.
        noticeDialog?.takeIf { it.isAdded }?.dismiss()
        sortDialog?.takeIf { it.isAdded }?.dismiss()
        // Stored chair position goes back to 0 whenever the home fragment leaves.
        SpUtils.putInt(mActivity, "LOCATION_CHAIR", 0)
        // Removes the child pages and clears the tab lists, so a later attach rebuilds them.
        clearPages()
    }

    /**
     * Positive button of the update prompt: tag 0 sends the user to the app store, and any other
     * tag only closes the dialog.
     */
    override fun onResult(dialogFragment: DialogFragment, tag: Int) {
        dialogFragment.dismiss()
        if (tag == 0) {
            HomeFragmentPresenter.getInstance().openAppStore(mActivity)
        }
    }

    override fun onNegative(dialogFragment: DialogFragment, tag: Int) {
        dialogFragment.dismiss()
    }

    /**
     * The position is an index into babyInfoList, the list deviceAdapter was last given. The
     * height and weight buttons open the same screen with flag 0 and flag 1, matching the flag
     * values used for the height and weight pages in buildGroupTabs.
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
        when (view.id) {
            R.id.home_baby_head_rl -> openBabyInfo(position)
            // The tip link opens only when the baby entry has one.
            R.id.home_tips_tv -> if (babyInfoList[position].clickLink != null) {
                X5WebLauncher.openUrl(mActivity, babyInfoList[position].clickLink)
            }

            R.id.home_baby_height_tv -> {
                val bundle = Bundle()
                bundle.putInt("flag", 0)
                bundle.putInt("babyIndex", position)
                bundle.putBoolean("hasWeiHei", true)
                openActivity(HeiWeiMainActivity::class.java, bundle)
            }

            R.id.home_baby_weight_tv -> {
                val bundle = Bundle()
                bundle.putInt("flag", 1)
                bundle.putInt("babyIndex", position)
                bundle.putBoolean("hasWeiHei", true)
                openActivity(HeiWeiMainActivity::class.java, bundle)
            }
        }
    }

    /**
     * Attaches the shared click listener and the refresh listener, and links pull-to-refresh to
     * the app bar offset.
     */
    private fun bindClickListeners() {
        addDeviceIcon?.setOnClickListener(clickListener)
        messageIcon?.setOnClickListener(clickListener)
        newArrivalsIcon?.setOnClickListener(clickListener)
        crowdFundingView?.setOnClickListener(clickListener)
        liveTab?.setOnClickListener(clickListener)
        uploadIcon?.setOnClickListener(clickListener)
        refreshLayout?.setOnRefreshListener(refreshListener)
        appBar?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            refreshLayout?.isEnabled = verticalOffset >= 0
        })
        // The app bar starts pinned, and hideEmptyState makes it scrollable once there is content.
        setAppBarScrollable(false)
    }

    /**
     * Horizontal baby card list that snaps one card per swipe and reports the settled card as the
     * current baby.
     */
    fun setupBabyList() {
        refreshLayout?.setEnableLoadMore(false)
        // The adapter gets the list object current at setup time; later replacements of
        // babyInfoList reach it through setNewData in showBabyInfo.
        deviceAdapter = HomeBabyAdapter(babyInfoList)
        babyRecycler?.removeItemDecoration(itemDecoration!!)
        babyRecycler?.addItemDecoration(itemDecoration!!)
        val layoutManager = MyLinearLayoutManager(mActivity, 0, false)
        babyRecycler?.layoutManager = layoutManager
        PagerSnapHelper().attachToRecyclerView(babyRecycler)
        babyRecycler?.adapter = deviceAdapter
        deviceAdapter?.setOnItemChildClickListener(this)
        babyRecycler?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // State 0 is the idle state, so the index is read only after the list has stopped
                // scrolling.
                if (newState != 0) {
                    return
                }
                val myLinearLayoutManager = recyclerView.layoutManager as MyLinearLayoutManager? ?: return
                // With no fully visible card the result is -1, which max turns into 0. For
                // example, a result of -1 while babyIndex is 2 moves the index to 0 and posts the
                // event.
                val first = myLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
                if (first == babyIndex) {
                    return
                }
                babyIndex = max(first, 0)
                EventBus.getDefault().post(BabyPositionEvent("babyPosition", babyIndex))
            }
        })
    }

    /**
     * Horizontal tab strip of group titles; a tap records the title in currentTab so that a
     * rebuild can keep the same tab selected.
     */
    fun setupGroupList() {
        groupAdapter = GroupTitleAdapter(mActivity!!, null)
        val layoutManager = LinearLayoutManager(mActivity, 0, false)
        groupRecycler?.layoutManager = layoutManager
        groupRecycler?.adapter = groupAdapter
        groupAdapter?.setOnItemClickListener { _, _, position ->
            currentTab = tabTitles[position]
            groupAdapter?.setSelectedPosition(position)
            selectTab(position)
        }
    }

    /**
     * Fetches the user's bound devices and, on success, rebuilds deviceList, the pages, the header
     * and the empty state; both outcomes end the pull-to-refresh spinner.
     */
    private fun loadDevices() {
        val activity = mActivity ?: return
        val uid = SpUtils.getString(activity, "USERUID")
        if (uid!!.isEmpty()) {
            refreshLayout?.finishRefresh(false)
            return
        }
        val url = ServerConfig.getServerPath("bind/bind/getDeviceByUserId", 0)
        val params: MutableMap<String, String> = HashMap()
        params["userId"] = uid
        OkHttp3Utils.getInstance().post(url, params, object : HttpCallback<GetDeviceInfoBean>() {
            override fun onFailure(call: Call, e: IOException) {
                refreshLayout?.finishRefresh(false)
            }

            override fun onSuccess(response: GetDeviceInfoBean) {
                refreshLayout?.finishRefresh(true)
                try {
                    if (response == null) {
                        showDataError()
                        return
                    }
                    // The lists are cleared before the status check, so a login redirect or an
                    // error status leaves them empty.
                    deviceList.clear()
                    deviceTypes.clear()
                    // Status 500713 sends the user to login, status 1 is success, and any other
                    // status shows the server message while the fragment reports true from isAdded.
                    if (500713 == response.getIs_success()) {
                        redirectToLogin()
                    } else if (1 == response.getIs_success()) {
                        // Stores the server's time, using an empty string when the response has
                        // none.
                        NetUtils.saveServerTime(response.cloudTime ?: "")
                        processDeviceList(response)
                        refreshPages()
                        updateHeaderText()
                        // The empty-device view appears only when there are neither devices nor
                        // sales.
                        if (deviceList.isEmpty() && sales.isEmpty()) {
                            showEmptyDeviceView()
                        } else {
                            hideEmptyState()
                        }
                        val currentActivity = mActivity
                        if (currentActivity != null) {
                            // Saves the non-null entries to the local device database, which
                            // openPushDevice reads later.
                            DeviceDbUtils.saveDevices(currentActivity, deviceList.filterNotNull())
                        }
                        // Tells the My tab to refresh after the device list changes.
                        EventBus.getDefault().post(KeyValueSlot("NeedRefreshMyFragment", null))
                    } else if (isAdded) {
                        val message = response.message
                        if (!message.isNullOrEmpty()) {
                            ToastUtil.showDefault(mActivity, response.message)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception while handling the response shows the no-network message.
                    ToastUtil.showDefault(mActivity, getString(R.string.no_net))
                }
            }
        })
    }

    /**
     * Turns the server list into deviceList and deviceTypes and subscribes push for the collected
     * original uids. Group-two types are dropped, and so is any entry with no deviceId or with
     * neither tutkId nor productId.
     */
    fun processDeviceList(response: GetDeviceInfoBean) {
        val uids = StringBuilder()
        var emptyOriginalUid = false
        val data = response.data
        if (data != null) {
            val devices = data.filter { !ServerConfig.isGroupTwo(it.deviceType) }
            for (item in devices) {
                if (ServerConfig.isGroupFour(item.deviceType)) {
                    // Group-four devices get a tutkId taken from the clock, so the tutkId or
                    // productId check below keeps them.
                    item.tutkId = System.currentTimeMillis().toString()
                }
                if (item.deviceId.isNullOrEmpty()) {
                    continue
                }
                if (item.tutkId.isNullOrEmpty() && item.productId.isNullOrEmpty()) {
                    continue
                }
                val originalUid: String? = item.originalUid
                // Holds the result for the last device kept, not for the list as a whole.
                emptyOriginalUid = originalUid.isNullOrEmpty()
                // Distinct uids are comma-joined; for example, uids A, B, A produce "A,B," here,
                // and the trailing comma is trimmed below.
                if (originalUid != null && originalUid.isNotEmpty() && uids.indexOf(originalUid) < 0) {
                    uids.append("$originalUid,")
                }
                deviceTypes.add(normalizeDeviceType(item.deviceType))
                checkDeviceVip(item.originalUid)
                deviceList.add(toDeviceEntity(item))
            }
        }
        if (uids.endsWith(",")) {
            uids.deleteCharAt(uids.lastIndexOf(","))
        }
        DeviceSubscribeManager.subscribe(uids.toString(), emptyOriginalUid)
    }

    /**
     * Copies the server fields into a database entity. The account comes from TutkConfig, the
     * password is derived from deviceId and tutkId, permissionAudio becomes babyVoicePermission,
     * and settings becomes permissionSettings.
     */
    fun toDeviceEntity(data: DataBean): DeviceInfoEntity {
        val entity = DeviceInfoEntity()
        entity.uId = data.getUId()
        entity.originalUid = data.originalUid
        entity.deviceName = data.deviceName
        entity.deviceId = data.deviceId
        entity.tutkId = data.tutkId
        entity.deviceAccount = TutkConfig.account
        entity.devicePassword = ScreenUtils.generatePassword(data.deviceId, data.tutkId)
        entity.deviceType = data.deviceType
        entity.sceneName = data.sceneName
        entity.shareStatus = data.shareStatus
        entity.shareCount = data.shareCount
        entity.pushSwitch = data.pushSwitch
        entity.nickname = data.nickname
        entity.dateBirth = data.dateBirth
        entity.bindTime = data.bindTime
        entity.warning = data.warning
        entity.babyVoicePermission = data.permissionAudio
        entity.permissionStatus = data.permissionStatus
        entity.permissionReview = data.permissionReview
        entity.permissionControl = data.permissionControl
        entity.permissionPush = data.permissionPush
        entity.permissionSpeak = data.permissionSpeak
        entity.permissionSettings = data.settings
        entity.deviceSort = data.deviceSort
        entity.p2pDeviceName = data.p2pDeviceName
        entity.deviceSecrect = data.deviceSecrect
        entity.productId = data.productId
        entity.shareName = data.shareName
        return entity
    }

    fun normalizeDeviceType(deviceType: Int): Int {
        // Types 3 and 5 count as the same type, so 5 becomes 3 while 22 stays 22, and deviceTypes
        // holds one entry for both.
        return if (deviceType == 3 || deviceType == 5) 3 else deviceType
    }

    /**
     * Loads the crowdfunding icon, the new-arrivals icon and the good-things picture. A destroyed
     * activity stops the load, while a null activity does not stop it.
     */
    fun loadCrowdFunding() {
        val activity = mActivity
        if (activity != null && activity.isDestroyed) {
            return
        }
        val uid = SpUtils.getString(mActivity, "USERUID")
        if (uid.isNullOrEmpty()) {
            return
        }
        // Signed GET request built from the stored user id.
        val url = ServerConfig.getBodyFromServer(
            "admin/filter/crowdFunding/getNewProductData",
            RequestParams.buildUserSign(uid),
            0
        )
        // Failures are ignored, so the icons keep whatever state they had.
        OkHttp3Utils.getInstance().get(url, object : HttpCallback<RecommendBean>() {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onSuccess(response: RecommendBean) {
                if (response == null) {
                    showDataError()
                    return
                }
                if (500713 == response.getIs_success()) {
                    redirectToLogin()
                } else if (1 == response.getIs_success() && response.data != null) {
                    val crowdFunding = response.data.crowdFunding
                    if (crowdFunding != null) {
                        if (!crowdFunding.link.isNullOrEmpty()) {
                            crowdFundingLink = crowdFunding.link
                        }
                        // The crowdfunding icon becomes visible only when a small picture is sent,
                        // and stays as it was otherwise.
                        if (!crowdFunding.smallPic.isNullOrEmpty()) {
                            crowdFundingView?.visibility = View.VISIBLE
                            crowdFundingSmallPic = crowdFunding.smallPic
                            val currentActivity = mActivity
                            if (currentActivity != null && !currentActivity.isDestroyed) {
                                GlideProvider.getRequestManager(mActivity)?.load(crowdFundingSmallPic)?.into(crowdFundingView!!)
                            }
                        }
                    }
                    val newArrivals = response.data.newArrivals
                    if (newArrivals != null) {
                        // The new-arrivals icon needs both a title and a link; either one missing
                        // hides it.
                        if (!newArrivals.title.isNullOrEmpty() && !newArrivals.link.isNullOrEmpty()) {
                            newArrivalsCfId = newArrivals.cfId
                            newArrivalsLink = newArrivals.link
                            newArrivalsIcon?.visibility = View.VISIBLE
                        } else {
                            newArrivalsIcon?.visibility = View.GONE
                        }
                    } else {
                        newArrivalsIcon?.visibility = View.GONE
                    }
                    val goodThingsImg = response.data.findGoodThingsImg
                    if (goodThingsImg != null) {
                        // Other screens get the good-things picture and cfid through this event.
                        EventBus.getDefault().post(GoodThingsEvent(goodThingsImg.smallPic, goodThingsImg.cfid))
                    }
                }
            }
        })
    }

    /**
     * Loads the baby list and then the device groups. Only a success goes on to the groups, so a
     * network failure hides the baby info without reloading pages.
     */
    private fun loadBabyInfo() {
        val uid = SpUtils.getString(mActivity, "USERUID")
        if (uid.isNullOrEmpty()) {
            return
        }
        val url = ServerConfig.getBodyFromServer("bind/baby/info/hmbb/query", RequestParams.buildUserSign(uid), 0)
        OkHttp3Utils.getInstance().get(url, object : HttpCallback<BabyInfoListBean>() {
            override fun onFailure(call: Call, e: IOException) {
                hideBabyInfo()
            }

            override fun onSuccess(response: BabyInfoListBean) {
                if (response == null) {
                    showDataError()
                    return
                }
                if (500713 == response.getIs_success()) {
                    redirectToLogin()
                } else if (response.getIs_success() == 1) {
                    // babyInfoRes and babyInfoList are replaced together, so later readers see the
                    // same response.
                    babyInfoRes = response.data
                    babyInfoList = response.data.list
                    // A chair navigation was stashed by openChair while baby info was missing.
                    // This response first finishes that navigation, then the rest of the update,
                    // including the guard time, popup and group reload, goes on as usual.
                    if (pendingBabyNav) {
                        // The stashed chair start runs only when babyIndex is still in range; for
                        // example, babyIndex 1 with one baby skips the start, and the pending flag
                        // is cleared either way.
                        if (babyInfoList.size > babyIndex) {
                            val dateBirth = babyInfoList[babyIndex].dateBirth
                            val deviceId = babyInfoList[babyIndex].deviceId
                            ChairMainActivity.start(
                                mActivity,
                                pendingCamera,
                                pendingDevice!!.permissionStatus,
                                pendingDevice?.permissionSettings,
                                dateBirth,
                                deviceId
                            )
                        }
                        pendingBabyNav = false
                    }
                    // updateHeaderText reads the guard time from this stored value.
                    SpUtils.putString(mActivity, "guardTime", response.data.guardTime)
                    if (babyInfoList.isEmpty()) {
                        hideBabyInfo()
                    } else {
                        // A non-empty baby list shows the monthly parenting popup again on each
                        // successful load.
                        showParentingPopup()
                    }
                    // Height and weight pages get the new list before the group reload rebuilds
                    // the tabs.
                    refreshHeiWei()
                    loadDeviceGroups()
                }
            }
        })
    }

    /**
     * Fetches the user's device groups and, when the server returns any, continues to loadDevices,
     * which rebuilds the pages. The group list is cleared before the request, so it is empty until
     * the response arrives.
     */
    fun loadDeviceGroups() {
        val uid = SpUtils.getString(mActivity, "USERUID")
        if (uid.isNullOrEmpty()) {
            return
        }
        deviceGroups.clear()
        val url = ServerConfig.getServerPath("bind/device/group/getDeviceGroupList", 0)
        val params: MutableMap<String, String> = HashMap()
        params["userId"] = uid
        OkHttp3Utils.getInstance().post(url, params, object : HttpCallback<DeviceGroupBean>() {
            override fun onFailure(call: Call, e: IOException) {
                // On failure, loadDevices still runs if groups are present; otherwise the tab
                // strip and pager are hidden and the refresh ends as failed.
                if (deviceGroups.isNotEmpty()) {
                    loadDevices()
                } else {
                    topTabLayout?.visibility = View.GONE
                    viewPager?.visibility = View.GONE
                    refreshLayout?.finishRefresh(false)
                }
            }

            override fun onSuccess(response: DeviceGroupBean) {
                if (response == null) {
                    showDataError()
                    return
                }
                if (500713 == response.getIs_success()) {
                    redirectToLogin()
                } else if (1 == response.getIs_success()) {
                    // An empty group list skips loadDevices, so the pages are not rebuilt, while
                    // the pager is still made visible below.
                    if (response.data != null && response.data.isNotEmpty()) {
                        deviceGroups.addAll(response.data)
                        if (deviceGroups.isNotEmpty()) {
                            loadDevices()
                        }
                    }
                    // The spinner is finished here as well as in loadDevices.
                    refreshLayout?.finishRefresh(true)
                    viewPager?.visibility = View.VISIBLE
                } else {
                    refreshLayout?.finishRefresh(false)
                    viewPager?.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Sales are cleared before the user check, so a signed-out state leaves them empty. A result
     * is only stored here, and is read by the next refreshPages and by the empty-state check in
     * loadDevices.
     */
    private fun loadSales() {
        sales.clear()
        val uid = SpUtils.getString(mActivity, "USERUID")
        if (uid.isNullOrEmpty()) {
            return
        }
        val url = ServerConfig.getServerPath("order/enjoyment/getUserEnjoymentData", 0)
        val params: MutableMap<String, String> = HashMap()
        params["userId"] = uid
        OkHttp3Utils.getInstance().postJson(url, params, true, object : HttpCallback<SalesResBean>() {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onSuccess(response: SalesResBean) {
                if (response == null) {
                    showDataError()
                    return
                }
                if (500713 == response.getIs_success()) {
                    redirectToLogin()
                } else if (response.getIs_success() == 1 && response.data != null) {
                    if (response.data.isNotEmpty()) {
                        sales.addAll(response.data)
                    }
                }
            }
        })
    }

    /**
     * Loads the live broadcast list. A non-empty list shows the live section and places a
     * LiveListFragment into frameLayout_live, while an empty list or a failure hides the section.
     */
    private fun loadLiveBroadcast() {
        val uid = SpUtils.getString(mActivity, "USERUID")
        if (uid.isNullOrEmpty()) {
            return
        }
        val url = ServerConfig.getServerPath("order/live/getLiveBroadcastData", 0)
        val params: Map<String, String> = UrlParamUtil.toDataMap(DeviceRequestParams.signUserId(uid))
        OkHttp3Utils.getInstance().postParams(url, params, object : HttpCallback<LiveResBean>() {
            override fun onFailure(call: Call, e: IOException) {
                liveView?.visibility = View.GONE
            }

            override fun onSuccess(response: LiveResBean) {
                if (response == null) {
                    showDataError()
                    return
                }
                if (500713 == response.getIs_success()) {
                    redirectToLogin()
                } else if (response.getIs_success() == 1) {
                    val data = response.data
                    if (data != null && data.isNotEmpty()) {
                        liveView?.visibility = View.VISIBLE
                        val liveFragment = LiveListFragment(response.data)
                        // A fresh transaction is taken from childFragmentManager for each
                        // response.
                        fragmentTransaction = childFragmentManager.beginTransaction()
                        fragmentTransaction?.remove(liveFragment)
                        fragmentTransaction?.replace(R.id.frameLayout_live, liveFragment)
                        // A new transaction is committed for each live list
                        fragmentTransaction?.commit()
                        liveLoaded = true
                        startLiveLoading()
                    } else {
                        liveView?.visibility = View.GONE
                    }
                }
            }
        })
    }

    /**
     * The frame loader and its player are created once, on the first live load, and started again
     * on every later load.
     */
    private fun startLiveLoading() {
        if (liveLoader == null) {
            val loader = FrameAnimLoader(BabyProR.array.live_loading_array, 3)
            liveLoader = loader
            liveLoadingHandle = loader.createFrameAnim(mActivity, liveLoaderView)
        }
        liveLoadingHandle?.start()
    }

    private fun redirectToLogin() {
        val activity = mActivity
        // Uses the application context when the fragment has no activity.
        Router.jumpToLogin(activity ?: Utils.getApp(), true, true)
    }

    private fun showDataError() {
        ToastUtil.show(mActivity, resources.getString(R.string.failed_to_get_data))
    }

    /**
     * Reloads new invites. The message dot is shown only when the message icon is not tagged "new"
     * and elderly mode is off, and the invite dialogs then start again from index 0.
     */
    private fun loadInviteList() {
        invites.clear()
        HttpUtils.getInviteList(requireContext(), InviteMsgType.NEW.type) { list ->
            if (list.isNotEmpty()) {
                messageTips?.visibility =
                    if (messageIcon?.tag != "new" && !DisplayModeHelper.isElderlyMode()) View.VISIBLE else View.GONE
                invites.addAll(list)
                showInviteDialog(0)
            } else {
                messageTips?.visibility = View.GONE
            }
        }
    }

    /**
     * Shows one invite, recursing through invites by index until it finds one that has not been
     * marked shown.
     */
    fun showInviteDialog(index: Int) {
        val dialog = inviteDialog
        // Only one invite dialog at a time. Invites already marked as shown are skipped and the
        // next one is tried.
        if (dialog != null && dialog.isShowing) {
            return
        }
        if (index >= invites.size) {
            return
        }
        val data = invites[index]
        if (AlbumSelectionUtils.isShown(data.fid, data.createTime)) {
            showInviteDialog(index + 1)
            return
        }
        inviteDialog = InviteDialogUtils.showInviteDialog(
            requireContext(),
            data.pphone.replaceRange(3, 7, "****").toString(),
            data.pimg,
            { inviteAction(data.fid, InviteType.ACCEPT.type) },
            { inviteAction(data.fid, InviteType.REFUSE.type) },
            {
                // Closing the dialog marks this invite as shown, so later loads skip it, and moves
                // on to the next one.
                AlbumSelectionUtils.markShown(data.fid, data.createTime)
                showInviteDialog(index + 1)
            })
    }

    /**
     * Sends the accept or refuse status for the invite and then reloads the invite list, which
     * restarts the dialog chain from index 0.
     */
    private fun inviteAction(fid: String, status: Int) {
        HttpUtils.handleInvite(requireContext(), fid, status) { loadInviteList() }
    }

    /**
     * Chooses the header line from babies, group-one devices and the stored guard time, and also
     * refreshes the baby cards through showBabyInfo. For example, no babies and no devices give
     * home_not_addbaby, while babies, devices and a guard time of "120" give the accompany-days
     * text with 120.
     */
    fun updateHeaderText() {
        val validDevices = deviceList.filterNotNull().filter { ServerConfig.isGroupOne(it.deviceType) }
        val text: String
        if (babyInfoList.isEmpty()) {
            text = resources.getString(
                if (validDevices.isEmpty()) R.string.home_not_addbaby else R.string.home_not_adddevice
            )
        } else {
            val guardTime = SpUtils.getString(mActivity, "guardTime")
            showBabyInfo()
            // With babies and devices but no stored guard time, the header text is empty.
            text = if (validDevices.isEmpty()) {
                resources.getString(R.string.home_not_adddevice)
            } else if (!guardTime.isNullOrEmpty()) {
                String.format(resources.getString(R.string.home_accompany_days), guardTime)
            } else {
                ""
            }
        }
        humidityView?.text = text
        deviceAdapter?.setShowInfo(text)
    }

    /**
     * Sends the chosen baby to the activity and pushes the whole list into the card adapter. For
     * example, if baby 0 has top 1 and baby 2 has parentingTop 1, baby 2 is chosen.
     */
    fun showBabyInfo() {
        if (babyInfoList.isEmpty()) {
            return
        }
        // Prefer the baby pinned for parenting, then the pinned one, else the first
        val index = babyInfoList.withIndex().firstOrNull { 1 == it.value.parentingTop }?.index
            ?: babyInfoList.withIndex().firstOrNull { 1 == it.value.top }?.index
            ?: 0
        val activity = mActivity
        if (activity != null) {
            val info = babyInfoList[index]
            // The age is passed in months, worked out from the birth date by ScreenUtils.
            activity.updateBabyInfo(
                info.sex,
                ScreenUtils.getAgeInMonths(info.dateBirth),
                info.id,
                info.dateBirth,
                false,
                babyInfoRes,
                babyUpdateFlag
            )
        }
        deviceBabyLayout?.visibility = View.VISIBLE
        deviceAdapter?.setNewData(babyInfoList)
    }

    /**
     * Hides the baby cards and clears the activity's baby info with zeros, empty strings and no
     * response, unless the activity is already destroyed.
     */
    fun hideBabyInfo() {
        val activity = mActivity
        if (activity != null && activity.isDestroyed) {
            return
        }
        deviceBabyLayout?.visibility = View.GONE
        mActivity?.updateBabyInfo(0, 0, "", "", false, null, false)
    }

    /**
     * Hands the new list to HeiWeiApplication and refreshes only the height or weight page that is
     * currently showing.
     */
    fun refreshHeiWei() {
        HeiWeiApplication.setBabyInfoList(babyInfoRes)
        val height = heightFragment
        if (height != null && viewPager?.currentItem == fragments.indexOf(height)) {
            height.refreshData()
        }
        val weight = weightFragment
        if (weight != null && viewPager?.currentItem == fragments.indexOf(weight)) {
            weight.refreshData()
        }
    }

    /**
     * Shows the monthly parenting dialog, cannot be dismissed by tapping outside, only for a live
     * activity and only when the popup model has a background image.
     */
    fun showParentingPopup() {
        if (!ActivityUtils.isActivityAlive(mActivity)) {
            return
        }
        val popup = babyInfoRes?.parentingPopupModel ?: return
        parentingPopup = popup
        if (!popup.backImg.isNullOrEmpty()) {
            val dialog = MonthBabyInfoDialog.newInstance(popup.backImg, monthDialogClick)
            dialog.isCancelable = false
            dialog.show(childFragmentManager, "homeNotice")
        }
    }

    /**
     * Removes all child pages at once and empties both tab lists. commitNowAllowingStateLoss
     * removes them before the rebuild adds new pages, and is allowed even after the state has been
     * saved. Exceptions from the removal are ignored.
     */
    fun clearPages() {
        try {
            for (fragment in fragments) {
                if (fragment.isAdded) {
                    childFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
                }
            }
        } catch (e: Exception) {
        }
        heightFragment = null
        weightFragment = null
        salesFragment = null
        babyFragment = null
        chairFragment = null
        partsFragment = null
        fragments.clear()
        tabTitles.clear()
        // Clears the loaded flags kept by WeightHeightFragment, so newly built height and weight
        // pages load again.
        WeightHeightFragment.setHeightLoaded(false)
        WeightHeightFragment.setWeightLoaded(false)
        // The sort icon and the table background are shown only when devices exist; INVISIBLE
        // keeps their space in the layout.
        if (deviceList.isNotEmpty()) {
            uploadIcon?.visibility = View.VISIBLE
            tableBgView?.visibility = View.VISIBLE
        } else {
            uploadIcon?.visibility = View.INVISIBLE
            tableBgView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Rebuilds the tabs and pages from deviceGroups, deviceList and sales, keeping the selected
     * tab when its title still matches and keeping the live view when live mode is on.
     */
    fun refreshPages() {
        clearPages()
        filterGroups()
        // The sales tab, when there are sales, is always placed last and is highlighted as the
        // last item of the strip.
        if (sales.isNotEmpty()) {
            groupAdapter?.setLastItemHighlight(true)
            tabTitles.add(groupTitle)
            val fragment = BabySalesFragment(sales)
            salesFragment = fragment
            fragments.add(fragment)
            hideEmptyState()
        }
        // The tabs and pages are pushed only when the two lists line up one to one.
        if (fragments.size == tabTitles.size) {
            pagerAdapter?.updateFragments(fragments)
            // One neighbouring page on each side is kept alive beside the current one.
            viewPager?.offscreenPageLimit = 1
            if (tabTitles.isNotEmpty()) {
                groupAdapter?.setNewData(tabTitles)
                // This value is read on each rebuild, so a rebuild jumps back to tab 0 only when
                // the selected tab's title no longer matches.
                if (resetTabOnRefresh) {
                    groupRecycler?.smoothScrollToPosition(0)
                    groupAdapter?.setSelectedPosition(0)
                    selectTab(0)
                }
                topTabLayout?.visibility = View.VISIBLE
            } else {
                topTabLayout?.visibility = View.GONE
            }
        }
        // A baby other than the first is scrolled back into view and announced again after the
        // rebuild.
        val position = babyIndex
        if (position > 0) {
            babyRecycler?.smoothScrollToPosition(position)
            EventBus.getDefault().post(BabyPositionEvent("babyPosition", babyIndex))
        }
        viewPager?.visibility = if (liveMode == 0) View.VISIBLE else View.GONE
        liveFrame?.visibility = if (liveMode != 0) View.VISIBLE else View.GONE
    }

    /**
     * Drops every group that has none of the user's device types, then builds the tabs. For
     * example, the group "6, 7" stays when a device of type 7 exists, and the group "24" is
     * removed when there is no type 24 device. The type set uses the raw device types, not the
     * normalized ones.
     */
    fun filterGroups() {
        if (deviceGroups.isEmpty()) {
            return
        }
        val iterator = deviceGroups.listIterator()
        val deviceTypeSet = deviceList.mapNotNull { it?.deviceType }.toSet()
        groups@ while (iterator.hasNext()) {
            val group = iterator.next()
            val deviceType = group.deviceType
            // The group with deviceType "90" gives its title to the sales tab and stays in the
            // list.
            if (deviceType == "90") {
                groupTitle = group.deviceGroupTitle
                continue
            }
            // 将字符串拆分为整数列表（过滤空值）
            val requiredTypes = deviceType!!.splitToSequence(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .mapNotNull { it.toIntOrNull() }
            // 检查需求类型是否与已有设备类型有交集
            for (type in requiredTypes) {
                if (deviceTypeSet.contains(type)) {
                    continue@groups
                }
            }
            // 若无交集，删除该组
            iterator.remove()
        }
        buildGroupTabs()
    }

    /**
     * Adds one title, and usually one page, per group, taking the first matching branch in this
     * order: ServerConfig.deviceTypes, 24, 23, 22, 201, 202 or 203, then the parts types. For
     * example, a group "24,23" gets only the height page.
     */
    fun buildGroupTabs() {
        for ((index, group) in deviceGroups.withIndex()) {
            // 解析设备类型字符串为整数列表（自动处理分割和过滤）
            val types = group.deviceType.split(",").map {
                it.trim()
            }.filter {
                it.isNotEmpty()
            }.map {
                it.toInt()
            }
            if (ServerConfig.deviceTypes.any { types.contains(it) }) {
                // Each branch adds the title first; a page is added only when a fragment is
                // available, and refreshPages compares the two counts before using them.
                tabTitles.add(group.deviceGroupTitle)
                val res = babyInfoRes
                if (res != null) {
                    // The baby page is created only when baby info has loaded; otherwise
                    // babyFragment keeps the value it has, which clearPages sets to null.
                    babyFragment = HomeBabyFragment(res)
                }
                babyFragment?.let { fragments.add(it) }
            } else if (types.contains(24)) {
                tabTitles.add(group.deviceGroupTitle)
                // Mode 0 is the height page, matching flag 0 in onItemChildClick.
                val fragment = WeightHeightFragment.newInstance(babyIndex, 0)
                heightFragment = fragment
                if (fragment != null) {
                    // Appended in group order, after the pages of earlier groups.
                    fragments.add(fragment)
                }
            } else if (types.contains(23)) {
                tabTitles.add(group.deviceGroupTitle)
                val fragment = WeightHeightFragment.newInstance(babyIndex, 1)
                weightFragment = fragment
                if (fragment != null) {
                    fragments.add(fragment)
                }
            } else if (types.contains(22)) {
                tabTitles.add(group.deviceGroupTitle)
                // The chair page receives needsRefresh as it stands at build time.
                val fragment = ChairFragment.newInstance(babyInfoRes, babyIndex, needsRefresh)
                chairFragment = fragment
                if (fragment != null) {
                    fragments.add(fragment)
                }
            } else if (types.contains(201)) {
                tabTitles.add(group.deviceGroupTitle)
                fragments.add(HomeMagicBoxFragment.newInstance())
            } else if (types.contains(202) || types.contains(203)) {
                tabTitles.add(group.deviceGroupTitle)
                fragments.add(BabyPartsFragment2())
            } else {
                // The first parts type found adds a single tab and stops the loop; the page
                // receives the shared deviceTypes set.
                for (partsType in PARTS_DEVICE_TYPES) {
                    if (types.toSet().contains(partsType)) {
                        tabTitles.add(group.deviceGroupTitle)
                        val fragment = BabyPartsFragment(deviceTypes)
                        partsFragment = fragment
                        fragments.add(fragment)
                        break
                    }
                }
            }
        }
    }

    /**
     * Shows the pager at the given page, leaves live mode and greys out the live tab; it is called
     * from tab taps and from refreshPages.
     */
    fun selectTab(position: Int) {
        liveMode = 0
        viewPager?.currentItem = position
        viewPager?.visibility = View.VISIBLE
        liveFrame?.visibility = View.GONE
        liveTab?.setTextColor(ColorUtils.getColor(R.color.gray))
    }

    /**
     * Pins the app bar and shows the no-device view. The ViewStub is inflated on the first call
     * and shown by visibility after that, and the add button listener is attached again on each
     * call.
     */
    private fun showEmptyDeviceView() {
        setAppBarScrollable(false)
        val view = emptyView
        if (view == null) {
            emptyView = findViewById<ViewStub>(R.id.view_stub_device_no_data)!!.inflate()
        } else {
            view.visibility = View.VISIBLE
        }
        emptyView?.findViewById<View>(R.id.tv_add_device)?.setOnClickListener {
            openActivity(AddDeviceActivity::class.java)
        }
    }

    /**
     * Makes the app bar scrollable and hides the no-device view when there is content.
     */
    fun hideEmptyState() {
        setAppBarScrollable(true)
        emptyView?.visibility = View.GONE
    }

    /**
     * Asserts that the app bar exists and has a child. Flag 3 combines scroll (1) and
     * exit-until-collapsed (2), while 0 pins the header; the params are set again so the new flags
     * are laid out.
     */
    fun setAppBarScrollable(scrollable: Boolean) {
        val child = appBar?.getChildAt(0)!!
        val params = child.layoutParams as AppBarLayout.LayoutParams
        if (scrollable) {
            params.scrollFlags = 3
            child.layoutParams = params
        } else {
            params.scrollFlags = 0
            child.layoutParams = params
        }
    }

    fun autoRefresh() {
        // Plays the refresh animation and runs refreshListener, like a manual pull.
        refreshLayout?.autoRefresh()
    }

    /**
     * Collects the device ids of all babies for the baby-info screen. A comma list such as "b,a,b"
     * is reduced to the sorted set a, b within that baby, while ids repeated across babies are
     * kept.
     */
    fun openBabyInfo(position: Int) {
        val deviceIds: MutableList<String> = ArrayList()
        val babies = babyInfoList.filter { !it.deviceId.isNullOrEmpty() }
        for (baby in babies) {
            val deviceId = baby.deviceId
            if (deviceId.contains(",")) {
                deviceIds.addAll(TreeSet(Regex(",").split(deviceId, 0)))
                continue
            }
            deviceIds.add(deviceId)
        }
        // The tapped baby is passed only when the list is non-empty; the result comes back to
        // babyInfoLauncher.
        MyFragmentBabyInfoActivity.launchForResult(
            this,
            deviceIds,
            if (babyInfoList.isNotEmpty()) babyInfoList[position] else null,
            babyInfoLauncher
        )
    }

    /**
     * Opens the screen for a pushed device event. It closes the floating window first, stops when
     * bean.data is 0 or the ids are empty, and needs a local database entry for the device. Then
     * it picks the screen by device type: 3 baby, 5 baby pro, 9 baby pro 2 after status and
     * settings, group five through the Tencent path, and 22 chair.
     */
    fun openPushDevice(deviceId: String, eventType: String, bean: PushDeviceBean) {
        FloatWindowReceiver.getInstance().closeWindow()
        if (bean.data == 0) {
            return
        }
        if (deviceId.isEmpty() || eventType.isEmpty()) {
            return
        }
        val entity = DeviceDbUtils.getDevice(Utils.getApp(), deviceId) ?: return
        val bundle = Bundle()
        val camera = MyCamera.CameraBuilder()
            .withUid(entity.deviceName)
            .withUserName(entity.uId)
            .withSdCardPath(entity.originalUid)
            .withDeviceNickname(entity.deviceId)
            .withIpAddress(entity.tutkId)
            .withServerAddress(TutkConfig.account)
            .withServerName(ScreenUtils.generatePassword(entity.deviceId, entity.tutkId))
            .withOnlineStatus(entity.deviceType)
            .withAccessCode(entity.sceneName)
            .withColorMode(entity.permissionStatus)
            .withSensorType(entity.shareStatus)
            .withFrameRate(entity.babyVoicePermission)
            .withDeviceModel(entity.pushSwitch)
            .withDeviceSerial(entity.nickname)
            .withExtraInfo(entity.dateBirth)
            .withVendorInfo(entity.bindTime)
            .withDeviceVersion(entity.permissionReview)
            .withEncryptionKey(entity.permissionControl)
            .withAuthToken(entity.permissionPush)
            .withStoragePath(entity.permissionSettings)
            .withVideoWidth(entity.babyState)
            .withAlarmConfig(entity.shareName)
            .build()
        // Besides the camera, the bundle carries the push origin and the permission values read by
        // the opened screens.
        bundle.putParcelable("camera", camera)
        bundle.putString("deviceId", deviceId)
        bundle.putString("eventType", eventType)
        bundle.putString("settings", entity.permissionSettings)
        bundle.putBoolean("isFromMsgPush", true)
        bundle.putInt("permissionStatus", entity.permissionStatus)
        bundle.putInt("babyVoicePermission", entity.babyVoicePermission)
        val deviceType = entity.deviceType
        if (3 == deviceType) {
            openBaby(bundle, camera)
        } else if (5 == deviceType) {
            openBabyPro(bundle, camera)
        } else if (9 == deviceType) {
            // Type 9 first fetches the live status into the camera, then reads the main settings;
            // a malformed settings JSON shows the online-state error instead of opening the
            // screen.
            DeviceStatusHelper.fetchDeviceStatus(deviceId) { babyState, wifiStrength, wifiQuality ->
                camera.setVideoWidth(babyState)
                DeviceStatusHelper.fetchMainSettings(deviceId) { _, settings, _ ->
                    try {
                        if (!settings.isNullOrEmpty()) {
                            JSONObject(settings).get("aiMode") as Int
                        }
                        openBabyPro2(bundle, camera)
                    } catch (e: JSONException) {
                        ToastUtil.show(mActivity!!, mActivity!!.resources.getString(R.string.get_online_state_failed))
                    }
                }
            }
        } else if (ServerConfig.isGroupFive(deviceType)) {
            // The Tencent path reads the product id, p2p name and secret from bean.attach, so a
            // push without it stops here.
            if (bean.attach == null) {
                return
            }
            if (ServerConfig.isGroupFive(entity.deviceType)) {
                // The device status is read from the Tencent service by p2p name and product id
                // before the screen opens.
                DeviceRequestParams.fetchTencentDeviceStatus(entity.p2pDeviceName, entity.productId) { babyState ->
                    entity.babyState = babyState
                    openTencentDevice(entity, eventType, bean)
                }
            } else {
                DeviceStatusHelper.fetchDeviceStatus(entity.deviceId) { babyState, wifiStrength, wifiQuality ->
                    entity.babyState = babyState
                    entity.wifiStrength = wifiStrength
                    entity.wifiQuality = wifiQuality
                    openTencentDevice(entity, eventType, bean)
                }
            }
        } else if (22 == entity.deviceType) {
            openChair(entity, camera)
        }
    }

    /**
     * Reads aiMode from the device's main settings into babyMode, builds an IOTCamera from the
     * entity and the push attachment, and opens the screen for the device type with the camera
     * passed as a string under "IOT-CAMERA".
     */
    fun openTencentDevice(entity: DeviceInfoEntity, eventType: String, bean: PushDeviceBean) {
        DeviceStatusHelper.fetchMainSettings(entity.deviceId) { _, settings, _ ->
            try {
                if (!settings.isNullOrEmpty()) {
                    entity.babyMode = JSONObject(settings).get("aiMode") as Int
                }
                val camera = IOTCamera(
                    entity.uId, entity.originalUid, entity.deviceId, entity.deviceName, entity.sceneName,
                    entity.deviceType, entity.permissionStatus, entity.shareStatus, entity.babyVoicePermission,
                    entity.pushSwitch, entity.nickname, entity.dateBirth, entity.bindTime,
                    entity.permissionReview, entity.permissionControl, entity.permissionPush,
                    entity.babyState, entity.babyMode, entity.permissionSpeak, entity.permissionSettings,
                    "", "", bean.attach.productId, bean.attach.p2pDeviceName, bean.attach.deviceSecrect,
                    "", entity.shareName
                )
                val bundle = Bundle()
                bundle.putString("eventType", eventType)
                bundle.putBoolean("isFromMsgPush", true)
                bundle.putString("IOT-CAMERA", camera.toString())
                openTencentActivity(bundle, entity.deviceType)
            } catch (e: JSONException) {
                ToastUtil.show(mActivity!!, mActivity!!.resources.getString(R.string.get_online_state_failed))
            }
        }
    }

    private fun openTencentActivity(bundle: Bundle, deviceType: Int) {
        // Maps the Tencent device types to their main screens; for example, 38 opens
        // Baby2NewMainActivity, and a type with no entry opens nothing.
        val activityClass: Class<*>? = when (deviceType) {
            30 -> Baby2MainActivity::class.java
            31 -> Baby2PlusMainActivity::class.java
            32 -> BabyProTencentMainActivity::class.java
            33 -> Baby3MainActivity::class.java
            34, 38 -> Baby2NewMainActivity::class.java
            37 -> Baby4MainActivity::class.java
            else -> null
        }
        if (activityClass != null) {
            openActivity(activityClass, bundle)
        }
    }

    fun openBabyPro2(bundle: Bundle, camera: MyCamera) {
        // The camera is posted as a sticky event before the screen starts, so the new screen
        // receives it when it registers with EventBus.
        EventBus.getDefault().postSticky(KeyValueNode("camera", camera))
        openActivity(BabyPro2MainActivity::class.java, bundle)
    }

    fun openBaby(bundle: Bundle, camera: MyCamera) {
        EventBus.getDefault().postSticky(KeyValueNode("camera", camera))
        // Opened through an ARouter path with the bundle, after the camera has been posted as
        // sticky.
        ARouter.getInstance().build("/baby/BabyMainActivity").with(bundle).navigation()
    }

    fun openBabyPro(bundle: Bundle, camera: MyCamera) {
        EventBus.getDefault().postSticky(KeyValueNode("camera", camera))
        ARouter.getInstance().build("/baby_pro/BabyProMainActivity").with(bundle).navigation()
    }

    /**
     * Starts the chair screen for the current baby, re-syncing babyInfoList from the stored
     * response first. Without baby info, or with babyIndex out of range, the device and camera are
     * stashed for loadBabyInfo to finish.
     */
    fun openChair(entity: DeviceInfoEntity, camera: MyCamera) {
        val res = babyInfoRes
        if (res != null) {
            babyInfoList = res.list
            if (babyInfoList.size > babyIndex) {
                val dateBirth = babyInfoList[babyIndex].dateBirth
                val deviceId = babyInfoList[babyIndex].deviceId
                ChairMainActivity.start(
                    mActivity,
                    camera,
                    entity.permissionStatus,
                    entity.permissionSettings,
                    dateBirth,
                    deviceId
                )
            } else {
                pendingDevice = entity
                pendingCamera = camera
                pendingBabyNav = true
            }
        } else {
            pendingDevice = entity
            pendingCamera = camera
            pendingBabyNav = true
        }
    }

    private fun openActivity(activityClass: Class<*>, bundle: Bundle? = null) {
        // Every screen opened from this fragment goes through ActivityNavigator with the current
        // activity.
        ActivityNavigator.startActivity(mActivity, activityClass, bundle)
    }

    /**
     * Checks the VIP state of each device while processDeviceList walks the list; nothing happens
     * without an activity.
     */
    fun checkDeviceVip(originalUid: String) {
        val activity = mActivity
        if (activity != null) {
            VipApp.checkDeviceVip(activity, originalUid)
        }
    }

    /**
     * Shows the promotion banner when an activity is available and removes it from homeParent
     * otherwise. It runs on resume, on refresh and after a claim.
     */
    fun checkPromotion(activity: Activity) {
        PromotionManager.fetchActivityInfo(activity) { available, code, link ->
            if (available) {
                queryPromotion(activity, code, link)
            } else {
                val layout = findViewById<RelativeLayout>(R.id.homeParent)
                if (layout != null) {
                    PromotionBanner.removePromotionView(layout)
                }
            }
        }
    }

    /**
     * Asks for the popup type of the promotion code and passes it on to showPromotionOverlay.
     */
    fun queryPromotion(activity: Activity, code: String, link: String) {
        PromotionManager.fetchPopupStatus(activity, code) { type ->
            showPromotionOverlay(activity, type, code, link)
        }
    }

    fun showPromotionOverlay(activity: Activity, type: Int, code: String, link: String) {
        val layout = findViewById<RelativeLayout>(R.id.homeParent) ?: return
        // The banner's two actions claim the promotion and open its shop link.
        PromotionBanner.showPromotion(activity, layout, type, { claimPromotion(activity, code) }, { openShopLink(link) })
    }

    /**
     * Shows the success or sold-out message, then checks the promotion again so the banner matches
     * the new state.
     */
    fun claimPromotion(activity: Activity, code: String) {
        PromotionManager.claimActivity(activity, code) { success ->
            ToastUtil.show(
                activity,
                resources.getString(if (success) R.string.promotion_claim_success else R.string.promotion_claim_sold_out)
            )
            checkPromotion(activity)
        }
    }

    /**
     * Only Taobao or Tmall links are opened, and only when the Taobao app is installed; any other
     * link does nothing.
     */
    fun openShopLink(link: String) {
        val activity = mActivity
        if (activity != null && (link.contains("taobao") || link.contains("tmall"))) {
            if (TaobaoLinkOpener.isTaobaoInstalled(activity)) {
                TaobaoLinkOpener.openTaobaoDetail(activity, Uri.parse(link))
            }
        }
    }

    /**
     * Works out the dialog type from the VIP data: 0 without an expiration time, 1 when the
     * membership has expired, and 2 when it has a time and has not expired.
     */
    fun checkVipExpiry(vipData: UserVipData) {
        val activity = mActivity ?: return
        val purchaseType = if (!vipData.memberExpirationTime.isNullOrEmpty()) {
            if (!vipData.memberExpirationTime.isNullOrEmpty() && vipData.isMemberExpiration) 1 else 2
        } else {
            0
        }
        loadVipCards(activity, purchaseType)
    }

    /**
     * Shows the VIP dialog with a monthly price taken from the last card whose id is
     * "music_vip_year", or from card 0 if there is none; a yearly price of 120 shows 10. An empty
     * card list shows nothing, and a failure shows a toast.
     */
    fun loadVipCards(activity: Activity, type: Int) {
        VipHttpUtils.getVipCards(activity, { cards ->
            if (cards.isNotEmpty()) {
                var yearIndex = 0
                for ((index, card) in cards.withIndex()) {
                    if (card.productIdentifier == "music_vip_year") {
                        yearIndex = index
                    }
                }
                vipDialog.show(activity, type, cards[yearIndex].price / 12) { openVipMain() }
            }
        }, {
            ToastUtil.show(activity, "获取数据失败")
        })
    }

    /**
     * Shows the renewal reminder only for a membership that has not expired and is nearly due,
     * with both labels opening the VIP screen; any other state hides the reminder bar. Exceptions
     * are caught here.
     */
    fun applyVipStatus(vipData: UserVipData) {
        try {
            val expirationType =
                DataUtils.getExpirationType(vipData.memberExpirationTime, vipData.systemTimestamp, 1)
            if (!vipData.isMemberExpiration && expirationType == ExpirationType.Nearly) {
                titleLayout?.visibility = View.VISIBLE
                reminderTitle?.text = mActivity!!.getString(R.string.renew_tips)
                SpanUtils.with(reminderArrow).append(mActivity!!.getString(R.string.vip_to_renew)).setUnderline().append(" >").create()
                reminderTitle?.setOnClickListener { openVipMain() }
                reminderArrow?.setOnClickListener { openVipMain() }
            } else {
                titleLayout?.visibility = View.GONE
            }
        } catch (e: Exception) {
            "设置Vip到期提醒出现异常[$e]"
        }
    }

    /**
     * A non-empty announcement list fills the reminder bar with the first title. An empty one
     * hides the bar, applies the current VIP state and attaches the VIP observer once.
     */
    fun refreshAnnouncements(announcements: List<AnnouncementListBean.DataBean>) {
        try {
            if (announcements.isEmpty()) {
                titleLayout?.visibility = View.GONE
                val vipData = VipApp.getUserVipLiveData().value as UserVipData?
                if (vipData != null) {
                    applyVipStatus(vipData)
                }
                if (!vipStatusObserved) {
                    vipStatusObserved = true
                    VipApp.getUserVipLiveData().observe(mActivity!!) { data -> applyVipStatus(data) }
                }
            } else {
                titleLayout?.visibility = View.VISIBLE
                reminderArrow?.text = "点击了解详情 >"
                reminderTitle?.text = announcements[0].title
                reminderTitle?.setOnClickListener { onMessageClick() }
                reminderArrow?.setOnClickListener { onMessageClick() }
            }
        } catch (e: Exception) {
            "设置系统消息提示出现异常[$e]"
        }
    }

    fun onMessageClick() {
        openActivity(SystemNewsNotifyActivity::class.java)
    }

    fun openVipMain() {
        openActivity(VipMainActivity::class.java)
    }

    /**
     * Opens the update prompt, which cannot be dismissed by tapping outside, only for a live
     * activity; its buttons come back through onResult and onNegative.
     */
    fun showNoticeDialog(
        title: String,
        content: String,
        version: String,
        positiveText: String,
        negativeText: String,
        tag: String
    ) {
        if (ActivityUtils.isActivityAlive(mActivity)) {
            val dialog = AppUpdateDialog.newInstance(title, content, version, positiveText, negativeText, tag, this)
            noticeDialog = dialog
            dialog?.isCancelable = false
            noticeDialog?.show(childFragmentManager, "noticeDialog")
        }
    }

    /**
     * Posted to the icon so it has been laid out; the dialog receives the icon's on-screen top y
     * together with the group list.
     */
    fun showSortPopup() {
        if (ActivityUtils.isActivityAlive(mActivity)) {
            uploadIcon?.post {
                val location = IntArray(2)
                uploadIcon!!.getLocationOnScreen(location)
                val dialog = DeviceSortDialog(deviceGroups, location[1])
                sortDialog = dialog
                dialog.isCancelable = true
                sortDialog?.show(childFragmentManager, "sortNotice")
            }
        }
    }

    /**
     * The new-skin badge is shown until the skin screen has been opened once, with the flag
     * defaulting to true.
     */
    fun updateSkinBadge(activity: Activity) {
        val skinIcon = findViewById<AppCompatImageView>(R.id.iv_home_skin_new)
        val isNewSkin = SpUtils.getBoolean(activity, "skin_new_notify", true)
        skinIcon?.visibility = if (isNewSkin) View.VISIBLE else View.GONE
    }

    /**
     * In elderly mode the exit button is shown, the house name is limited to 5 ems instead of 10,
     * and every child of the weather layout except the first is hidden. For example, with 3
     * children, children 1 and 2 are toggled. Exiting turns elderly mode off and restarts the app.
     */
    private fun setupElderlyMode() {
        val exitButton = findViewById<AppCompatTextView>(R.id.exitElderlyMode)
        if (exitButton != null) {
            exitButton.visibility = if (DisplayModeHelper.isElderlyMode()) View.VISIBLE else View.GONE
            houseNameView?.maxEms = if (DisplayModeHelper.isElderlyMode()) 5 else 10
            exitButton.setOnClickListener {
                DisplayModeHelper.setElderlyMode(false)
                val activity = mActivity
                if (activity != null) {
                    AppRestarter.restart(activity)
                }
            }
        }
        val temperatureLayout = findViewById<RelativeLayout>(R.id.temperature_and_weather_ll)
        if (temperatureLayout != null) {
            val count = temperatureLayout.childCount
            for (i in 1 until count) {
                temperatureLayout.getChildAt(i).visibility =
                    if (DisplayModeHelper.isElderlyMode()) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * A TextView marquee scrolls only while the view is selected or focused, which is why
     * selection and focusability are set together with the single line.
     */
    fun setupMarqueeText() {
        reminderTitle?.ellipsize = TextUtils.TruncateAt.MARQUEE
        reminderTitle?.setSingleLine(true)
        reminderTitle?.isSelected = true
        reminderTitle?.isFocusableInTouchMode = true
        reminderTitle?.isFocusable = true
    }

    fun loadHomeBackground() {
        val bgView = findViewById<AppCompatImageView>(R.id.homeMainBgView)
        // Posted so the view has its measured width when the scale is worked out.
        bgView?.post { applyBackgroundScale(bgView) }
    }

    /**
     * Scales the drawable to the view width from the top-left corner; a 1080 px view showing a 720
     * px image gets a scale of 1.5. ImageView applies imageMatrix only when its scale type is
     * MATRIX.
     */
    private fun applyBackgroundScale(bgView: AppCompatImageView) {
        val drawable = bgView.drawable ?: return
        val viewWidth = bgView.width
        val drawableWidth = drawable.intrinsicWidth
        val matrix = Matrix()
        // Scale to the view width, keeping the top edge anchored
        val scale = viewWidth.toFloat() / drawableWidth
        matrix.setScale(scale, scale)
        matrix.postTranslate(0f, 0f)
        bgView.imageMatrix = matrix
    }

    /**
     * Applies the same 0.5 blur behind the skin, message and add-device icons that exist in the
     * active layout.
     */
    fun applyBlurEffects() {
        val skinBlur = findViewById<AppCompatImageView>(R.id.iv_home_skin_blur)
        val messageBlur = findViewById<AppCompatImageView>(R.id.iv_home_message_blur)
        val addBlur = findViewById<AppCompatImageView>(R.id.iv_device_add_blur)
        if (skinBlur != null) {
            skinBlur.applyBlur(0.5f)
        }
        if (messageBlur != null) {
            messageBlur.applyBlur(0.5f)
        }
        if (addBlur != null) {
            addBlur.applyBlur(0.5f)
        }
    }

    fun finishRefresh() {
        refreshLayout?.finishRefresh()
    }

    /**
     * Only the two refresh keys start a refresh here. KeyValueSlot events are also delivered to
     * receiveDataEvent and updateSort, and each handler filters by key on its own.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(event: KeyValueSlot?) {
        if (event != null && (event.key == "NeedRefresh" || event.key == "NeedRefreshHeiWei")) {
            refreshEventName = event.key
            refreshLayout?.autoRefresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainActivityRefreshMessageEvent(deviceFragmentRefreshMessageEvent: DeviceFragmentRefreshMessageEvent) {
        // Only an event that is not marked as already refreshed reloads the groups.
        if (!deviceFragmentRefreshMessageEvent.isRefreshed) {
            needsRefresh = false
            loadDeviceGroups()
        }
    }

    /**
     * Looks up the pushed device for the current user and opens it once the lookup answers. The
     * sticky event is removed right after the lookup starts, so the same push is not delivered
     * again on a later registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessagePush(messageEvent: MessagePushEvent) {
        val deviceId = messageEvent.deviceId
        val eventType = messageEvent.eventType
        PushManager.queryBoundDevice(SpUtils.getString(mActivity, "USERUID"), deviceId) { bean ->
            bean?.let { openPushDevice(deviceId!!, eventType!!, it) }
        }
        EventBus.getDefault().removeStickyEvent(messageEvent)
    }

    /**
     * On "NeedFreshBabyInfo" it reloads baby info. A Boolean value is the delete flag: true resets
     * babyIndex to 0, the update flag is set to its opposite, a sticky RefreshEvent is posted, and
     * needsRefresh returns to true after 3000 ms.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun receiveDataEvent(event: KeyValueSlot?) {
        if (event == null) {
            return
        }
        if (event.key == "NeedFreshBabyInfo") {
            needsRefresh = false
            loadBabyInfo()
            if (event.value == null) {
                return
            }
            val isDelete = event.value as Boolean
            if (isDelete) {
                babyIndex = 0
            }
            babyUpdateFlag = !isDelete
            EventBus.getDefault().postSticky(RefreshEvent(true))
            lifecycleScope.launch(Dispatchers.Main) {
                delay(3000)
                needsRefresh = true
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun receiveGuideEvent(event: GuideEvent) {
        // The message icon is chosen by whether there is news, and the "new" tag is read by
        // loadInviteList to decide on the message dot.
        val drawable = resources.getDrawableForDensity(SkinManager.getMessageIcon(event.hasNew), 0, null)
        messageIcon?.tag = if (event.hasNew) "new" else ""
        messageIcon?.setImageDrawable(drawable)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun renameDeviceMessage(event: DeviceRenameEvent) {
        // A rename reloads the groups and, through them, the devices and pages, and the sticky
        // event is then removed.
        needsRefresh = false
        loadDeviceGroups()
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun updateSort(baseEventBus: KeyValueSlot) {
        // Replaces the groups with the sorted list carried in the event and rebuilds the pages
        // from data already loaded, without a network call.
        if (baseEventBus.key == "updateSort") {
            needsRefresh = false
            deviceGroups.clear()
            val list = ScreenUtils.castList(baseEventBus.value, DeviceGroupBean.DataBean::class.java)
            if (list != null) {
                deviceGroups.addAll(list)
            }
            refreshPages()
        }
    }

    /**
     * Pager adapter whose page list and item ids are replaced as a whole by updateFragments.
     */
    inner class HomePagerAdapter(fm: Fragment) : FragmentStateAdapter(fm) {
        private var pages: List<Fragment> = emptyList()
        private var itemIds: Map<Int, Long> = emptyMap()

        /**
         * Only ids from the latest updateFragments count as present, so fragments held under older
         * ids are dropped by FragmentStateAdapter.
         */
        override fun containsItem(itemId: Long): Boolean {
            return itemIds.values.contains(itemId)
        }

        override fun createFragment(position: Int): Fragment {
            // Returns the instance built in buildGroupTabs or refreshPages rather than creating a
            // new page.
            return pages[position]
        }

        /**
         * Hashes a type prefix, the position and the current time into an Int, which is then
         * widened to Long.
         */
        private fun buildItemId(fragment: Fragment, position: Int): Long {
            return when (fragment) {
                is BabySalesFragment -> ("SALES_" + position + "_" + System.currentTimeMillis()).hashCode()
                is HomeBabyFragment -> ("BABY_" + position + "_" + System.currentTimeMillis()).hashCode()
                is WeightHeightFragment -> ("WEIGHT_HEIGHT_" + position + "_" + System.currentTimeMillis()).hashCode()
                is ChairFragment -> ("CHAIR_" + position + "_" + System.currentTimeMillis()).hashCode()
                is BabyPartsFragment -> ("PARTS_" + position + "_" + System.currentTimeMillis()).hashCode()
                else -> ("FRAGMENT_" + position + "_" + System.currentTimeMillis()).hashCode()
            }.toLong()
        }

        @SuppressLint("NotifyDataSetChanged")
        fun updateFragments(newFragments: List<Fragment>) {
            pages = newFragments
            // Each rebuild hashes a type prefix, the position and the current time, so every updateFragments
            // call produces fresh ids. FragmentStateAdapter then treats every page as new and
            // drops the fragments it held under the old ids. containsItem reads the same map, so
            // the two stay consistent.
            itemIds = newFragments.mapIndexed { index, fragment -> index to buildItemId(fragment, index) }.toMap()
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return pages.size
        }

        override fun getItemId(position: Int): Long {
            // A position missing from the map falls back to the position itself as its id.
            return itemIds[position] ?: position.toLong()
        }
    }

    companion object {
        /**
         * The parts device types that buildGroupTabs checks last, each of which gives a group a
         * BabyPartsFragment tab.
         */
        val PARTS_DEVICE_TYPES = intArrayOf(6, 7, 11)
    }
}
