/*
 * Runs the app's main screen: a bottom bar of five tabs, each backed by a fragment that is created
 * on first use and then hidden or shown in one container. Startup work runs only when the privacy
 * flag read in onCreate is true: the camera SDK, push handling, the notification prompt, local
 * file setup and uploads. onLayoutInit first clears leftover fragments, then wires the tab views
 * and selects tab 0, and onPostInit does the startup work. Push payloads come from the launch
 * intent in handleLaunchData, while extras with an "action" key go through handleIntentAction,
 * which then clears the intent. Elderly display mode and the privacy flag decide which tabs are
 * visible, and the skin data sets icons, fonts and colours on every tab selection.
 */
package com.bridarex.cn.aiothd.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import cn.jpush.android.api.JPluginPlatformInterface
import cn.jpush.android.api.JPushInterface
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ResourceUtils
import com.blankj.utilcode.util.RomUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.PushManager
import config.TutkConfig
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.NotificationUtil
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cloud.database.UploadUtils
import com.bridarex.cloud.fragment.CloudMainFragment
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.fragment.ParentingFragment
import com.bridarex.cn.aiothd.fragment.HomeFragment
import com.bridarex.cn.aiothd.fragment.HomeWithoutPrivacyFragment
import com.bridarex.cn.aiothd.fragment.MeFragment
import com.bridarex.cn.aiothd.jpush.JPushThirdBean
import com.bridarex.cn.aiothd.jpush.JumpPushUtils
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.activity.BlueBindingActivity
import com.bridarex.device.activity.MyLikeVideoPlayActivity
import com.tencent.mmkv.MMKV
import com.tutk.IOTC.Camera
import com.tutk.utils.LogUtils
import com.tutk.utils.TK_Listener
import helper.PushTokenHelper
import helper.RefreshAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import event.ExchangeModeEvent
import display.DisplayModeHelper
import app.dialog2.PermissionDialog
import listener.DialogActionListener
import diary.home.DiaryHomeFragment
import app.shared.RootChecker
import app.config.AppConstants
import coroutine.runTask
import skin.SkinManager
import startup.StartupManager

/**
 * Registered under this route path so other modules can open the screen by path instead of by
 * class.
 */
@Route(path = "/app/MainActivity")
class MainActivity : BaseActivity2() {

    /**
     * Fragment
     */
    private var currentFragment: Fragment? = null
    /**
     * Each tab fragment is created on first selection and then kept, so later switches reuse the
     * same instance and its state. The home tab uses one of two home fragments, chosen by the
     * privacy flag and the root check.
     */
    private var liteHomeFragment: HomeWithoutPrivacyFragment? = null
    private var homeFragment: HomeFragment? = null
    private var discoverFragment: ParentingFragment? = null
    private var feedFragment: DiaryHomeFragment? = null
    private var cloudFragment: CloudMainFragment? = null
    private var myFragment: MeFragment? = null

    /**
     * 宝宝信息
     */
    private var babyId: String? = null

    /**
     * Together with babyId and the tab fields below, holds the latest values from updateBabyInfo
     * for when the discover fragment is first built.
     */
    private var babyInfo: BabyInfoListRes? = null

    /**
     * Only created when the privacy flag is true; onStart and onStop forward to it through safe
     * calls, so they do nothing while it is null.
     */
    private var jpushInterface: JPluginPlatformInterface? = null

    /**
     * Counts camera SDK init retries after failures; the failure listener stops retrying once it
     * reaches 10.
     */
    private var initRetryCount = 0 //TUTK 重试次数

