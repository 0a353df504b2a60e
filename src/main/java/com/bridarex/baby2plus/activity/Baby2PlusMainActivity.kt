package com.bridarex.baby2plus.activity

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import androidx.core.view.WindowInsetsCompat
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.fragment.Baby2PlusDeviceFragment
import com.bridarex.baby2plus.fragment.MessageFragment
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
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Hosts the device, message and media tabs in one container. selectedTab is the index of the
 * checked RadioGroup child (0 device, 1 message, 2 media) and is used to restore the check when a
 * switch is refused.
 */
@Keep
@Route(path = "/baby2plus_tencent/Baby2PlusMainActivity")
class Baby2PlusMainActivity : BaseActivity2(), RadioGroup.OnCheckedChangeListener {
    private var fragmentManager: FragmentManager? = null
    private var deviceFragment: Fragment? = null
    private var messageFragment: Fragment? = null
    private var mediaFragment: Fragment? = null
    private var messageRedPoint: MessageRedPointTextView? = null

    private var camera: IOTCamera? = null
    /**
     * initFromIntent sets this before onInitView checks the matching radio button, so it decides
     * which tab opens first.
     */
    private var selectedTab: Int = // 0: 设备 1：消息
        0
    private var bottomLayout: ConstraintLayout? = null
    private var bottomEditArea: LinearLayout? = null //编辑区域
    private var fragmentContainer: FrameLayout? = null
    private var bottomRadioGroup: RadioGroup? = null

    /**
     * Any nonzero "video" value in the camera settings JSON maps to 1. A value of 1 blocks the
     * message tab, whether it is picked by hand or reached from a pushed message.
     */
    private var videoPermission: Int = 0 // 1:关闭 0：开
    private var babyAge: String? = null

    override fun getLayoutResId(): Int = R.layout.baby2plus_activity_main

    public override fun needEventBus(): Boolean = true

