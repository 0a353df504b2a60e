package com.bridarex.baby2new.activity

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
import android.widget.TextView

import androidx.annotation.RequiresApi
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
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baby2new.fragment.Baby2NewDeviceFragment
import com.bridarex.baby2new.fragment.MessageFragment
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

@Route(path = "/baby2new_tencent/Baby2NewMainActivity")
class Baby2NewMainActivity : BaseActivity2(),RadioGroup.OnCheckedChangeListener {

    private var fragmentManager: FragmentManager? = null
    private var deviceFragment: Fragment? = null
    private var messageFragment: Fragment? = null
    private var mediaFragment: Fragment? = null
    private var redPointView: MessageRedPointTextView? = null
    private var camera: IOTCamera? = null
    private var currentTab = 0
    private var bottomLayout: ConstraintLayout? = null

    private var bottomEditArea: LinearLayout? = null
    private var frameLayout: FrameLayout? = null
    private var bottomRadioGroup: RadioGroup? = null
    private var videoPermission = 0
    private var babyAge: String? = null
    // 触摸事件监听器接口
    interface TouchListener {
        fun onTouch(event: MotionEvent): Boolean
    }
    override fun getLayoutId(): Int = R.layout.baby2new_activity_main

    public override fun needEventBus(): Boolean = true

