/*
 * Shows the user's personal-center screen: name, phone and head image, a grid of setting entries,
 * the guarded-baby list and a goods banner. initView looks up the views, registers two
 * activity-result launchers and subscribes to EventBus, and initData then builds the menu grid
 * and, when the stored flag says so, starts the network chain. That chain runs queryDevices, which
 * posts to the server and keeps a filtered device list, then queryBabyInfo, which uses that list
 * to fill the guard text, the baby adapter and the deviceIds. Sticky EventBus events later reload
 * the head image, rerun the chain or set the banner.
 */
package com.bridarex.cn.aiothd.fragment

import app.adapter2.GuardBabyAdapter
import app.adapter2.SettingAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BabyInfoListBean
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.bean.DataBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CircleImageView
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.FoundGoodsActivity
import com.bridarex.cn.aiothd.activity.LoginActivity
import com.bridarex.cn.aiothd.activity.MainActivity
import com.bridarex.cn.aiothd.activity.MyFragmentBabyInfoActivity
import com.bridarex.cn.aiothd.activity.PersonalInfoActivity
import com.bridarex.cn.aiothd.activity.UsageInstructionActivity
import com.bridarex.cn.aiothd.bean.GetDeviceInfoBean
import com.bridarex.device.activity.MediaLibraryActivity
import com.bridarex.device_share.activity.DeviceShareMainActivity
import com.bridarex.skin.SkinActivity
import com.bridarex.time_diary.activity.TimeDiaryMainActivity
import com.bridarex.vip.app.VipApp
import com.bridarex.vip.manager.PermissionManager
import common.AppRestarter
import app.core.RequestParams
import app.config.ServerConfig
import androidx.activity.result.contract.ActivityResultContracts
import app.reminder.KeyValueSlot
import app.reminder.NamePair
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import androidx.activity.result.ActivityResultLauncher
import display.DisplayModeHelper
import okhttp3.Call
import org.greenrobot.eventbus.ThreadMode
import com.bridarex.cn.aiothd.fragment.presenter.HomeFragmentPresenter
import service.CustomerServiceHelper
import java.io.IOException
import java.util.TreeSet

/**
 * 个人中心
 */
