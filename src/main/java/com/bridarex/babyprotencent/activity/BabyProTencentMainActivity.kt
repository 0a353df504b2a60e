package com.bridarex.babyprotencent.activity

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
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.babyprotencent.fragment.MessageFragment
import com.bridarex.babyprotencent.fragment.BabyProTencentDeviceFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.widget.MessageRedPointTextView
import com.bridarex.device.fragment.MediaLibraryFragment
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera

import app.reminder.DeviceInUsingEvent
import app.reminder.KeyValueSlot
import app.reminder.LockFlag
import app.reminder.UnreadBadge

import display.DisplayModeHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/babypro_tencent/BabyProTencentMainActivity")
class BabyProTencentMainActivity : BaseActivity2(), RadioGroup.OnCheckedChangeListener {
    private var fragmentManager: FragmentManager? = null
    private var deviceFragment: Fragment? = null
    private var messageFragment: Fragment? = null
    private var mediaFragment: Fragment? = null
    private var msgRedPoint: MessageRedPointTextView? = null

    private var camera: IOTCamera? = null

    private var currentTab = 0

    private var bottomLayout: ConstraintLayout? = null
    private var bottomEditArea: LinearLayout? = null
    private var fragmentContainer: FrameLayout? = null
    private var bottomRadioGroup: RadioGroup? = null