    override fun initData() {
        super.initData()
        updateRedPoint()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun basisEventBus(event: KeyValueSlot?) {
        if (TextUtils.equals(event?.key, "BackToLive")) {
            if (currentTab != 0) {
                currentTab = 0
                Handler(Looper.getMainLooper()).postDelayed({
                    (bottomRadioGroup!!.getChildAt(currentTab) as RadioButton).setChecked(true)
                }, 1000)
            }
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deviceInUsingMessagePushEvent(event: DeviceInUsingEvent) {
        if (bottomRadioGroup == null) throw NullPointerException()
    }

    private val touchListeners: MutableList<TouchListener> = ArrayList()

    fun addTouchListener(listener: TouchListener) {
        touchListeners.add(listener)
    }

    fun removeTouchListener(listener: TouchListener) {
        touchListeners.remove(listener)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 1. 处理逻辑：通知所有注册的监听器有触摸发生（执行副作用，但不影响事件是否继续分发）
        for (listener in touchListeners) {
            listener.onTouch(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun initView() {
        super.initView()
        Baby2NewApp.addDeviceStatusCallback(deviceStatusCallback)
        // 同步手机号给 TencentIOT
        TencentIOT.Companion.getInstance().setPhone(
            SpUtils.getString(mContext, "PHONE")
        )
        readIntentExtras()
        fragmentManager = supportFragmentManager
        redPointView = findViewById(R.id.tv_msg)
        bottomRadioGroup = findViewById(R.id.main_bottom_rg)
        bottomLayout = findViewById(R.id.bottomLayout)
        bottomEditArea = findViewById(R.id.bottom_edit_area)
        val deleteView = findViewById<TextView>(R.id.delete_text)
        val downloadView = findViewById<TextView>(R.id.download_text)
        frameLayout = findViewById(R.id.frame_layout_main_fragment_container)
        bottomRadioGroup?.setOnCheckedChangeListener(this)
        deviceFragment = fragmentManager!!.findFragmentByTag("Baby2NewDeviceFragment")
        messageFragment = fragmentManager!!.findFragmentByTag("Baby2NewMessageFragment")
        mediaFragment = fragmentManager!!.findFragmentByTag("MediaLibraryFragment")
        (bottomRadioGroup?.getChildAt(currentTab) as RadioButton).setChecked(true)
        deleteView.setOnClickListener(this)
        downloadView.setOnClickListener(this)
        updateBottomHeight()
    }

    override fun isFullScreen(): Boolean = true

    private fun readIntentExtras() {
        val bundle = intent.extras ?: return
        val data = bundle.getString("IOT-CAMERA")
        camera = Gson().fromJson(data, IOTCamera::class.java)
        Baby2NewApp.apply {
            camera = this@Baby2NewMainActivity.camera
            saveDeviceBase("${camera?.productId}/${camera?.deviceName}")
        }
        // 设置宝宝语音权限
        TencentIOT.getInstance().setBabyVoicePermission(camera?.babyVoicePermission ?: 0)
        Baby2NewApp.initDevice()
        Baby2NewApp.saveSecret(camera?.secret ?: "")
        babyAge = bundle.getString("babyAge")
        val eventType = bundle.getString("eventType")
        val isFromMsgPush = bundle.getBoolean("isFromMsgPush", false)
        val isMessage = bundle.getBoolean("isMessage", false)

        if (camera == null || camera?.permissionStatus != 0) {
            parsePermission(camera?.settings ?: "")
        }

        when {
            "HighTemp" == eventType || "LowTemp" == eventType -> currentTab = 0
            isFromMsgPush || isMessage -> {
                if (videoPermission == 1) {
                    ToastUtil.showBottom2(this, resources.getString(R.string.share_accout_no_permission))
                    finish()
                } else {
                    currentTab = 1
                }
            }
            else -> currentTab = 0
        }
    }

    private fun parsePermission(settingsJson: String?) {
        if (TextUtils.isEmpty(settingsJson)) {
            videoPermission = 0
        } else {
            val config = Gson().fromJson(settingsJson, SetPermissionBean::class.java)
            if (config != null) {
                videoPermission = if (config.video == 0) 0 else 1
            }
        }
    }

    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(status: Int) {
            when (status) {
                TencentIOT.DISCONNECTED -> camera?.babyState = -1003
                TencentIOT.CONNECTED -> camera?.babyState = 1004
                else -> camera?.babyState = -1004
            }
        }
    }

    /** 根据显示模式设置底部导航栏高度 */
    private fun updateBottomHeight() {
        val isLarge = DisplayModeHelper.isElderlyMode()
        val heightPx = ScreenUtils.dpToPx(this, if (isLarge) 80f else 55f)
        bottomLayout?.layoutParams?.let { params ->
            (params as android.widget.RelativeLayout.LayoutParams).height = heightPx
            bottomLayout?.layoutParams = params
            bottomEditArea?.layoutParams = params
        }
    }

    private fun setStatusBarColor(colorRes: Int) {
        ImmersionBar.with(this)
            .statusBarColor(colorRes)
            .statusBarDarkFont(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                applyInsets(this, colorRes, view, insets)
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
                applyLegacyInsets(this, colorRes, view, insets)
            }
        }

        frameLayout?.setBackgroundColor(getColor(R.color.color_F7))
    }

    fun updateRedPoint() {
        if (camera != null) {
            val count = SPUtils.getInstance("device_unread_number")
                .getInt(camera!!.getDeviceId())
            if (count > 0) {
                redPointView!!.let {
                    it.setTextView(true, "")
                    it.setVisibility(View.VISIBLE)
                }
            } else {
                redPointView!!.setVisibility(View.GONE)
            }
        } else {
            redPointView!!.let {
                it.setVisibility(View.GONE)
                it.setTextView(true, "")
            }
        }
    }

    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {

        val transaction = fragmentManager!!.beginTransaction()
        transaction.let {
            hideAllFragments(transaction)
            if (checkedId == R.id.main_rb_device) {
                currentTab = 0
                if (deviceFragment == null) {
                    deviceFragment = Baby2NewDeviceFragment.newInstance(babyAge)
                    transaction.add(R.id.frame_layout_main_fragment_container, deviceFragment!!, "Baby2NewDeviceFragment")
                } else if ((deviceFragment as Fragment).isHidden) {
                    transaction.show(deviceFragment as Fragment)
                }
                setStatusBarColor(R.color.basis_black)
            } else if (checkedId == R.id.main_rb_alert) {
                if (videoPermission == 1) {
                    (radioGroup.getChildAt(currentTab) as RadioButton).setChecked(true)
                    ToastUtil.showBottom2(this, resources.getString(R.string.share_accout_no_permission))
                    return
                }
                currentTab = 1
                if (messageFragment == null) {
                    messageFragment = MessageFragment()
                    transaction.add(R.id.frame_layout_main_fragment_container, messageFragment!!, "Baby2NewMessageFragment")
                } else if ((messageFragment as Fragment).isHidden) {
                    transaction.show(messageFragment as Fragment)
                }
                setStatusBarColor(R.color.white)
            } else if (checkedId == R.id.main_rb_media) {
                currentTab = 2
                if (mediaFragment == null) {
                    mediaFragment = MediaLibraryFragment.newInstance(false, camera?.getDeviceId() ?: "", "FLAG_BABY2")
                    transaction.add(R.id.frame_layout_main_fragment_container, mediaFragment!!, "MediaLibraryFragment")
                } else if ((mediaFragment as Fragment).isHidden) {
                    transaction.show(mediaFragment as Fragment)
                }
                setStatusBarColor(R.color.white)
            }
            transaction.commit()
        }
    }

    private fun hideAllFragments(transaction: FragmentTransaction) {
        deviceFragment?.let { transaction.hide(it) }
        messageFragment?.let { transaction.hide(it) }
        mediaFragment?.let { transaction.hide(it) }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.delete_text) {
            mediaFragment?.let { (it as MediaLibraryFragment).showDeleteDialog() }
        } else if (v.id == R.id.download_text) {
            mediaFragment?.let { (it as MediaLibraryFragment).checkStoragePermission() }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setEditEventBus(event: LockFlag?) {
        if (event?.isLocked == true) {
            bottomEditArea!!.visibility = View.VISIBLE
            EventBus.getDefault().removeStickyEvent(event)
        } else {
            bottomEditArea!!.visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleData(badge: UnreadBadge?) {
        updateRedPoint()
    }

    override fun onDestroy() {
        if (!isFinishing) finish()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        (deviceFragment as Baby2NewDeviceFragment?)?.releaseResources()
        Baby2NewApp.release()
        Baby2NewApp.removeDeviceStatusCallback(deviceStatusCallback)
        fragmentManager = null
        deviceFragment = null
        messageFragment = null
        mediaFragment = null
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
    }

    override fun onResume() {
        super.onResume()
        Baby2NewApp.onForeground()
        Baby2NewApp.setCurrentActivity(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomLayout!!.setVisibility(View.VISIBLE)
            (frameLayout!!.getLayoutParams() as android.widget.RelativeLayout.LayoutParams).apply {
                bottomMargin = ScreenUtils.dpToPx(mContext, 55f)
                frameLayout!!.setLayoutParams(this)
            }
            updateRedPoint()
        } else {
            bottomLayout!!.setVisibility(View.GONE)
            (frameLayout!!.getLayoutParams() as android.widget.RelativeLayout.LayoutParams).apply {
                bottomMargin = 0
                frameLayout!!.setLayoutParams(this)
            }
        }
        setStatusBarColor(R.color.basis_black)
    }

    companion object {
        @RequiresApi(Build.VERSION_CODES.R)
        private fun applyInsets(
            activity: Baby2NewMainActivity,
            colorRes: Int,
            view: View,
            insets: WindowInsets
        ): WindowInsets {
            val statusInsets = insets.getInsets(WindowInsets.Type.statusBars())
            view.setBackgroundColor(activity.getColor(colorRes))
            view.setPadding(0, statusInsets.top, 0, 0)
            return insets
        }

        private fun applyLegacyInsets(
            activity: Baby2NewMainActivity,
            colorRes: Int,
            view: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            view.setBackgroundColor(activity.getColor(colorRes))
            view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
            return insets
        }
    }

}