    /**
     * Read once in onCreate. When false, most startup work, new intents and the resume handling
     * are skipped, and three tabs are hidden.
     */
    private var agreedPrivacy = false //隐私协议

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun needEventBus(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so the flag is already set for anything the base class runs
        // from there; a missing key counts as agreed.
        agreedPrivacy = SpUtils.getBoolean(this, "IS_AGREE_PRIVACY", true)
        super.onCreate(savedInstanceState)
        // Passing the same value as flags and mask turns on hardware acceleration for this window
        // without touching its other flags.
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        // Paired with OssUtils.stop in onDestroy.
        OssUtils.start()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        // Removes any fragments the manager already holds, such as ones restored after the
        // activity is recreated. The tab logic then starts with no current fragment and does not
        // stack a second copy on top.
        clearFragments()
        //极光推送
        if (agreedPrivacy) {
            jpushInterface = JPluginPlatformInterface(this)
        }
        bottomLayout = findViewById(R.id.bottomLayout)
        //tab文字
        homeTab = findViewById(R.id.homeTab)
        discoverTab = findViewById(R.id.discoverTab)
        feedTab = findViewById(R.id.feedTab)
        myTab = findViewById(R.id.myTab)
        cloudTab = findViewById(R.id.cloudAlbumTab)
        //tab布局
        homeTabLayout = findViewById(R.id.homeTabLayout)
        discoverTabLayout = findViewById(R.id.discoverTabLayout)
        feedTabLayout = findViewById(R.id.feedTabLayout)
        myTabLayout = findViewById(R.id.myTabLayout)
        cloudTabLayout = findViewById(R.id.cloudAlbumTabLayout)
        //tab icon
        homeTabIcon = findViewById(R.id.homeTabIcon)
        discoverTabIcon = findViewById(R.id.discoverTabIcon)
        feedTabIcon = findViewById(R.id.feedTabIcon)
        myTabIcon = findViewById(R.id.myTabIcon)
        cloudTabIcon = findViewById(R.id.cloudAlbumTabIcon)
        // Click indices follow the branches in selectTab: 0 home, 1 discover, 2 cloud, 3 feed, 4
        // me. This is not the order in which the views are looked up above.
        homeTabLayout?.setOnClickListener { selectTab(0) }
        discoverTabLayout?.setOnClickListener { selectTab(1) }
        cloudTabLayout?.setOnClickListener { selectTab(2) }
        feedTabLayout?.setOnClickListener { selectTab(3) }
        myTabLayout?.setOnClickListener { selectTab(4) }
        selectTab(0)
        updateBottomBarLayout()
        // Must come after updateBottomBarLayout, which sets these same visibilities from elderly
        // mode and would otherwise show discover and feed again.
        if (!agreedPrivacy) {
            discoverTabLayout?.visibility = View.GONE
            feedTabLayout?.visibility = View.GONE
            cloudTabLayout?.visibility = View.GONE
        }
    }

    override fun onPostInit() {
        super.onPostInit()
        // Without consent nothing below runs, including camera SDK setup, push registration, the
        // music copy and uploads.
        if (!agreedPrivacy) {
            return
        }
        LogUtils.setDebugMode(true)
        StartupManager.init()
        // Registers the cached push id on the IO dispatcher so the main thread does not wait on
        // it.
        lifecycleScope.launch(Dispatchers.IO) {
            PushManager.registerPushIdFromCache(mContext)
        }
        //初始化云服务
        SpUtils.put(this, "registTutk", false)
        initTutk()
        //请求通知权限
        requestPermissionNotify(this)
        //跳转
        handleLaunchData()
        //处理 intent 中的 action
        handleIntentAction()
        // handleLaunchData must run before handleIntentAction, because the latter sets the intent
        // to null whenever it has extras, and after that the push payload can no longer be read.
        val path0 = getDir("spanner", Context.MODE_PRIVATE).absolutePath
        // Puts a .nomedia file inside a hidden folder named after the app, which keeps media
        // scanners from indexing that folder.
        val path = "$path0/.${getString(R.string.app_name)}/.nomedia"
        FileUtils.createOrExistsFile(path)//创建 .nomedia
        //生成本地音频
        lifecycleScope.launch {
            // copyMusicFiles runs in runTask inside the lifecycle scope, so the coroutine is
            // cancelled along with the activity.
            runTask {
                copyMusicFiles()
            }
        }
        // Refreshing the media database and starting uploads do not wait for the music copy
        // launched above.
        MediaFileDBUtils.refreshAll(this)
        UploadUtils.startUploadTask(this)
        //检查 push token
        checkPushToken()
    }