class MeFragment : BaseFragment<MainActivity?>(), View.OnClickListener {
    /**
     * Read once in initView from the "IS_AGREE_PRIVACY" preference. It decides the menu contents,
     * whether the baby cards show, what onResume writes and where the user-info click goes.
     */
    private var isLoggedIn = false
    private var userHeadImage: CircleImageView? = null
    private var userInfoLayout: RelativeLayout? = null
    private var userNameText: TextView? = null
    private var userAccountText: TextView? = null
    private var guardRecyclerView: RecyclerView? = null
    private var babyCardLayout: CardView? = null
    private var guardBabyBottomLayout: LinearLayout? = null
    private var myBabyText: TextView? = null
    private var guardBabyText: TextView? = null
    private var babyLibraryCard: CardView? = null
    private var babyLikeCard: CardView? = null
    private var addBabyView: TextView? = null
    private var menuRecyclerView: RecyclerView? = null
    private var menuAdapter: SettingAdapter? = null
    private var bannerCardView: CardView? = null
    private var goodsBannerImage: AppCompatImageView? = null
    private var versionText: TextView? = null
    /**
     * Rebuilt by updateGuardList from the baby records' deviceId fields and handed to the baby
     * info screen by openBabyInfo.
     */
    private val deviceIds: MutableList<String?> = ArrayList<String?>()
    private var userUid: String? = null
    /**
     * Filled by queryDevices with every returned device whose type is not in group five.
     * updateGuardText later picks the group-one devices out of it.
     */
    private val devices: MutableList<DataBean?> = ArrayList<DataBean?>()
    /**
     * Ordered menu labels shared with SettingAdapter. handleMenuItemClick maps a clicked position
     * back to its label text, so the labels themselves decide which action runs.
     */
    private val menuItems = ArrayList<String>()
    /**
     * Set by the NamePair event and passed to the presenter when the banner is clicked.
     */
    private var bannerLink: String? = null
    /**
     * Size of the last baby list. Adding a baby is refused once it reaches 5.
     */
    private var babyCount = 0
    private var babyInfoLauncher: ActivityResultLauncher<Intent>? = null
    private var skinLauncher: ActivityResultLauncher<Intent>? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_me
    }

    override fun initView() {
        super.initView()
        // AndroidX requires result launchers to be registered before the fragment is started. A
        // returned "isUpdate" extra of true reruns the device and baby queries and tells other
        // subscribers to refresh their baby info.
        babyInfoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val isUpdate = result?.data?.extras?.getBoolean("isUpdate")
            if (isUpdate != null && isUpdate) {
                queryDevices()
                EventBus.getDefault().post(KeyValueSlot("NeedFreshBabyInfo", isUpdate))
            }
        }
        // Only RESULT_OK from the skin screen restarts the app. Cancelling leaves everything as it
        // is.
        skinLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                AppRestarter.restart(mActivity!!)
            }
        }
        // With no stored value this defaults to true, so a fresh install takes the logged-in
        // paths.
        isLoggedIn = SpUtils.getBoolean(mActivity, "IS_AGREE_PRIVACY", true)
        userInfoLayout = findViewById(R.id.drawer_menu_user_info) as RelativeLayout?
        guardBabyBottomLayout = findViewById(R.id.guardBayBottomLayout) as LinearLayout?
        babyCardLayout = findViewById(R.id.babyCardLayout) as CardView?
        userHeadImage = findViewById(R.id.user_head) as CircleImageView?
        userAccountText = findViewById(R.id.user_account_tv) as TextView?
        val nameText = findViewById(R.id.user_name_tv) as TextView?
        userNameText = nameText
        // Selecting the TextView lets it scroll when the layout gives it marquee ellipsizing.
        nameText?.isSelected = true
        versionText = findViewById(R.id.tv_version) as TextView?
        addBabyView = findViewById(R.id.addBaby) as TextView?
        guardRecyclerView = findViewById(R.id.guardRecyclerView) as RecyclerView?
        babyLibraryCard = findViewById(R.id.guardBabyLibraryCard) as CardView?
        babyLikeCard = findViewById(R.id.guardBabyLikeCard) as CardView?
        menuRecyclerView = findViewById(R.id.setRecycleView) as RecyclerView?
        guardBabyText = findViewById(R.id.guardBaby) as TextView?
        myBabyText = findViewById(R.id.myBaby) as TextView?
        goodsBannerImage = findViewById(R.id.goodsBanner) as AppCompatImageView?
        bannerCardView = findViewById(R.id.cardView) as CardView?
        userUid = SpUtils.getString(mActivity, "USERUID")
        // Fills the app_version format with the version name first and the version code second.
        versionText?.text = String.format(
            requireContext().getString(R.string.app_version),
            ScreenUtils.getAppVersionName(),
            ScreenUtils.getAppVersionCode()
        )
        // EventBus throws if the same subscriber registers twice, so the check keeps repeated
        // initView calls safe. onDetach undoes this registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // initVipView dereferences userNameText, so it must run after the view lookups above.
        initVipView()
        hideBabyCards()
        initElderlyModeViews()
    }

    override fun initData() {
        super.initData()
        // The order matters: the adapter is built from menuItems, and bindClickListeners attaches
        // the item listener to that adapter, so each step needs the one before it.
        buildMenuItems()
        initMenuAdapter()
        bindClickListeners()
        if (isLoggedIn) {
            // The stored "HEAD" value is resolved by OssUtils, which hands back a path for Glide
            // to load into the head image.
            OssUtils.downloadHeadCover(
                SpUtils.getString(
                    mActivity,
                    "HEAD"
                )
            ) { it: String? -> this.showHeadImage(it) }
            queryDevices()
        } else {
            showHeadImage("")
        }
    }

    /**
     * Appends to menuItems without clearing it, so it expects an empty list. When logged in there
     * are 6 entries with device share at position 0. Otherwise there are 5, starting with the skin
     * entry.
     */
    fun buildMenuItems() {
        if (isLoggedIn) {
            menuItems.add(requireContext().getString(R.string.device_share))
        }
        menuItems.add(requireContext().getString(R.string.app_skin))
        menuItems.add(requireContext().getString(R.string.elderly_mode))
        menuItems.add(requireContext().getString(R.string.nice_mode))
        menuItems.add(requireContext().getString(R.string.usage_instruction_title))
        menuItems.add(requireContext().getString(R.string.contact_customer_service))
    }

    private fun initMenuAdapter() {
        menuAdapter = SettingAdapter(mActivity!!, menuItems)
        // Four columns, so 6 entries fill one row of 4 and a second row of 2.
        menuRecyclerView?.setLayoutManager(
            GridLayoutManager(
                mActivity, 4
            )
        )
        menuRecyclerView?.setAdapter(menuAdapter)
    }

    // Elderly mode hides the regular settings and the banner and shows the exit card instead
    private fun initElderlyModeViews() {
        val otherSettingCardView = findViewById(R.id.otherSettingCardView) as CardView?
        otherSettingCardView?.visibility = if (DisplayModeHelper.isElderlyMode()) View.GONE else View.VISIBLE
        bannerCardView?.visibility = if (DisplayModeHelper.isElderlyMode()) View.GONE else View.VISIBLE
        val elderlyModeCardView = findViewById(R.id.elderlyModeCardView) as CardView?
        if (elderlyModeCardView != null) {
            elderlyModeCardView.visibility = if (!DisplayModeHelper.isElderlyMode()) View.GONE else View.VISIBLE
            // Turning elderly mode off takes effect through an app restart, not by re-running this
            // method.
            elderlyModeCardView.setOnClickListener {
                DisplayModeHelper.setElderlyMode(false)
                val activity = mActivity
                if (activity != null) {
                    AppRestarter.restart(activity)
                }
            }
        }
    }

    private fun bindClickListeners() {
        versionText?.setOnClickListener(this)
        userInfoLayout?.setOnClickListener(this)
        babyLibraryCard?.setOnClickListener(this)
        babyLikeCard?.setOnClickListener(this)
        menuAdapter?.setOnItemClickListener { i -> this.handleMenuItemClick(i) }
        goodsBannerImage?.setOnClickListener(this)
        // ClickUtils counts rapid clicks up to 10 and calls onBeforeTriggerClick on each one. Only
        // count 1 opens the screen, so fast repeated taps cannot open it several times. The limit
        // check runs on every click; with babyCount at 5, each tap only shows the toast.
        addBabyView?.setOnClickListener(object : ClickUtils.OnMultiClickListener(10) {
            override fun onBeforeTriggerClick(v: View, count: Int) {
                if (babyCount >= 5) {
                    ToastUtil.showCenter(mActivity, getString(R.string.home_baby_upper_limit))
                    return
                }
                if (count == 1) {
                    openBabyInfo(null)
                }
            }

            // Nothing is done when the tenth rapid click triggers.
            override fun onTriggerClick(v: View) {}
        })
    }

    private fun handleMenuItemClick(position: Int) {
        // Dispatch compares the label at this position with each string resource, so the action
        // follows the text and not the index. A label that matches none of them does nothing.
        val item = menuItems[position]
        if (item == requireContext().getString(R.string.app_skin)) {
            skinLauncher?.launch(Intent(mActivity, SkinActivity::class.java))
            return
        }
        if (item == requireContext().getString(R.string.elderly_mode)) {
            // Elderly mode is turned on, and the app is restarted so the new mode is applied.
            DisplayModeHelper.setElderlyMode(true)
            val activity = mActivity
            if (activity != null) {
                AppRestarter.restart(activity)
            }
            return
        }
        if (item == requireContext().getString(R.string.device_share)) {
            ActivityNavigator.launch(mActivity, DeviceShareMainActivity::class.java, null)
            return
        }
        if (item == requireContext().getString(R.string.nice_mode)) {
            toggleNiceMode()
            return
        }
        if (item == requireContext().getString(R.string.usage_instruction_title)) {
            ActivityNavigator.launch(mActivity, UsageInstructionActivity::class.java, null)
            return
        }
        if (item == requireContext().getString(R.string.contact_customer_service)) {
            val activity = getActivity()
            // This uses getActivity() rather than mActivity, and nothing opens when the fragment
            // is not attached.
            if (activity != null) {
                CustomerServiceHelper.getInstance(activity).open()
            }
            return
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun toggleNiceMode() {
        val activity = getActivity()
        if (activity != null) {
            // The key is per user, for example "modeabc" for uid "abc". A missing value reads as
            // 1, so the first toggle stores 0. Stored values other than 0 or 1 are left unchanged.
            val modeKey = "mode" + userUid
            val mode = SpUtils.getInt(activity, modeKey, 1)
            if (mode == 0) {
                SpUtils.putInt(activity, modeKey, 1)
            } else if (1 == mode) {
                SpUtils.putInt(activity, modeKey, 0)
            }
            // The whole grid is redrawn because the mode setting is not part of menuItems.
            menuAdapter?.notifyDataSetChanged()
            EventBus.getDefault().post(KeyValueSlot("", ""))
        }
    }

    /**
     * A new adapter is built on every baby query. Null records are dropped first, and tapping a
     * record opens the baby info screen for that record.
     */
    private fun initGuardAdapter(detailList: MutableList<BabyInfoListRes.BabyInfoListResDetail?>) {
        val activity = mActivity
        if (activity == null) {
            return
        }
        val guardAdapter = GuardBabyAdapter(activity, detailList.filterNotNull())
        val linearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        guardRecyclerView?.setLayoutManager(linearLayoutManager)
        guardRecyclerView?.setAdapter(guardAdapter)
        guardAdapter.setItemClickListener { _, _, data ->
            openBabyInfo(data)
        }
    }

    fun setStatusBar() {
        // Makes the status bar transparent with dark icons, pads parentLayout below it and hides
        // the navigation bar. It is reapplied each time the fragment is shown again.
        ImmersionBar.with(this)
            .transparentStatusBar()
            .titleBar(R.id.parentLayout)
            .statusBarDarkFont(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()
    }

    /**
     * Sticky delivery also hands over the last event of this type at registration, so a head
     * change posted earlier is applied as soon as initView registers. The MAIN thread mode keeps
     * the view updates on the UI thread.
     */
    @Subscribe(
        sticky = true,
        threadMode = ThreadMode.MAIN
    )
    fun receiveDataEvent(data: KeyValueSlot?) {
        if (data?.key == "modifyHead") {
            // The event value is the new head key, and it goes through the same download-then-show
            // path as initData.
            OssUtils.downloadHeadCover(data!!.value.toString()) { it: String? ->
                this.showHeadImage(it)
            }
        } else if (data?.key == "NeedRefreshMyFragment") {
            queryDevices()
        }
    }

    /**
     * Returns without a request when detached or when no uid is stored. Code 500713 goes to login.
     * Code 1 rebuilds devices and chains into queryBabyInfo, so the baby query always runs after
     * the device list is fresh. Any other code shows the server message while the fragment is
     * added. An IOException leaves the screen as it is.
     */
    private fun queryDevices() {
        if (mActivity == null) {
            return
        }
        if (userUid.isNullOrEmpty()) {
            return
        }
        val url = ServerConfig.getServerPath(
            "bind/bind/getDeviceByUserId",
            0
        )
        // The signed user parameters are turned into a form map for the POST.
        val params = RequestParams.buildUserSign(userUid!!)
        OkHttp3Utils.getInstance()
            .postAsync(url, UrlParamUtil.toDataMap(params), object : JsonCallback<GetDeviceInfoBean?>() {
                override fun onError(call: Call, e: IOException) {}

                override fun onSuccess(response: GetDeviceInfoBean?) {
                    if (response == null) {
                        showDataError()
                        return
                    }
                    // The success code is checked after the null check, so a null body only shows
                    // the generic error toast.
                    if (500713 == response.is_success) {
                        openLoginPage()
                    } else if (1 == response.is_success) {
                        devices.clear()
                        // A null data list is treated as empty, which leaves devices cleared
                        // before the baby query.
                        for (device in response.data.orEmpty()){
                            if (!ServerConfig.isGroupFive(device.deviceType)) {
                                devices.add(device)
                            }
                        }
                        queryBabyInfo()
                    } else {
                        if (isAdded && !TextUtils.isEmpty(response.message)){
                            ToastUtil.showBottom2(mActivity, response.message)
                        }
                    }
                }
            })
    }

    private fun queryBabyInfo() {
        if (mActivity == null) {
            return
        }
        // Unlike queryDevices, this query sends its signed parameters in the GET URL built by
        // getBodyFromServer.
        if (userUid.isNullOrEmpty()) return
        val params = RequestParams.buildUserSign(userUid!!)
        val url = ServerConfig.getBodyFromServer(
            "bind/baby/info/hmbb/query",
            params,
            0
        )
        OkHttp3Utils.getInstance().getAsync(url, object :
            JsonCallback<BabyInfoListBean?>() {
            override fun onError(call: Call, e: IOException) {
                // A failed request hides the list rather than showing the previous data.
                guardRecyclerView?.setVisibility(View.GONE)
            }

            override fun onSuccess(response: BabyInfoListBean?) {
                if (response == null) {
                    showDataError()
                    return
                }
                if (500713 == response.is_success) {
                    openLoginPage()
                } else if (response.is_success == 1) {
                    val data = response.getData()
                    val listData = data.list
                    // babyCount is set before updateGuardText, which writes it into the "my baby
                    // (N)" label.
                    babyCount = listData.size
                    // Each of the three steps has its own try/catch, so if updateGuardText throws,
                    // the adapter and the list height are still updated.
                    try {
                        updateGuardText(data!!, listData!!)
                    } catch (t: Throwable) {
                        Log.e("MeFragment", "queryBabyInfo->setGuardBaby出现异常[" + t.message + "]", t)
                    }
                    try {
                        initGuardAdapter(listData!!)
                    } catch (t: Throwable) {
                        Log.e("MeFragment", "queryBabyInfo->initGuardAdapter出现异常[" + t.message + "]", t)
                    }
                    try {
                        updateGuardList(listData!!)
                    } catch (t: Throwable) {
                        Log.e("MeFragment", "queryBabyInfo->setGuardListView出现异常[" + t.message + "]", t)
                    }
                }
            }
        })
    }

    fun showDataError() {
        ToastUtil.showCenter(mActivity, requireContext().getString(R.string.failed_to_get_data))
    }

    /**
     * Router receives the current activity together with two fixed flags.
     */
    private fun openLoginPage() {
        val activity = mActivity
        if (activity != null) {
            Router.jumpToLogin(activity, true, true)
        }
    }

    /**
     * The add-baby button passes null, and a list tap passes the tapped record. Either way the
     * result comes back through babyInfoLauncher, and the current deviceIds are sent along.
     */
    fun openBabyInfo(detail: BabyInfoListRes.BabyInfoListResDetail?) {
        val launcher = babyInfoLauncher
        if (launcher != null) {
            MyFragmentBabyInfoActivity.launchForResult(this, deviceIds, detail, launcher)
        }
    }

    fun hideBabyCards() {
        // The cards stay visible when logged in and are hidden only on the other path.
        if (isLoggedIn) {
            return
        }
        babyCardLayout?.setVisibility(View.GONE)
        guardBabyBottomLayout?.setVisibility(View.GONE)
    }

    fun initVipView() {
        val vipView = findViewById(R.id.vip_view) as RelativeLayout?
        if (vipView != null) {
            val activity = mActivity
            if (activity != null) {
                // The name view is passed along with the VIP container so PermissionManager can
                // bind both.
                PermissionManager().bindVipView(activity, userNameText!!, vipView)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Called when a hide/show transaction changes visibility. On becoming visible, the bar styling
     * is reapplied and the VIP state is refreshed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            setStatusBar()

            val act = getActivity()
            if (act != null) {
                VipApp.refreshVipState(act)
            }
        }
    }

    override fun onClick(view: View) {
        val viewId = view.id

        if (viewId == R.id.drawer_menu_user_info) {
            // The not-logged-in path clears the session before opening login. The logged-in path
            // opens personal info.
            if (!isLoggedIn) {
                ActivityNavigator.clearSession(mActivity)
                ActivityNavigator.launch(mActivity, LoginActivity::class.java, null)
            } else {
                ActivityNavigator.launch(mActivity, PersonalInfoActivity::class.java, null)
            }
        } else if (viewId == R.id.guardBabyLibraryCard) {
            MediaLibraryActivity.startActivity(
                mActivity, null, null, true
            )
        } else if (viewId == R.id.guardBabyLikeCard) {
            ActivityNavigator.launch(
                mActivity,
                TimeDiaryMainActivity::class.java,
                null
            )
        }else if (viewId == R.id.goodsBanner) {
            ActivityNavigator.launch(
                mActivity,
                FoundGoodsActivity::class.java,
                null
            )

            // The screen opens first, and then bannerLink from the last NamePair event is sent to
            // the presenter. It may still be null if no event arrived.
            HomeFragmentPresenter.getInstance().queryCrowdFundingCount(bannerLink)
        }
    }

    /**
     * Runs on every resume, so a name or phone changed elsewhere appears on return. A missing
     * stored value leaves the current text unchanged.
     */
    override fun onResume() {
        super.onResume()
        val activity = mActivity
        if (activity == null) {
            return
        }

        if (!isLoggedIn) {
            userNameText?.setText(requireContext().getString(R.string.home_click_login))
            userAccountText?.setVisibility(View.GONE)
        } else {
            val userName = SpUtils.getString(
                activity,
                "USERNAME"
            )
            if (userName != null) {
                userNameText?.setText(userName)
            }
            val phone = SpUtils.getString(
                mActivity,
                "PHONE"
            )
            if (phone != null) {
                userAccountText?.setText(phone)
            }
        }
    }

    @Subscribe(
        sticky = true,
        threadMode = ThreadMode.MAIN
    )
    /**
     * first is the banner image key and second is the link. A null or empty key hides the banner
     * card, and the link is stored in either case.
     */
    fun receiveDataEvent(data: NamePair?) {
        if (data?.first.isNullOrEmpty()) {
            bannerCardView?.setVisibility(View.GONE)
        } else {
            val bannerImage = goodsBannerImage
            if (bannerImage != null) {
                // The image is downloaded first, and loadBanner then sizes and fills the banner
                // view.
                OssUtils.downloadHeadCover(data!!.first) { it: String? ->
                    this.loadBanner(bannerImage, it)
                }
            }
            bannerCardView?.setVisibility(View.VISIBLE)
        }
        bannerLink = data?.second
    }

    // Sizes the banner to the image's aspect ratio before loading it
    private fun loadBanner(view: AppCompatImageView, it: String?) {
        // inJustDecodeBounds reads only the image size, without decoding any pixels.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(it, options)
        val params = view.getLayoutParams() as ConstraintLayout.LayoutParams
        params.width =
            ConstraintLayout.LayoutParams.MATCH_PARENT
        // A height of 0 with the "h," ratio lets ConstraintLayout work out the height from the
        // width. For a 1080x360 file the ratio is "h,1080:360", so a 720px-wide view gets a height
        // of 240px.
        params.height = 0
        params.dimensionRatio = "h," + options.outWidth + ":" + options.outHeight
        view.setLayoutParams(params)
        // Posting defers the Glide load until the view has taken the new layout params.
        view.post(Runnable {
            this.loadBannerImage(
                it,
                view
            )
        })
    }

    private fun loadBannerImage(
        it: String?,
        view: AppCompatImageView
    ) {
        // activity here is the fragment's getActivity(), unlike mActivity used elsewhere.
        val requestManager = GlideProvider.getRequestManager(activity)
        if (requestManager != null) {
            val builder = requestManager.load(it)
            builder?.into(view)
        }
    }

    fun showHeadImage(it: String?) {
        // Returns early when the head view was not found in initView.
        val userHeadImage = this.userHeadImage ?: return
        val activity = getActivity()
        if (activity != null) {
            val requestManager = GlideProvider.getRequestManager(activity)
            if (requestManager != null) {
                val builder = requestManager.load(it)
                if (builder != null) {
                    // The app icon is used both as the placeholder and as the error image, and
                    // dontAnimate turns off Glide's transition.
                    val g = builder.placeholder(R.drawable.app_icon)
                    if (g != null) {
                        val g1 = g.error(R.drawable.app_icon)
                        if (g1 != null) {
                            val builderTransition = g1.dontAnimate()
                            builderTransition?.into(userHeadImage)
                        }
                    }
                }
            }
        }
    }

    fun updateGuardText(data: BabyInfoListRes?, list: MutableList<BabyInfoListRes.BabyInfoListResDetail?>?) {
        // Only group-one devices count as guarding devices here. devices is filled by queryDevices
        // before this method is reached through queryBabyInfo.
        val guardDevices: MutableList<DataBean?> = ArrayList<DataBean?>()
        for (detail in devices) {
            if (ServerConfig.isGroupOne(detail!!.deviceType)) {
                guardDevices.add(detail)
            }
        }
        // With no babies, the text is home_not_addbaby when there are no guarding devices and
        // home_not_adddevice otherwise. With babies but no guarding devices, it is
        // home_not_adddevice.
        if (list!!.isEmpty()) {
            guardBabyText?.setText(
                requireContext().getString(
                    if (guardDevices.isEmpty()) R.string.home_not_addbaby else R.string.home_not_adddevice
                )
            )
        } else {
            val guardTime = SpUtils.getString(
                mActivity,
                "guardTime"
            )
            if (guardDevices.isEmpty()) {
                guardBabyText?.setText(requireContext().getString(R.string.home_not_adddevice))
            } else if (!TextUtils.isEmpty(data?.getGuardTime())) {
                if (guardBabyText != null) {
                    val format = requireContext().getString(
                        R.string.home_accompany_days
                    )
                    guardBabyText!!.setText(String.format(format, data?.getGuardTime()))
                }
            } else if (!TextUtils.isEmpty(guardTime)) {
                if (guardBabyText != null) {
                    val format = requireContext().getString(
                        R.string.home_accompany_days
                    )
                    guardBabyText!!.setText(String.format(format, guardTime))
                }
            }
        }
        // Shows the baby_my_baby label followed by babyCount in brackets, for example "(3)" for
        // three babies.
        SpanUtils.with(myBabyText)
            .append(requireContext().getString(R.string.baby_my_baby))
            .append("(" + babyCount + ")")
            .create()
    }

    fun updateGuardList(list: MutableList<BabyInfoListRes.BabyInfoListResDetail?>?) {
        // deviceIds is cleared on every call, so it reflects only the latest list.
        deviceIds.clear()
        if (list!!.isNotEmpty()) {
            if (guardRecyclerView != null) {
                guardRecyclerView!!.setVisibility(View.VISIBLE)
            }
            for (detail in list) {
                if (!detail!!.deviceId.isNullOrEmpty()) {
                    if (detail.deviceId.contains(",")) {
                        // A limit of 0 means split has no limit. The TreeSet removes duplicate ids
                        // within one record, so "b,a,b" adds "a" and "b" in that order, but an id
                        // shared by two records is still added twice.
                        val ids = Regex(",").split(detail.deviceId, 0)
                        deviceIds.addAll(TreeSet<String>(ids))
                    } else {
                        deviceIds.add(detail.deviceId)
                    }
                }
            }
            if (guardRecyclerView != null) {
                val layoutParams = guardRecyclerView!!.getLayoutParams()
                if (layoutParams != null) {
                    // At 5 or more records the list is fixed at 280dp so it scrolls inside the
                    // page. With fewer records it wraps its content.
                    layoutParams.height =
                        if (list.size >= 5) ScreenUtils.dpToPx(mActivity, 280f) else ViewGroup.LayoutParams.WRAP_CONTENT
                }
                guardRecyclerView!!.setLayoutParams(layoutParams)
            }
        } else {
            // An empty list hides the view and leaves deviceIds empty.
            if (guardRecyclerView != null) {
                guardRecyclerView!!.setVisibility(View.GONE)
            }
        }
    }
}
