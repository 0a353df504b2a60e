package com.bridarex.baby4.activity

import android.content.res.Configuration
import android.os.Build
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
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
import androidx.lifecycle.lifecycleScope

import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baby4.fragment.Baby4DeviceFragment
import com.bridarex.baby4.fragment.Baby4MessageFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.widget.MessageRedPointTextView
import com.bridarex.device.fragment.MediaLibraryFragment
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera

import display.DisplayModeHelper

import app.reminder.DeviceInUsingEvent
import app.reminder.LockFlag
import app.reminder.UnreadBadge
import app.reminder.KeyValueSlot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/baby4_tencent/Baby4MainActivity")
class Baby4MainActivity : BaseActivity2(), RadioGroup.OnCheckedChangeListener {

    private var fragmentManager: FragmentManager? = null

    private var deviceFragment: Fragment? = null
    private var messageFragment: Fragment? = null

    private var mediaFragment: Fragment? = null

    private var messageBadge: MessageRedPointTextView? = null

    // 当前设备
    private var camera: IOTCamera? = null
    // 当前选中页面索引 (0设备 1消息 2媒体库)
    private var tabIndex = 0
    private var bottomLayout: ConstraintLayout? = null
    private var bottomEditArea: LinearLayout? = null
    private var fragmentContainer: FrameLayout? = null
    private var bottomRadioGroup: RadioGroup? = null

    private var videoPermission = 0
    private var babyAge: String? = null