    private var videoPermission = 0
    private var babyAge: String? = null

    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(status: Int) {
            when (status) {
                TencentIOT.DISCONNECTED -> camera?.setBabyState(-1003)
                TencentIOT.CONNECTED -> camera?.setBabyState(1004)
                else -> camera?.setBabyState(-1004)
            }
        }
    }

    companion object {}

    override fun getLayoutId(): Int = R.layout.babyprotencent_activity_main

    public override fun needEventBus(): Boolean = true

    override fun initData() {
        super.initData()
        refreshUnreadBadge()
    }

    override fun initViews() {
        super.initViews()
        BabyProTencentApp.addDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().setPhone(SpUtils.getString(mContext, "PHONE"))

        initFromIntent()

        fragmentManager = supportFragmentManager
        msgRedPoint = findViewById(R.id.tv_msg)
        bottomRadioGroup = findViewById(R.id.main_bottom_rg)
        bottomLayout = findViewById(R.id.bottomLayout)
        bottomEditArea = findViewById(R.id.bottom_edit_area)
        val deleteText: TextView = findViewById(R.id.delete_text)
        val downloadText: TextView = findViewById(R.id.download_text)
        fragmentContainer = findViewById(R.id.frame_layout_main_fragment_container)

        bottomRadioGroup?.setOnCheckedChangeListener(this)
        deviceFragment = fragmentManager!!.findFragmentByTag("Baby2DeviceFragment")
        messageFragment = fragmentManager!!.findFragmentByTag("Baby2MessageFragment")
        mediaFragment = fragmentManager!!.findFragmentByTag("MediaLibraryFragment")
        (bottomRadioGroup?.getChildAt(currentTab) as RadioButton).setChecked(true)

        deleteText.setOnClickListener(this)
        downloadText.setOnClickListener(this)

        adjustBottomHeight()
    }

    private fun initFromIntent() {
        val extras = intent.extras ?: return
        camera = Gson().fromJson<IOTCamera>(extras.getString("IOT-CAMERA"), IOTCamera::class.java)
        BabyProTencentApp.camera = camera
        BabyProTencentApp.saveDeviceBase(camera?.productId + "/" + camera?.deviceName)
        TencentIOT.getInstance().setBabyVoicePermission(camera?.babyVoicePermission ?: 0)
        BabyProTencentApp.initDevice()
        BabyProTencentApp.saveSecret(camera?.secret ?: "")

        babyAge = extras.getString("babyAge")
        val eventType = extras.getString("eventType")
        val isFromMsgPush = extras.getBoolean("isFromMsgPush", false)
        val isMessage = extras.getBoolean("isMessage", false)
        if (camera == null || camera!!.permissionStatus != 0) {
            parsePermission(camera?.settings ?: "")
        }
        // 根据入口事件决定默认 Tab
        when {
            "HighTemp" == eventType || "LowTemp" == eventType -> currentTab = 0
            isFromMsgPush || isMessage -> {
                if (videoPermission == 1) {
                    ToastUtil.showBottom2(
                        this,
                        resources.getString(R.string.share_accout_no_permission)
                    )
                    finish()
                } else {
                    currentTab = 1
                }
            }
            else -> currentTab = 0
        }
    }

    private fun parsePermission(permissionJson: String?) {
        if (TextUtils.isEmpty(permissionJson)) {
            videoPermission = 0
        } else {
            val bean =
                Gson().fromJson<SetPermissionBean>(permissionJson, SetPermissionBean::class.java)
            if (bean != null) {
                videoPermission = if (bean.video != 0) 1 else 0
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomLayout!!.visibility = View.VISIBLE
            val params =
                fragmentContainer!!.layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin = ScreenUtils.dpToPx(mContext, 55f)
            fragmentContainer!!.layoutParams = params
            refreshUnreadBadge()
        } else {
            bottomLayout!!.visibility = View.GONE
            val params =
                fragmentContainer!!.layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin = 0
            fragmentContainer!!.layoutParams = params
        }
        setStatusBarColor(R.color.basis_black)
    }

    /**
     * 沉浸式状态栏设置
     */
    private fun setStatusBarColor(resColor: Int) {
        ImmersionBar.with(this)
            .statusBarColor(resColor)
            .statusBarDarkFont(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                v.setBackgroundColor(getColor(resColor))
                v.setPadding(0, statusBarInsets.top, 0, 0)
                insets
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
                val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                v.setBackgroundColor(getColor(resColor))
                v.setPadding(0, statusBarInsets, 0, 0)
                insets
            }
        }
        fragmentContainer?.setBackgroundColor(getColor(R.color.color_F7))
    }

    override fun isFullScreen(): Boolean = true

    private fun adjustBottomHeight() {
        val params = bottomLayout?.layoutParams as RelativeLayout.LayoutParams? ?: return
        params.height = if (DisplayModeHelper.isElderlyMode()) {
            ScreenUtils.dpToPx(this, 80f)
        } else {
            ScreenUtils.dpToPx(this, 55f)
        }
        bottomLayout?.layoutParams = params
        bottomEditArea?.layoutParams = params
    }

    override fun onResume() {
        super.onResume()
        BabyProTencentApp.onForeground()
        BabyProTencentApp.setCurrentActivity(this)
    }

    override fun onDestroy() {
        if (!isFinishing) finish()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        (deviceFragment as BabyProTencentDeviceFragment?)?.cleanup()
        BabyProTencentApp.disconnect()
        BabyProTencentApp.removeDeviceStatusCallback(deviceStatusCallback)
        fragmentManager = null
        deviceFragment = null
        messageFragment = null
        mediaFragment = null
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun basisEventBus(tipType: KeyValueSlot?) {
        if (TextUtils.equals(tipType?.key, "BackToLive") && currentTab != 0) {
            currentTab = 0
            Handler(Looper.getMainLooper()).postDelayed(
                { checkCurrentTab(this) },
                1000
            )
        }
        EventBus.getDefault().removeStickyEvent(tipType)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setEditEventBus(editModel: LockFlag?) {
        if (editModel != null && editModel.isLocked) {
            bottomEditArea!!.visibility = View.VISIBLE
            EventBus.getDefault().removeStickyEvent(editModel)
        } else {
            bottomEditArea!!.visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleData(tipType: UnreadBadge?) {
        refreshUnreadBadge()
    }

    fun refreshUnreadBadge() {
        if (camera != null) {
            val spUtils = SPUtils.getInstance("device_unread_number")
            val sum = spUtils.getInt(camera!!.deviceId)
            if (sum > 0) {
                msgRedPoint!!.setTextView(true, "")
                msgRedPoint!!.setVisibility(View.VISIBLE)
            } else {
                msgRedPoint!!.setVisibility(View.GONE)
            }
        } else {
            msgRedPoint!!.setVisibility(View.GONE)
            msgRedPoint!!.setTextView(true, "")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deviceInUsingMessagePushEvent(deviceInUsingMessagePush: DeviceInUsingEvent) {
        if (bottomRadioGroup != null) {
            checkCurrentTab(this)
        }
    }

    override fun onCheckedChanged(radioGroup: RadioGroup, i: Int) {
        val transaction: FragmentTransaction = fragmentManager!!.beginTransaction()
        hideFragments(transaction)

        when (i) {
            R.id.main_rb_device -> {
                currentTab = 0
                if (deviceFragment == null) {
                    deviceFragment = BabyProTencentDeviceFragment.newInstance(babyAge)
                    transaction.add(
                        R.id.frame_layout_main_fragment_container,
                        deviceFragment!!,
                        "Baby2DeviceFragment"
                    )
                } else if (deviceFragment!!.isHidden) {
                    transaction.show(deviceFragment!!)
                }
                setStatusBarColor(R.color.basis_black)
            }
            R.id.main_rb_alert -> {
                if (videoPermission == 1) {
                    (radioGroup.getChildAt(currentTab) as RadioButton).setChecked(true)
                    ToastUtil.showBottom2(
                        this,
                        resources.getString(R.string.share_accout_no_permission)
                    )
                    return
                }
                currentTab = 1
                if (messageFragment == null) {
                    messageFragment = MessageFragment()
                    transaction.add(
                        R.id.frame_layout_main_fragment_container,
                        messageFragment!!,
                        "Baby2MessageFragment"
                    )
                } else if (messageFragment!!.isHidden) {
                    transaction.show(messageFragment!!)
                }
                setStatusBarColor(R.color.white)
            }
            R.id.main_rb_media -> {
                currentTab = 2
                if (mediaFragment == null) {
                    mediaFragment = MediaLibraryFragment.newInstance(
                        false,
                        camera?.deviceId ?: "",
                        "BABYPRO_TENCENT"
                    )
                    transaction.add(
                        R.id.frame_layout_main_fragment_container,
                        mediaFragment!!,
                        "MediaLibraryFragment"
                    )
                } else if (mediaFragment!!.isHidden) {
                    transaction.show(mediaFragment!!)
                }
                setStatusBarColor(R.color.white)
            }
        }

        transaction.commit()
    }

    private fun hideFragments(transaction: FragmentTransaction) {
        deviceFragment?.let { transaction.hide(it) }
        messageFragment?.let { transaction.hide(it) }
        mediaFragment?.let { transaction.hide(it) }
    }

    fun checkCurrentTab(activity: BabyProTencentMainActivity) {
        (activity.bottomRadioGroup!!.getChildAt(activity.currentTab) as RadioButton).setChecked(true)
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.delete_text -> {
                mediaFragment?.let { (it as MediaLibraryFragment).showDeleteDialog() }
            }
            R.id.download_text -> {
                mediaFragment?.let { (it as MediaLibraryFragment).checkStoragePermission() }
            }
        }
    }

    private val touchListeners = mutableListOf<TouchListener>()

    interface TouchListener {
        fun onTouch(event: MotionEvent): Boolean
    }

    fun addTouchListener(listener: TouchListener) {
        touchListeners.add(listener)
    }

    fun removeTouchListener(listener: TouchListener) {
        touchListeners.remove(listener)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        touchListeners.forEach { it.onTouch(event) }
        return super.dispatchTouchEvent(event)
    }
}