    override fun initData() {
        super.initData()
        updateUnreadBadge()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun basisEventBus(keyValue: KeyValueSlot?) {
        // Only acts when another tab is showing. selectedTab is set at once, so a second event
        // inside the delay is ignored. Checking the button 1000 ms later fires onCheckedChanged,
        // which swaps the fragments.
        if ("BackToLive" == keyValue?.key && selectedTab != 0) {
            // 切到设备Tab
            selectedTab = 0
            Handler(Looper.getMainLooper()).postDelayed({
                // 恢复RadioButton到上次选中的状态
                (bottomRadioGroup?.getChildAt(selectedTab) as RadioButton?)?.isChecked = true
            }, 1000)
        }
        EventBus.getDefault().removeStickyEvent(keyValue)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deviceInUsingMessagePushEvent(event: DeviceInUsingEvent) {
        if (bottomRadioGroup == null) return
    }

    interface TouchListener {
        fun onTouchEvent(event: MotionEvent): Boolean
    }

    private val touchListeners = mutableListOf<TouchListener>()

    fun addTouchListener(listener: TouchListener) {
        touchListeners.add(listener)
    }

    fun removeTouchListener(listener: TouchListener) {
        touchListeners.remove(listener)
    }

    // 调用所有注册的TouchListener
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Every listener sees every event before normal dispatch. Their return values are ignored,
        // so none can consume an event. Do not add or remove listeners from inside onTouchEvent,
        // since the list is iterated directly.
        for (listener in touchListeners) {
            listener.onTouchEvent(event)
        }
        return super.dispatchTouchEvent(event)
    }

    @SuppressLint("MissingInflatedId")
    @RequiresApi(Build.VERSION_CODES.R)
    override fun initViews() {
        super.initViews()
        // The same callback instance is removed in finish().
        Baby2PlusApp.addDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().setPhone(SpUtils.getString(mContext, "PHONE"))
        // Must run before the tab is checked below, because it sets selectedTab and
        // videoPermission. It may also call finish().
        initFromIntent()
        fragmentManager = supportFragmentManager
        messageRedPoint = findViewById(R.id.tv_msg)
        bottomRadioGroup = findViewById(R.id.main_bottom_rg)
        bottomLayout = findViewById<ConstraintLayout>(R.id.bottomLayout)
        bottomEditArea = findViewById(R.id.bottom_edit_area)
        val deleteText = findViewById<TextView>(R.id.delete_text)//删除
        val downloadText = findViewById<TextView>(R.id.download_text)//保存到相册
        fragmentContainer = findViewById(R.id.frame_layout_main_fragment_container)

        // The listener is set before the initial check, so checking the saved tab builds and shows
        // its fragment.
        bottomRadioGroup?.setOnCheckedChangeListener(this)
        // These tag strings must match the ones used in onCheckedChanged.
        deviceFragment = fragmentManager!!.findFragmentByTag("Baby2PlusDeviceFragment")
        messageFragment = fragmentManager!!.findFragmentByTag("Baby2PlusMessageFragment")
        mediaFragment = fragmentManager!!.findFragmentByTag("MediaLibraryFragment")
        (bottomRadioGroup?.getChildAt(selectedTab) as RadioButton).isChecked = true
        deleteText.setOnClickListener(this)
        downloadText.setOnClickListener(this)
        adjustBottomHeight()
    }

    private fun adjustBottomHeight() {
        // bottomLayout must sit in a RelativeLayout, or this cast throws. The same LayoutParams
        // instance is then given to the edit area as well, so both always share one height: 55 dp,
        // or 80 dp when edge-to-edge is on.
        val layoutParams = bottomLayout?.layoutParams as RelativeLayout.LayoutParams?
        if (null != layoutParams) {
            val height = when {
                !DisplayModeHelper.isElderlyMode() -> 55f
                else -> 80f
            }
            layoutParams.height = ScreenUtils.dpToPx(this, height)
            bottomLayout?.layoutParams = layoutParams
            bottomEditArea?.layoutParams = layoutParams
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    override fun finish() {
        // onDestroy calls this only when the screen was not finished already. It ends by handing a
        // NeedRefresh KeyValueSlot to EventBus.getDefault().post.
        super.finish()
        (deviceFragment as Baby2PlusDeviceFragment?)?.releaseDevice()
        Baby2PlusApp.release()
        Baby2PlusApp.removeDeviceStatusCallback(deviceStatusCallback)
        fragmentManager = null
        deviceFragment = null
        messageFragment = null
        mediaFragment = null
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun initFromIntent() {
        // With no extras, camera stays null, the tab stays 0 and videoPermission stays 0.
        val bundle = intent.extras ?: return
        val countryJson = bundle.getString("IOT-CAMERA")
        // Gson returns null for a null string, so a missing "IOT-CAMERA" leaves camera null. The
        // full name then becomes "null/null" and the secret becomes "".
        camera = Gson().fromJson(countryJson, IOTCamera::class.java)

        Baby2PlusApp.camera = camera
        Baby2PlusApp.saveDeviceBase(camera?.productId+"/"+camera?.deviceName)
        TencentIOT.getInstance().babyVoicePermission = camera?.babyVoicePermission ?: 0
        Baby2PlusApp.initDevice()
        Baby2PlusApp.saveSecret(camera?.secret ?: "")

        babyAge = bundle.getString("babyAge")
        val type = bundle.getString("eventType")
        val isPushMsg = bundle.getBoolean("isFromMsgPush", false)
        val isFromMsg = bundle.getBoolean("isMessage", false)

        // The settings are parsed only when camera is null or permissionStatus is nonzero.
        // Otherwise videoPermission keeps its default of 0.
        if (camera == null || camera?.permissionStatus != 0) {
            parseVideoPermission(camera?.settings ?: "")
        }

        // Temperature alerts always open the device tab, even when video is blocked. Other pushed
        // or message entries open the message tab, unless videoPermission is 1. In that case the
        // activity shows a toast and finishes.
        if("HighTemp" == type || "LowTemp" == type) {
            selectedTab = 0
        } else {
            if(isPushMsg || isFromMsg) {
                if(videoPermission == 1) {
                    ToastUtil.showBottom2(this, resources.getString(R.string.share_accout_no_permission))
                    finish()
                } else {
                    selectedTab = 1
                }
            } else {
                selectedTab = 0
            }
        }
    }

    private fun parseVideoPermission(permissionJson: String) {
        // Empty input gives 0. JSON that parses to null leaves the value unchanged. For example,
        // {"video":2} gives 1.
        if(TextUtils.isEmpty(permissionJson)) {
            videoPermission = 0
        } else {
            val entity = Gson().fromJson(permissionJson, SetPermissionBean::class.java)
            if(entity != null) {
                videoPermission = if (entity.video != 0) 1 else 0
            }
        }
    }

    override fun isFullScreen(): Boolean = true

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleData(badge: UnreadBadge?) {
        updateUnreadBadge()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun applyStatusBar(colorResId: Int) {
        val act = this

        ImmersionBar.with(act)
            .statusBarColor(colorResId)
            .statusBarDarkFont(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val statusInsets = insets.getInsets(WindowInsets.Type.statusBars())
                // The decor view takes the bar colour as its background and gets top padding equal
                // to the status bar height. Content therefore starts below the bar while the bar
                // area shows the colour. Each call replaces the previous insets listener.
                view.setBackgroundColor(act.getColor(colorResId))
                view.setPadding(0, statusInsets.top, 0, 0)
                insets
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
                view.setBackgroundColor(act.getColor(colorResId))
                view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
                insets
            }
        }
        fragmentContainer?.setBackgroundColor(getColor(R.color.color_F7))
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // All fragments are hidden first. The chosen one is then created and tagged on first use,
        // or shown again if it already exists.
        val transaction = fragmentManager!!.beginTransaction()
        // 先隐藏所有Fragment
        hideFragments(transaction)
        if (checkedId == R.id.main_rb_device) {
            selectedTab = 0
            if (deviceFragment == null) {
                deviceFragment = Baby2PlusDeviceFragment.newInstance(babyAge)
                transaction.add(
                    R.id.frame_layout_main_fragment_container,
                    deviceFragment!!,
                    "Baby2PlusDeviceFragment"
                )
            } else {
                if(deviceFragment!!.isHidden) transaction.show(deviceFragment!!)
            }

            applyStatusBar(R.color.basis_black)
        } else if (checkedId == R.id.main_rb_alert) {
            //1:关闭 0：开
            if(videoPermission == 1) {
                (group.getChildAt(selectedTab) as RadioButton).isChecked = true
                ToastUtil.showBottom2(this, resources.getString(R.string.share_accout_no_permission))
                return
            }
            selectedTab = 1
            if (messageFragment == null) {
                messageFragment = MessageFragment()
                transaction.add(
                    R.id.frame_layout_main_fragment_container,
                    messageFragment!!,
                    "Baby2PlusMessageFragment"
                )
            } else {
                if(messageFragment!!.isHidden) transaction.show(messageFragment!!)
            }

            applyStatusBar(R.color.white)
        } else if (checkedId == R.id.main_rb_media) {
            selectedTab = 2
            if (mediaFragment == null) {
                mediaFragment = MediaLibraryFragment.newInstance(
                    false,
                    if (camera != null) camera!!.deviceId else "",
                    "5d9da380dabbcf81130925"
                )
                transaction.add(
                    R.id.frame_layout_main_fragment_container,
                    mediaFragment!!,
                    "MediaLibraryFragment"
                )
            } else {
                if(mediaFragment!!.isHidden) transaction.show(mediaFragment!!)
            }

            applyStatusBar(R.color.white)
        }
        transaction.commit()
    }

    fun updateUnreadBadge() {
        if (camera != null) {
            // The badge shows only when the count looked up for this deviceId is above 0. Without
            // a camera it is always hidden.
            if (SPUtils.getInstance("device_unread_number").getInt(camera!!.deviceId) > 0) {
                if (messageRedPoint != null) {
                    messageRedPoint!!.setTextView(true, "")
                    messageRedPoint!!.visibility = View.VISIBLE
                }
            } else {
                if (messageRedPoint != null) {
                    messageRedPoint!!.visibility = View.GONE
                }
            }
        } else {
            if (messageRedPoint != null) {
                messageRedPoint!!.setVisibility(View.GONE)
                messageRedPoint!!.setTextView(true, "")
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if ((v.id == R.id.delete_text)) {
            // Delete and save act only after the media tab has been opened once. Before that, taps
            // do nothing.
            if (mediaFragment != null) {
                (mediaFragment as MediaLibraryFragment).showDeleteDialog()
            }
        } else if ((v.id == R.id.download_text)) {
            if (mediaFragment != null) {
                (mediaFragment as MediaLibraryFragment).checkStoragePermission()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Portrait shows the tab bar and keeps a fixed 55 dp bottom margin for the container.
        // Landscape hides the bar and removes the margin. Both orientations reset the bar colour
        // to black, whatever tab is showing.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomLayout!!.setVisibility(View.VISIBLE)
            var layoutParams =
                fragmentContainer!!.layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = ScreenUtils.dpToPx(mContext, 55f)
            fragmentContainer!!.layoutParams = layoutParams

            updateUnreadBadge()
        } else {
            bottomLayout!!.visibility = View.GONE
            var layoutParams =
                fragmentContainer!!.layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = 0
            fragmentContainer!!.layoutParams = layoutParams
        }
        applyStatusBar(R.color.basis_black)
    }

    private fun hideFragments(transaction: FragmentTransaction) {
        deviceFragment?.let { transaction.hide(it) }
        messageFragment?.let { transaction.hide(it) }
        mediaFragment?.let { transaction.hide(it) }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onDestroy() {
        if (!isFinishing) finish()
        super.onDestroy()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onResume() {
        super.onResume()
        Baby2PlusApp.onForeground()
        Baby2PlusApp.setCurrentActivity(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setEditEventBus(status: LockFlag?) {
        // A null flag, or one with isLock false, hides the edit area. Only a locked flag shows it
        // and is passed on.
        if (status != null && status.isLocked) {
            bottomEditArea?.visibility = View.VISIBLE
            EventBus.getDefault().removeStickyEvent(status)
        } else {
            bottomEditArea?.visibility = View.GONE
        }
    }

    // 持久引用，释放时安全清除
    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(status: Int) {
            // 1003 maps to -1003 and 1004 stays 1004. Any other status maps to -1004. Nothing
            // happens while camera is null.
            when (status) {
                TencentIOT.DISCONNECTED -> camera?.setBabyState(-1003)
                TencentIOT.CONNECTED -> camera?.setBabyState(1004)
                else -> camera?.setBabyState(-1004)
            }
        }
    }

    companion object
}