    /**
     * Starts the camera SDK with the configured key and license string, and the result arrives
     * through tkListener. If the call throws, the exception is caught and the attempt ends there,
     * with no retry from this path.
     */
    private fun initTutk() {
        try {
            Camera.TK_initIOTCWithLicenseKey(
                this,
                TutkConfig.INIT_KEY,
                "YOUR_TUTK_LICENSE_KEY",
                tkListener
            )
        } catch (e: Exception) {
            "IOTCamera初始化失败，TK_initIOTCWithLicenseKey error = $e"
        }
    }

    /**
     * Records the SDK result in the registTutk preference: true on success, false on failure.
     */
    private val tkListener = object : TK_Listener {
        override fun doInBackground() {

        }

        override fun success() {
            SpUtils.put(this@MainActivity, "registTutk", true)
        }

        override fun failure(error: Int) {
            SpUtils.put(this@MainActivity, "registTutk", false)
            "IOTCamera初始化失败，error = $error"
            // Retries after 500 ms on the main thread while the counter is below 10; once it
            // reaches 10, a failure is only recorded.
            if (initRetryCount < 10) {
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(500)
                    initTutk()
                    initRetryCount++
                }
            }
        }
    }

    /**
     * Asks for a push token at most once per install, and only if none is stored a short while
     * after startup.
     */
    private fun checkPushToken() {
        // The flag stays true in MMKV once a request has been made, so on later launches this
        // returns at once.
        if (MMKV.defaultMMKV().decodeBool("HAS-JIGUANG-PUSH-TOKEN", false)) {
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // The 2 s delay lets a token stored during startup arrive before it is read.
            delay(2000)
            val token = MMKV.defaultMMKV().decodeString("JIGUANG-PUSH-TOKEN")
            // If a token is already stored, the flag is not set, so this check runs again on the
            // next launch.
            if (token.isNullOrEmpty()) {
                lifecycleScope.launch(Dispatchers.Main) {
                    mContext?.let { PushTokenHelper.requestToken(it) }
                    MMKV.defaultMMKV().encode("HAS-JIGUANG-PUSH-TOKEN", true)
                }
            }
        }
    }

    private fun clearFragments() {
        val fm = supportFragmentManager
        val ft: FragmentTransaction = fm.beginTransaction()
        val fs = fm.fragments
        for (f in fs) {
            if (f != null) {
                ft.remove(f)
            }
        }
        // The commit is asynchronous; executePendingTransactions applies it now, before
        // selectTab(0) adds the first tab fragment in the same onLayoutInit.
        ft.commit()
        fm.executePendingTransactions()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!agreedPrivacy) {
            return
        }
        // setIntent swaps in the new intent, which handleLaunchData reads now and
        // handleIntentAction reads in the onResume that follows. Without it, both would still see
        // the old intent.
        setIntent(intent)
        handleLaunchData()
    }

    override fun onResume() {
        // Without consent none of the badge, flag, dialog or intent handling below runs, so
        // isResumed stays false.
        if (!agreedPrivacy) {
            super.onResume()
            return
        }
        // Clears the push badge count each time the screen is resumed.
        JPushInterface.setBadgeNumber(this, 0)
        MainActivity.isResumed = true
        // Runs on every resume. After handling extras it sets the intent to null, so the same
        // action is not repeated on the next resume.
        handleIntentAction()
        val enabled =
            NotificationUtil.areNotificationsEnabled(mContext)
        // Closes a notification prompt still on screen when the user returns with notifications
        // now allowed, for example from the settings page opened by its confirm button.
        if (enabled) {
            PermissionDialog.getInstance(mContext).dismiss()
        }
        // Clears the device held by BlueBindingActivity whenever this screen comes back to the
        // front.
        BlueBindingActivity.setDevice(null)
        super.onResume()
    }

    override fun onPause() {
        MainActivity.isResumed = false
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        jpushInterface?.onStart(this)
    }

    override fun onStop() {
        super.onStop()
        jpushInterface?.onStop(this)
    }

    override fun onDestroy() {
        //Float
        FloatWindowReceiver.getInstance().closeWindow()
        // Resets bindTipsCancel in the CHAIR preference file, so that flag lasts only for this
        // activity's lifetime.
        SPUtils.getInstance("CHAIR").put("bindTipsCancel", false)
        PermissionDialog.getInstance(mContext).dismiss()
        try {
            // Releases the camera SDK started by initTutk. Any exception is caught here so the
            // rest of the teardown still runs.
            Camera.TK_unInitIOTC()
        } catch (e: Exception) {
            e.stackTrace
        }
        currentFragment = null
        homeFragment = null
        liteHomeFragment = null
        // Stops what OssUtils.start began in onCreate.
        OssUtils.stop()
        super.onDestroy()
    }

    //=================== Tab ===================//

    private var babyGender_ = 1

    /**
     * These defaults (gender 1, type 1, birth date "--", null id) are what the discover fragment
     * gets if it is opened before updateBabyInfo is called.
     */
    private var babyType = 1

    private var birthDate = "--"

    private var homeTab: AppCompatTextView? = null

    private var discoverTab: AppCompatTextView? = null

    private var myTab: AppCompatTextView? = null

    private var feedTab: AppCompatTextView? = null

    private var cloudTab: AppCompatTextView? = null

    private var homeTabIcon: AppCompatImageView? = null

    private var discoverTabIcon: AppCompatImageView? = null

    private var feedTabIcon: AppCompatImageView? = null

    private var myTabIcon: AppCompatImageView? = null

    private var cloudTabIcon: AppCompatImageView? = null

    /**
     * The tab containers are the click targets and the views whose visibility changes with elderly
     * mode and consent.
     */
    private var homeTabLayout: ConstraintLayout? = null

    private var discoverTabLayout: ConstraintLayout? = null

    private var feedTabLayout: ConstraintLayout? = null

    private var myTabLayout: ConstraintLayout? = null

    private var cloudTabLayout: ConstraintLayout? = null

    private var bottomLayout: LinearLayout? = null

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private var lastBackPressTime: Long = 0

    private fun getTabDrawable(resId: Int): Drawable? {
        return resources.getDrawableForDensity(resId, 0, null)
    }

    /**
     * Reads the skin's tab data on every call, so a skin change shows up at the next selection.
     * Each branch marks exactly one tab as checked in icon and text colour, sets the others
     * unchecked, then shows that tab's fragment. A position outside 0 to 4 only updates the bar
     * background and fonts.
     */
    fun selectTab(position: Int) {
        val tabData = SkinManager.getMainTabData()
        // A skin without a bottom drawable falls back to a plain white bar.
        if (tabData.bottomDrawable != null) {
            bottomLayout?.background = getTabDrawable(tabData.bottomDrawable!!)
        } else {
            bottomLayout?.setBackgroundColor(resources.getColor(R.color.white, null))
        }
        //font
        homeTab?.typeface = resources.getFont(tabData.textFont)
        discoverTab?.typeface = resources.getFont(tabData.textFont)
        feedTab?.typeface = resources.getFont(tabData.textFont)
        myTab?.typeface = resources.getFont(tabData.textFont)
        //drawable
        when (position) {
            0 -> {
                setTabIconDrawable(homeTabIcon, getTabDrawable(tabData.homeTabChecked))
                setTabIconDrawable(discoverTabIcon, getTabDrawable(tabData.discoverUnChecked))
                setTabIconDrawable(feedTabIcon, getTabDrawable(tabData.feedUnChecked))
                setTabIconDrawable(myTabIcon, getTabDrawable(tabData.myUnChecked))
                // The cloud icon comes from two fixed drawables rather than the skin data, so it
                // looks the same in every skin.
                setTabIconDrawable(cloudTabIcon, getTabDrawable(R.drawable.main_ic_cloud_def))
                //text color
                homeTab?.setTextColor(tabData.textColor.checkColor)
                discoverTab?.setTextColor(tabData.textColor.uncheckColor)
                feedTab?.setTextColor(tabData.textColor.uncheckColor)
                myTab?.setTextColor(tabData.textColor.uncheckColor)
                cloudTab?.setTextColor(tabData.textColor.uncheckColor)
                //fragment
                showHomeFragment()
            }
            1 -> {
                setTabIconDrawable(homeTabIcon, getTabDrawable(tabData.homeTabUnChecked))
                setTabIconDrawable(discoverTabIcon, getTabDrawable(tabData.discoverChecked))
                setTabIconDrawable(feedTabIcon, getTabDrawable(tabData.feedUnChecked))
                setTabIconDrawable(myTabIcon, getTabDrawable(tabData.myUnChecked))
                setTabIconDrawable(cloudTabIcon, getTabDrawable(R.drawable.main_ic_cloud_def))
                // Text color
                homeTab?.setTextColor(tabData.textColor.uncheckColor)
                discoverTab?.setTextColor(tabData.textColor.checkColor)
                feedTab?.setTextColor(tabData.textColor.uncheckColor)
                myTab?.setTextColor(tabData.textColor.uncheckColor)
                cloudTab?.setTextColor(tabData.textColor.uncheckColor)
                // Show fragments
                showDiscoverFragment()
            }
            2 -> {
                setTabIconDrawable(homeTabIcon, getTabDrawable(tabData.homeTabUnChecked))
                setTabIconDrawable(discoverTabIcon, getTabDrawable(tabData.discoverUnChecked))
                setTabIconDrawable(feedTabIcon, getTabDrawable(tabData.feedUnChecked))
                setTabIconDrawable(myTabIcon, getTabDrawable(tabData.myUnChecked))
                setTabIconDrawable(cloudTabIcon, getTabDrawable(R.drawable.main_ic_cloud_sel))
                // Text color
                homeTab?.setTextColor(tabData.textColor.uncheckColor)
                discoverTab?.setTextColor(tabData.textColor.uncheckColor)
                feedTab?.setTextColor(tabData.textColor.uncheckColor)
                myTab?.setTextColor(tabData.textColor.uncheckColor)
                cloudTab?.setTextColor(tabData.textColor.checkColor)
                // Show fragments
                showCloudFragment()
            }
            3 -> {
                setTabIconDrawable(homeTabIcon, getTabDrawable(tabData.homeTabUnChecked))
                setTabIconDrawable(discoverTabIcon, getTabDrawable(tabData.discoverUnChecked))
                setTabIconDrawable(feedTabIcon, getTabDrawable(tabData.feedChecked))
                setTabIconDrawable(myTabIcon, getTabDrawable(tabData.myUnChecked))
                setTabIconDrawable(cloudTabIcon, getTabDrawable(R.drawable.main_ic_cloud_def))
                // Text color
                homeTab?.setTextColor(tabData.textColor.uncheckColor)
                discoverTab?.setTextColor(tabData.textColor.uncheckColor)
                feedTab?.setTextColor(tabData.textColor.checkColor)
                myTab?.setTextColor(tabData.textColor.uncheckColor)
                cloudTab?.setTextColor(tabData.textColor.uncheckColor)
                // Show fragments
                showFeedFragment()
            }
            4 -> {
                setTabIconDrawable(homeTabIcon, getTabDrawable(tabData.homeTabUnChecked))
                setTabIconDrawable(discoverTabIcon, getTabDrawable(tabData.discoverUnChecked))
                setTabIconDrawable(feedTabIcon, getTabDrawable(tabData.feedUnChecked))
                setTabIconDrawable(myTabIcon, getTabDrawable(tabData.myChecked))
                setTabIconDrawable(cloudTabIcon, getTabDrawable(R.drawable.main_ic_cloud_def))
                // Text color
                homeTab?.setTextColor(tabData.textColor.uncheckColor)
                discoverTab?.setTextColor(tabData.textColor.uncheckColor)
                feedTab?.setTextColor(tabData.textColor.uncheckColor)
                myTab?.setTextColor(tabData.textColor.checkColor)
                cloudTab?.setTextColor(tabData.textColor.uncheckColor)
                // Show fragments
                showMyFragment()
            }
        }
    }

    @SuppressLint("GestureBackNavigation")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val currentTime = System.currentTimeMillis()
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two back presses less than 2000 ms apart close every activity. A press at 10,000 ms
            // shows the toast; one at 11,500 ms (1,500 ms later) exits, while one at 12,500 ms
            // would show the toast again and restart the window.
            if (currentTime - lastBackPressTime < 2000) {
                ActivityNavigator.finishAll(this)
            } else {
                ToastUtil.showDefault(this, getString(R.string.Press_again_to_exit))
                lastBackPressTime = System.currentTimeMillis()
            }
            // Back is always consumed here, so the default finish never runs; other keys go to the
            // base class.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun setTabIconDrawable(tabIcon: AppCompatImageView?, tabDrawableRes: Drawable?) {
        tabIcon?.background = tabDrawableRes
    }

    private fun showHomeFragment() {
        // When the root check returns true, a new lite home fragment is built on every call and
        // the main_bottom_rg RadioGroup is hidden, whatever the privacy flag says.
        if (RootChecker.checkRootAndWarn(this)) {
            liteHomeFragment = HomeWithoutPrivacyFragment()
            //隐藏底部 Tab Bar
            findViewById<RadioGroup>(R.id.main_bottom_rg).visibility = View.GONE
            liteHomeFragment?.let { switchFragment(it) }
            return
        }
        // With consent the full home fragment is used, otherwise the lite one; each is created
        // once and reused.
        if (agreedPrivacy) {
            if (homeFragment == null) {
                homeFragment = HomeFragment()
            }
            homeFragment?.let { switchFragment(it) }
        } else {
            if (liteHomeFragment == null) {
                liteHomeFragment = HomeWithoutPrivacyFragment()
            }
            liteHomeFragment?.let { switchFragment(it) }
        }
    }

    private fun showDiscoverFragment() {
        if (discoverFragment == null) {
            // Built with the stored baby fields only on first creation.
            discoverFragment = ParentingFragment(babyGender_, babyType, babyId, birthDate, babyInfo)
        }
        discoverFragment?.let { switchFragment(it) }
    }

    private fun showFeedFragment() {
        if (feedFragment == null) {
            feedFragment = DiaryHomeFragment()
        }
        feedFragment?.let { switchFragment(it) }
    }

    private fun showCloudFragment() {
        if (cloudFragment == null) {
            cloudFragment = CloudMainFragment()
        }
        cloudFragment?.let { switchFragment(it) }
    }

    private fun showMyFragment() {
        if (myFragment == null) {
            myFragment = MeFragment()
        }
        myFragment?.let { switchFragment(it) }
    }

    /**
     * Keeps every added fragment in the container and toggles visibility: the current fragment is
     * hidden, and the target is shown if already added, otherwise added. For example, home then
     * cloud adds cloud and hides home, and going back to home hides cloud and shows home without
     * recreating it. The first call has no current fragment and only adds.
     */
    private fun switchFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        if (currentFragment != null) {
            if (fragment.isAdded) {
                transaction.hide(currentFragment!!).show(fragment).commit()
            } else {
                transaction.hide(currentFragment!!).add(R.id.main_fragment_container, fragment)
                    .commit()
            }
        } else {
            transaction.add(R.id.main_fragment_container, fragment).commit()
        }
        // Set right after commit, even though the commit runs later, so the next switch hides this
        // fragment.
        currentFragment = fragment
    }

    /**
     * 切换模式
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onExchangeMode(event: ExchangeModeEvent?) {
        // As a sticky subscriber it also receives the last posted event when it registers. It
        // returns to the home tab and ends the home fragment's refresh when that fragment exists.
        if (event != null) {
            selectTab(0)
            if (agreedPrivacy) {
                homeFragment?.finishRefresh()
            }
        }
        // Removing the sticky event stops it from being delivered again on later registrations,
        // such as after this activity is recreated.
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * 更新宝宝信息
     */
    fun updateBabyInfo(
        mode: Int,
        type: Int,
        loverId: String?,
        dateBirth: String,
        isPregnant: Boolean,
        bean: BabyInfoListRes?,
        unSupportDouble: Boolean
    ) {
        // Stored so a discover tab created later is built with these values. loverId must be
        // non-null once the discover fragment exists, or the !! throws.
        babyGender_ = mode
        babyType = type
        babyId = loverId
        this.birthDate = dateBirth
        babyInfo = bean
        // A discover fragment that already exists gets the new values right away, with isPregnant
        // and unSupportDouble passed through and the seventh argument fixed to false.
        discoverFragment?.updateBabyInfo(
            mode,
            type,
            loverId!!,
            dateBirth,
            bean,
            isPregnant,
            false,
            unSupportDouble
        )
    }

    /**
     * 处理跳转
     */
    private fun handleIntentAction() {
        val intent = intent
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                val action = extras.getString("action")
                if ("refresh" == action) {
                    // The refresh key is never removed here, so RefreshAction starts at most once
                    // while that preference exists, however many refresh intents arrive.
                    if (!SpUtils.contains(mContext, "refresh")) {
                        SpUtils.put(mContext, "refresh", true)
                        RefreshAction(this).start()
                    }
                } else if (TextUtils.equals("play_moment", action)) {
                    // Copies videoUrl, and deviceType (0 when absent), into a new Bundle for the
                    // player screen.
                    val intent = Bundle()
                    intent.putString("videoUrl", extras.getString("videoUrl"))
                    intent.putInt("deviceType", extras.getInt("deviceType"))
                    ActivityNavigator.startActivity(this, MyLikeVideoPlayActivity::class.java, intent)
                }
                // Any intent with extras is cleared, even one with no known action, so later calls
                // from onResume exit early.
                setIntent(null)
            }
        }
    }

    /**
     * Elderly mode makes the bar 80 dp tall instead of 65 dp, hides discover and feed, and shows
     * cloud; normal mode does the reverse for those three tabs. The cast leaves params null when
     * bottomLayout is missing, and the let then skips the height change.
     */
    private fun updateBottomBarLayout() {
        val params = bottomLayout?.layoutParams as LinearLayout.LayoutParams?
        params?.let {
            it.height =
                ScreenUtils.dpToPx(this, if (DisplayModeHelper.isElderlyMode()) 80F else 65F)
        }
        bottomLayout?.layoutParams = params
        discoverTabLayout?.visibility = if (DisplayModeHelper.isElderlyMode()) View.GONE else View.VISIBLE
        feedTabLayout?.visibility = if (DisplayModeHelper.isElderlyMode()) View.GONE else View.VISIBLE
        cloudTabLayout?.visibility = if (!DisplayModeHelper.isElderlyMode()) View.GONE else View.VISIBLE
    }

    /**
     * Builds 12 target paths under MUSIC_DIR, where index i holds (i+1)s.mp3; for example, index 4
     * is MUSIC_DIR/5s.mp3 and receives raw resource music_5s. Each raw id is paired by hand with
     * its path, so the two lists must stay in the same order.
     */
    private fun copyMusicFiles() {
        val fileNames = Array(12) { "" }
        for (i in 0 until 12) {
            fileNames[i] = AppConstants.MUSIC_DIR + "/" + (i + 1) + "s.mp3"
        }
        //复制数据
        ResourceUtils.copyFileFromRaw(R.raw.music_1s, fileNames[0])
        ResourceUtils.copyFileFromRaw(R.raw.music_2s, fileNames[1])
        ResourceUtils.copyFileFromRaw(R.raw.music_3s, fileNames[2])
        ResourceUtils.copyFileFromRaw(R.raw.music_4s, fileNames[3])
        ResourceUtils.copyFileFromRaw(R.raw.music_5s, fileNames[4])
        ResourceUtils.copyFileFromRaw(R.raw.music_6s, fileNames[5])
        ResourceUtils.copyFileFromRaw(R.raw.music_7s, fileNames[6])
        ResourceUtils.copyFileFromRaw(R.raw.music_8s, fileNames[7])
        ResourceUtils.copyFileFromRaw(R.raw.music_9s, fileNames[8])
        ResourceUtils.copyFileFromRaw(R.raw.music_10s, fileNames[9])
        ResourceUtils.copyFileFromRaw(R.raw.music_11s, fileNames[10])
        ResourceUtils.copyFileFromRaw(R.raw.music_12s, fileNames[11])
    }

    //==================== 处理第三方跳转逻辑 ====================
    private fun isPermissionNotifyEnabled(): Boolean {
        // Defaults to true, so the prompt is allowed until disablePermissionNotify stores false.
        return SpUtils.getBoolean(this, "permissionNotify", true)
    }

    private fun handleLaunchData() {
        if (intent == null) return
        //处理第三方消息跳转
        if (RomUtils.isHuawei()) {
            val uri = intent.data
            if (uri != null && uri.toString().isNotEmpty()) {
                val jPushThirdBean = uri.toString()
                handlePushJump(jPushThirdBean)
            }
        } else {
            val jPushThirdBean = intent.extras?.getString("JMessageExtra")
            if (!jPushThirdBean.isNullOrEmpty()) {
                handlePushJump(jPushThirdBean)
            }
        }
    }

    private fun handlePushJump(jPushData: String) {
        // The string must be JSON matching JPushThirdBean; only its n_extras field is passed on to
        // JumpPushUtils.
        val jPushThirdBean = Gson().fromJson(jPushData, JPushThirdBean::class.java)
        JumpPushUtils.jumpPush(this, jPushThirdBean.n_extras)
    }

    private fun requestPermissionNotify(activity: AppCompatActivity) {
        // After a 1 s delay on the main thread, the dialog is shown only if notifications are off,
        // the activity is still alive and the prompt has not been shown before.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(1000)
            val isEnabled = NotificationUtil.areNotificationsEnabled(activity)
            val isPermissionNotifyEnabled = isPermissionNotifyEnabled()
            if (!isEnabled && ActivityUtils.isActivityAlive(activity) && isPermissionNotifyEnabled) {
                PermissionDialog.getInstance(activity)
                    .setIconRes(R.drawable.ic_dialog_permission_notify)
                    .setTitleText(getString(R.string.dialog_permission_title_notify))
                    .setContentText(getString(R.string.dialog_permission_content_notify))
                    .setConfirmText(getString(R.string.dialog_permission_confirm))
                    .setCancelText(getString(R.string.dialog_permission_cancel))
                    .setListener(object : DialogActionListener {
                        override fun onCancel(dialog: Dialog) {
                            dialog.dismiss()
                        }

                        override fun onConfirm(dialog: Dialog) {
                            dialog.dismiss()
                            NotificationUtil.openNotificationSettings(activity)
                        }
                    })
                    .show(activity)
                // Stored as soon as the dialog is shown, whichever button the user picks, so the
                // prompt appears at most once while the preference remains.
                disablePermissionNotify()
            }
        }
    }

    private fun disablePermissionNotify() {
        SpUtils.put(this, "permissionNotify", false)
    }

    /**
     * isResumed is true between onResume and onPause. Without privacy consent it stays false
     * throughout, since onResume returns before setting it.
     */
    companion object {
        //MainActivity 是否处于 resume 状态
        var isResumed = false
    }
}
