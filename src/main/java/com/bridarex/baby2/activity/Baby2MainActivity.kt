package com.bridarex.baby2.activity

import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.fragment.Baby2DeviceFragment
import com.bridarex.baby2.fragment.MessageFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.widget.MessageRedPointTextView
import com.bridarex.device.fragment.MediaLibraryFragment
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import display.DisplayModeHelper
import org.greenrobot.eventbus.ThreadMode
import app.reminder.DeviceInUsingEvent
import app.reminder.KeyValueSlot
import app.reminder.LockFlag
import app.reminder.UnreadBadge
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Baby2 主界面
 *
 * 显示设备列表、消息、媒体资料库
 */
@Route(path = "/baby2_tencent/Baby2MainActivity")
class Baby2MainActivity : BaseActivity2(), RadioGroup.OnCheckedChangeListener {

    private var camera: IOTCamera? = null

    private var selectedTab: Int = 0

    private var fragmentManager: FragmentManager? = null
    private var deviceFragment: Fragment? = null
    private var messageFragment: Fragment? = null
    private var mediaFragment: Fragment? = null
    private var unreadMessageView: MessageRedPointTextView? = null
    private var bottomRadioGroup: RadioGroup? = null
    private var bottomContainer: ConstraintLayout? = null
    private var bottomEditArea: LinearLayout? = null
    private var fragmentContainer: FrameLayout? = null

    private var videoPermission = 0
    private var babyAge: String? = null

    private val touchListeners: MutableList<TouchListener> = ArrayList()

    interface TouchListener {
        fun handleTouch(ev: MotionEvent): Boolean
    }

    override fun getLayoutId(): Int = R.layout.baby2_activity_main

    public override fun needEventBus(): Boolean = true

    override fun initData() {
        super.initData()
        updateUnreadBadge()
    }

    override fun initViews() {
        super.initViews()
        Baby2App.addDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.instance.setPhone(SpUtils.getString(mContext, "PHONE"))

        loadIntentData()

        fragmentManager = supportFragmentManager

        unreadMessageView = findViewById(R.id.tv_msg)
        bottomRadioGroup = findViewById(R.id.main_bottom_rg)
        bottomContainer = findViewById(R.id.bottomLayout)
        bottomEditArea = findViewById(R.id.bottom_edit_area)

        val tvDelete = findViewById<TextView>(R.id.delete_text)
        val tvDownload = findViewById<TextView>(R.id.download_text)
        fragmentContainer = findViewById(R.id.frame_layout_main_fragment_container)
        bottomRadioGroup?.setOnCheckedChangeListener(this)

        deviceFragment = fragmentManager!!.findFragmentByTag("Baby2DeviceFragment")
        messageFragment = fragmentManager!!.findFragmentByTag("Baby2MessageFragment")
        mediaFragment = fragmentManager!!.findFragmentByTag("MediaLibraryFragment")
        (bottomRadioGroup?.getChildAt(selectedTab) as RadioButton).isChecked = true
        tvDelete.setOnClickListener(this)
        tvDownload.setOnClickListener(this)
        adjustBottomBarHeight()
    }

    override fun isFullScreen(): Boolean = true

    override fun finish() {
        super.finish()

        (deviceFragment as Baby2DeviceFragment?)?.releaseResources()

        Baby2App.disconnect()
        Baby2App.removeDeviceStatusCallback(deviceStatusCallback)
        fragmentManager = null
        deviceFragment = null
        messageFragment = null
        mediaFragment = null
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
    }

    private fun loadIntentData() {
        val extras = intent.extras ?: return

        // 解析 camera 数据
        val jsonCamera = extras.getString("IOT-CAMERA")
        camera = Gson().fromJson(jsonCamera, IOTCamera::class.java)

        Baby2App.camera = camera

        Baby2App.saveDeviceBase("${camera?.productId}/${camera?.deviceName}")

        TencentIOT.instance.setBabyVoicePermission(camera?.babyVoicePermission ?: 0)

        Baby2App.initDevice()

        Baby2App.saveSecret(camera?.secret ?: "")

        // 宝宝年龄
        babyAge = extras.getString("babyAge")

        // 事件类型
        val eventType = extras.getString("eventType")

        // 消息推送来的
        val comingFromMsg = extras.getBoolean("isFromMsgPush", false)
        val fromMessageFragment = extras.getBoolean("isMessage", false)

        // 解析视频权限
        if (camera?.permissionStatus != 0) {
            parseVideoPermission(camera?.settings ?: "")
        }

        // 设置默认的 bottom nav tab
        when {
            eventType == "HighTemp" || eventType == "LowTemp" -> {
                // 温度警报 → 显示 device tab
                selectedTab = 0
            }
            comingFromMsg || fromMessageFragment -> {
                if (videoPermission == 1) {
                    ToastUtil.showBottom2(
                        this, resources.getString(R.string.share_accout_no_permission)
                    )
                    finish()
                } else {
                    selectedTab = 1
                }
            }
            else -> {
                selectedTab = 0
            }
        }
    }

    fun updateUnreadBadge() {
        if (camera != null) {
            val sp = SPUtils.getInstance("device_unread_number")
            val count = sp.getInt(camera!!.deviceId)
            if (count > 0) {
                unreadMessageView!!.setTextView(true, "")
                unreadMessageView!!.visibility = View.VISIBLE
            } else {
                unreadMessageView!!.visibility = View.GONE
            }
        } else {
            unreadMessageView!!.visibility = View.GONE
            unreadMessageView!!.setTextView(true, "")
        }
    }

    /**
     * 解析视频权限
     */
    fun parseVideoPermission(settingsJson: String?) {
        if (TextUtils.isEmpty(settingsJson)) {
            videoPermission = 0
        } else {
            val permissionBean = Gson().fromJson(settingsJson, SetPermissionBean::class.java)
            if (permissionBean != null) {
                videoPermission = if (permissionBean.video != 0) 1 else 0
            }
        }
    }