    private val statusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(status: Int) {
            when (status) {
                TencentIOT.DISCONNECTED -> {
                    camera?.babyState = -1003
                }
                TencentIOT.CONNECTED -> {
                    camera?.babyState = 1004
                }
                else -> {
                    camera?.babyState = -1004
                }
            }
        }
    }

    public override fun getLayoutId(): Int = R.layout.baby4_activity_main

    override fun onPostInit() {
        super.onPostInit()
        updateUnreadBadge()
    }

    public override fun onLayoutInit() {
        super.onLayoutInit()
        Baby4App.addDeviceStatusCallback(statusCallback)
        TencentIOT.getInstance().phone = SpUtils.getString(currentActivity, "PHONE")
        initIntentData()
        fragmentManager = supportFragmentManager
        messageBadge = findViewById(R.id.tv_msg)
        bottomRadioGroup = findViewById(R.id.main_bottom_rg)
        bottomLayout = findViewById(R.id.bottomLayout)
        bottomEditArea = findViewById(R.id.bottom_edit_area)
        val deleteText = findViewById<TextView>(R.id.delete_text)
        val downloadText = findViewById<TextView>(R.id.download_text)
        fragmentContainer = findViewById(R.id.frame_layout_main_fragment_container)
        bottomRadioGroup?.setOnCheckedChangeListener(this)
        deviceFragment = fragmentManager!!.findFragmentByTag("Baby4DeviceFragment")
        messageFragment = fragmentManager!!.findFragmentByTag("Baby4MessageFragment")
        mediaFragment = fragmentManager!!.findFragmentByTag("MediaLibraryFragment")
        val childAt = bottomRadioGroup?.getChildAt(tabIndex) as RadioButton
        childAt.isChecked = true
        deleteText.setOnClickListener(this)
        downloadText.setOnClickListener(this)
        // 调整底栏高度：平板80dp，手机55dp
        adjustBottomHeight()
    }

    private fun initIntentData() {
        val bundle = intent.extras ?: return
        val cameraJson = bundle.getString("IOT-CAMERA")
        camera = Gson().fromJson(cameraJson, IOTCamera::class.java)
        Baby4App.camera = camera
        Baby4App.saveDeviceBase(camera?.productId + "/" + camera?.deviceName)
        TencentIOT.getInstance().setBabyVoicePermission(camera?.babyVoicePermission ?: 0)
        Baby4App.initDevice()
        Baby4App.saveSecret(camera?.secret ?: "")
        babyAge = bundle.getString("babyAge")

        //1.当用户点击高温警告和低温警告进入app时，默认进入live Fragment
        //2.若是以上情况之外的普通情况，默认进入live Fragment

        val eventType = bundle.getString("eventType")
        //是否是由消息推送进来的
        val isFromMsgPush = bundle.getBoolean("isFromMsgPush", false)
        val isMessage = bundle.getBoolean("isMessage", false)
        if (camera == null || camera?.permissionStatus != 0) {
            parsePermission(camera?.settings ?: "")
        }
        if ("HighTemp" == eventType || "LowTemp" == eventType) {
            tabIndex = 0
        } else if (isFromMsgPush || isMessage) {
            // 有权限限制且无权限 -> 提示并退出
            if (videoPermission == 1) {
                ToastUtil.showDefault(this, resources.getString(R.string.share_accout_no_permission))
                finish()
            } else {
                tabIndex = 1
            }
        } else {
            tabIndex = 0
        }
    }

    private fun parsePermission(settingsStr: String?) {
        if (!TextUtils.isEmpty(settingsStr)) {
            val setPermissionBean = Gson().fromJson(settingsStr, SetPermissionBean::class.java)
            if (setPermissionBean != null) {
                videoPermission = if (setPermissionBean.video != 0) 1 else 0
            }
        } else {
            videoPermission = 0
        }
    }

    /**
     * 底栏高度：平板80dp，手机55dp
     */
    private fun adjustBottomHeight() {
        val params = bottomLayout?.layoutParams as RelativeLayout.LayoutParams? ?: return
        val heightDp = if (DisplayModeHelper.isElderlyMode()) 80f else 55f
        params.height = ScreenUtils.dpToPx(this, heightDp)
        bottomLayout?.layoutParams = params
        bottomEditArea?.layoutParams = params
    }

    private fun setStatusBarColor(colorResId: Int) {
        ImmersionBar.with(this)
            .statusBarColor(colorResId)
            .statusBarDarkFont(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                val statusBars = insets.getInsets(android.view.WindowInsets.Type.statusBars())
                v.setBackgroundColor(getColor(colorResId))
                v.setPadding(0, statusBars.top, 0, 0)
                insets
            }
        } else {
            @Suppress("DEPRECATION")
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
                val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                v.setBackgroundColor(getColor(colorResId))
                v.setPadding(0, statusBar, 0, 0)
                insets
            }
        }
        fragmentContainer?.setBackgroundColor(getColor(R.color.color_F7))
    }

    fun updateUnreadBadge() {
        if (camera != null) {
            val unreadMap = SPUtils.getInstance("device_unread_number")
            val unreadCount = unreadMap.getInt(camera!!.deviceId)
            if (unreadCount > 0) {
                messageBadge!!.setTextView(true, "")
                messageBadge!!.visibility = View.VISIBLE
            } else {
                messageBadge!!.visibility = View.GONE
            }
        } else {
            messageBadge!!.visibility = View.GONE
            messageBadge!!.setTextView(true, "")
        }
    }

    public override fun needEventBus(): Boolean = true

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun basisEventBus(refreshEvent: KeyValueSlot?) {
        if (TextUtils.equals(refreshEvent?.key, "BackToLive") && tabIndex != 0) {
            tabIndex = 0
            lifecycleScope.launch(Dispatchers.Main) {
                delay(1000)
                val radioButton = bottomRadioGroup!!.getChildAt(tabIndex) as RadioButton
                radioButton.isChecked = true
            }
        }
        EventBus.getDefault().removeStickyEvent(refreshEvent)
    }

    // 底栏未初始化时直接返回
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deviceInUsingMessagePushEvent(event: DeviceInUsingEvent) {
        if (bottomRadioGroup == null) return
    }

    override fun finish() {
        super.finish()
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleData(event: UnreadBadge?) {
        updateUnreadBadge()
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val ft = fragmentManager!!.beginTransaction()
        // 隐藏所有
        deviceFragment?.let { ft.hide(it) }
        messageFragment?.let { ft.hide(it) }
        mediaFragment?.let { ft.hide(it) }
        if (checkedId == R.id.main_rb_device) { //主页
            tabIndex = 0
            if (deviceFragment == null) {
                deviceFragment = Baby4DeviceFragment.newInstance(babyAge)
                ft.add(R.id.frame_layout_main_fragment_container, deviceFragment!!, "Baby4DeviceFragment")
            } else {
                if (deviceFragment!!.isHidden) {
                    ft.show(deviceFragment!!)
                }
            }
            setStatusBarColor(R.color.basis_black)
        } else if (checkedId == R.id.main_rb_alert) { // 消息
            if (videoPermission == 1) {
                val child = group.getChildAt(tabIndex) as RadioButton
                child.isChecked = true
                ToastUtil.showDefault(this, resources.getString(R.string.share_accout_no_permission))
                return
            }
            tabIndex = 1
            if (messageFragment == null) {
                messageFragment = Baby4MessageFragment()
                ft.add(R.id.frame_layout_main_fragment_container, messageFragment!!, "Baby4MessageFragment")
            } else {
                if (messageFragment!!.isHidden) {
                    ft.show(messageFragment!!)
                }
            }
            setStatusBarColor(R.color.white)
        } else if (checkedId == R.id.main_rb_media) { //媒体库
            tabIndex = 2
            if (mediaFragment == null) {
                mediaFragment = MediaLibraryFragment.newInstance(false, if (camera != null) camera!!.deviceId else "", "FLAG_BABY2")
                ft.add(R.id.frame_layout_main_fragment_container, mediaFragment!!, "MediaLibraryFragment")
            } else {
                if (mediaFragment!!.isHidden) {
                    ft.show(mediaFragment!!)
                }
            }
            setStatusBarColor(R.color.white)
        }
        ft.commit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setEditEventBus(editEvent: LockFlag?) {
        if (editEvent != null && editEvent.isLocked) {
            bottomEditArea!!.visibility = View.VISIBLE
            EventBus.getDefault().removeStickyEvent(editEvent)
        } else {
            bottomEditArea!!.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setMessageCallback()
        Baby4App.registerSwitchBackgroundBroadcast(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Baby4App.removeMessageCallback()
        Baby4App.removeDeviceStatusCallback(statusCallback)
        fragmentManager = null
        deviceFragment = null
        messageFragment = null
        mediaFragment = null
        ActivityNavigator.finishActivity(this)
    }

    /**
     * 触摸事件监听器接口
     */
    interface TouchListener {
        /**
         * 触摸事件回调
         * @param event 触摸事件
         */
        fun onTouch(event: MotionEvent): Boolean
    }

    // 触摸事件监听器列表
    private val touchListeners = mutableListOf<TouchListener>()

    /**
     * 添加触摸监听器
     */
    fun addTouchListener(listener: TouchListener) {
        touchListeners.add(listener)
    }

    /**
     * 移除触摸监听器
     */
    fun removeTouchListener(listener: TouchListener) {
        touchListeners.remove(listener)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 分发给所有注册的触摸监听器
        for (listener in touchListeners) {
            listener.onTouch(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.delete_text) {
            if (mediaFragment != null) (mediaFragment as MediaLibraryFragment).showDeleteDialog()
        } else if (v.id == R.id.download_text) {
            if (mediaFragment != null) (mediaFragment as MediaLibraryFragment).checkStoragePermission()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomLayout!!.visibility = View.VISIBLE
            val params = fragmentContainer!!.layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin = ScreenUtils.dpToPx(currentActivity, 55f)
            fragmentContainer!!.layoutParams = params
            updateUnreadBadge()
        } else {
            bottomLayout!!.visibility = View.GONE
            val params = fragmentContainer!!.layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin = 0
            fragmentContainer!!.layoutParams = params
        }
        setStatusBarColor(R.color.basis_black)
    }

    companion object
}