    fun setStatusBarColor(colorResId: Int) {
        ImmersionBar.with(this)
            .statusBarColor(colorResId)
            .statusBarDarkFont(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                view.setBackgroundColor(getColor(colorResId))
                view.setPadding(0, statusBarInsets.top, 0, 0)
                insets
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
                view.setBackgroundColor(getColor(colorResId))
                view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
                insets
            }
        }
        fragmentContainer?.setBackgroundColor(getColor(R.color.color_F7))
    }

    fun addTouchListener(listener: TouchListener) {
        touchListeners.add(listener)
    }

    fun removeTouchListener(listener: TouchListener) {
        touchListeners.remove(listener)
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val transaction = fragmentManager!!.beginTransaction()
        hideAllFragments(transaction)

        when (checkedId) {
            R.id.main_rb_device -> {
                selectedTab = 0
                if (deviceFragment == null) {
                    deviceFragment = Baby2DeviceFragment.newInstance(babyAge)
                    transaction.add(R.id.frame_layout_main_fragment_container, deviceFragment!!, "Baby2DeviceFragment")
                } else if (deviceFragment!!.isHidden) {
                    transaction.show(deviceFragment!!)
                }
                setStatusBarColor(R.color.basis_black)
            }
            R.id.main_rb_alert -> {
                if (videoPermission == 1) {
                    val checkedView = group.getChildAt(selectedTab) as RadioButton
                    checkedView.isChecked = true
                    ToastUtil.showBottom2(
                        this, resources.getString(R.string.share_accout_no_permission)
                    )
                    return
                }
                selectedTab = 1
                if (messageFragment == null) {
                    messageFragment = MessageFragment()
                    transaction.add(R.id.frame_layout_main_fragment_container, messageFragment!!, "Baby2MessageFragment")
                } else if (messageFragment!!.isHidden) {
                    transaction.show(messageFragment!!)
                }
                setStatusBarColor(R.color.white)
            }
            R.id.main_rb_media -> {
                selectedTab = 2
                if (mediaFragment == null) {
                    val productId = if (camera != null) camera!!.deviceId else ""
                    mediaFragment = MediaLibraryFragment.newInstance(
                        false,
                        productId,
                        "FLAG_BABY2"
                    )
                    transaction.add(R.id.frame_layout_main_fragment_container, mediaFragment!!, "MediaLibraryFragment")
                } else if (mediaFragment!!.isHidden) {
                    transaction.show(mediaFragment!!)
                }
                setStatusBarColor(R.color.white)
            }
        }
        transaction.commit()
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.delete_text -> if (mediaFragment != null) (mediaFragment as MediaLibraryFragment).showDeleteDialog()
            R.id.download_text -> if (mediaFragment != null) (mediaFragment as MediaLibraryFragment).checkStoragePermission()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        touchListeners.forEach { it.handleTouch(ev) }
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        Baby2App.onForeground()
        Baby2App.setCurrentActivity(this)
    }

    override fun onDestroy() {
        if (!isFinishing) finish()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomContainer!!.visibility = View.VISIBLE
            val params = fragmentContainer!!.layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin = ScreenUtils.dpToPx(mContext, 55f)
            fragmentContainer!!.layoutParams = params
            updateUnreadBadge()
        } else {
            bottomContainer!!.visibility = View.GONE
            val params = fragmentContainer!!.layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin = 0
            fragmentContainer!!.layoutParams = params
        }
        setStatusBarColor(R.color.basis_black)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deviceInUsingMessagePushEvent(event: DeviceInUsingEvent) {
        if (bottomRadioGroup == null) throw NullPointerException()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun basisEventBus(basisEvent: KeyValueSlot?) {
        if (TextUtils.equals(basisEvent?.key, "BackToLive") && selectedTab != 0) {
            selectedTab = 0
            val activity = this
            Handler(Looper.getMainLooper()).postDelayed({
                checkSelectedTab(activity)
            }, 1000)
        }
        EventBus.getDefault().removeStickyEvent(basisEvent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleData(unreadMessageEvent: UnreadBadge?) {
        updateUnreadBadge()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setEditEventBus(lockFlag: LockFlag?) {
        if (lockFlag != null && lockFlag.isLocked) {
            bottomEditArea!!.visibility = View.VISIBLE
            EventBus.getDefault().removeStickyEvent(lockFlag)
        } else {
            bottomEditArea!!.visibility = View.GONE
        }
    }

    fun hideAllFragments(transaction: FragmentTransaction) {
        deviceFragment?.let { transaction.hide(it) }
        messageFragment?.let { transaction.hide(it) }
        mediaFragment?.let { transaction.hide(it) }
    }

    fun adjustBottomBarHeight() {
        val params = bottomContainer?.layoutParams as RelativeLayout.LayoutParams?
        if (params != null) {
            val heightDp = if (DisplayModeHelper.isElderlyMode()) 80f else 55f
            params.height = ScreenUtils.dpToPx(this, heightDp)
            bottomContainer?.layoutParams = params
            bottomEditArea?.layoutParams = params
        }
    }

    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(status: Int) {
            when (status) {
                TencentIOT.DISCONNECTED -> camera?.setBabyState(-1003)
                TencentIOT.CONNECTED -> camera?.setBabyState(1004)
                else -> camera?.setBabyState(-1004)
            }
        }
    }

    private fun checkSelectedTab(activity: Baby2MainActivity) {
        val selectedButton = activity.bottomRadioGroup!!.getChildAt(activity.selectedTab) as RadioButton
        selectedButton.isChecked = true
    }

    companion object
}
