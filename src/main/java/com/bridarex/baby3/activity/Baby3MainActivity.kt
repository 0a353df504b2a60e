/*
 * Hosts a tab screen for one Tencent IoT camera. The camera JSON from the intent is parsed and
 * handed to Baby3App, and a bottom RadioGroup switches among a device fragment, a message fragment
 * and a media fragment that share one container. onLayoutInit must run loadIntentData before it
 * checks the first radio button, because that check fires onCheckedChanged, which reads
 * currentTab, babyAge, videoPermission and camera. Fragments are added once under fixed tags and
 * afterwards are only hidden and shown. EventBus events update the unread badge and the edit bar,
 * or return the screen to the device tab.
 */
package com.bridarex.baby3.activity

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

import androidx.annotation.ColorRes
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
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baby3.fragment.Baby3DeviceFragment
import com.bridarex.baby3.fragment.Baby3MessageFragment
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

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import app.reminder.DeviceInUsingEvent
import app.reminder.LockFlag
import app.reminder.UnreadBadge
import app.reminder.KeyValueSlot

import display.DisplayModeHelper

@Route(path = "/baby3_tencent/Baby3MainActivity")
class Baby3MainActivity : BaseActivity2(), RadioGroup.OnCheckedChangeListener {

    private var fragmentManager: FragmentManager? = null
    private var deviceFragment: Fragment? = null //设备页面
    private var messageFragment: Fragment? = null //提醒页面
    private var mediaFragment: Fragment? = null //媒体列表（图片、视频）

    private var messageRedPoint: MessageRedPointTextView? = null //消息页面的小红点

    private var camera: IOTCamera? = null //腾讯IOT设备

    /**
     * This is used directly as a child index of the RadioGroup, so it must match the button order
     * in the layout.
     */
    private var currentTab: Int = 0 //当前选中的页面（0设备／1提醒／2媒体）

    private var bottomLayout: ConstraintLayout? = null
    private var bottomEditArea: LinearLayout? = null
    private var fragmentContainer: FrameLayout? = null
    private var bottomRadioGroup: RadioGroup? = null
    /**
     * This is 1 when the parsed settings carry a non-zero video value and 0 otherwise. While it is
     * 1, the message tab cannot be opened.
     */
    private var videoPermission: Int = 0
    private var babyAge: String? = null

    /**
     * Hides every fragment that exists, so that the caller can add or show only the chosen one
     * within the same transaction.
     */
    private fun hideFragments(transaction: FragmentTransaction) {
        if (deviceFragment != null) {
            transaction.hide(deviceFragment!!)
        }

        if (messageFragment != null) {
            transaction.hide(messageFragment!!)
        }

        if (mediaFragment != null) {
            transaction.hide(mediaFragment!!)
        }
    }

    /**
     * Example: {"video":0} gives 0, {"video":2} gives 1, and an empty or null string gives 0. If
     * Gson yields null, the previous value is kept.
     */
    private fun parseVideoPermission(settings: String?) {
        if (!TextUtils.isEmpty(settings)) {
            val setPermissionBean = Gson().fromJson(settings, SetPermissionBean::class.java)
            if (setPermissionBean != null) {
                videoPermission = if (setPermissionBean.video == 0) 0 else 1
            }
        } else {
            videoPermission = 0
        }
    }


    /**
     * With no extras this returns at once, leaving camera null and currentTab at 0. Otherwise the
     * camera is stored in Baby3App before initDevice is called, and the secret is saved
     * afterwards.
     */
    private fun loadIntentData() {
        val it = intent.extras ?: return
        val camera = it.getString("IOT-CAMERA")
        this.camera = Gson().fromJson(camera, IOTCamera::class.java)

        val baby3App = Baby3App.Companion
        baby3App.camera = this.camera
        // The key is productId/deviceName. With a null camera, Kotlin string concatenation
        // produces the text "null/null".
        baby3App.saveDeviceBase(this.camera?.productId + "/" + this.camera?.deviceName)
        TencentIOT.getInstance().babyVoicePermission = this.camera?.babyVoicePermission ?: 0
        baby3App.initDevice()
        baby3App.saveSecret(this.camera?.secret ?: "")
        babyAge = it.getString("babyAge")

        val eventType = it.getString("eventType")
        val isFromMsgPush = it.getBoolean("isFromMsgPush", false)
        val isMessage = it.getBoolean("isMessage", false)

        // permissionStatus 不为 0（或没有 camera）时才解析权限设置
        if (this.camera?.permissionStatus != 0) {
            val settingsString = this.camera?.settings ?: ""
            parseVideoPermission(settingsString)
        }

        // Temperature events always open the device tab. A push or message entry opens the message
        // tab, unless videoPermission is 1, in which case a toast is shown and the activity
        // finishes.
        if ("HighTemp" == eventType || "LowTemp" == eventType) {
            currentTab = 0
        } else if (isFromMsgPush || isMessage) {
            if (videoPermission == 1) {
                ToastUtil.showDefault(this, resources.getString(R.string.share_accout_no_permission))
                finish()
            } else {
                currentTab = 1
            }
        } else {
            currentTab = 0
        }
    }


    /**
     * Elderly display mode uses an 80dp bar and normal mode uses 55dp. The same params object is
     * also assigned to the edit area, so both get the same height.
     */
    private fun updateBottomLayoutHeight() {
        var layoutParams: RelativeLayout.LayoutParams = bottomLayout?.layoutParams as RelativeLayout.LayoutParams?
            ?: return
        layoutParams.height = if (DisplayModeHelper.isElderlyMode()) {
            ScreenUtils.dpToPx(this, 80f)
        } else {
            ScreenUtils.dpToPx(this, 55f)
        }
        bottomLayout?.layoutParams = layoutParams
        bottomEditArea?.layoutParams = layoutParams
    }

    /**
     * Sets the status bar color through ImmersionBar and hides the navigation bar. It then
     * installs an insets listener that paints the decor view in the same color and pads its top by
     * the status bar height. API 30 and above use the platform insets call, and older versions use
     * the compat call.
     */
    private fun setStatusBarColor(@ColorRes id: Int) {
        ImmersionBar.with(this)
            .statusBarColor(id)
            .statusBarDarkFont(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                view.setBackgroundColor(getColor(id))
                view.setPadding(0, statusBarInsets.top, 0, 0)
                insets
            }
        } else {

            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view: View, windowInsets: WindowInsetsCompat ->
                view.setBackgroundColor(getColor(id))
                view.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
                windowInsets
            }
        }

        // The container keeps its own light background, so only the padded strip behind the status
        // bar shows the chosen color.
        fragmentContainer?.setBackgroundColor(getColor(R.color.color_F7))
    }

    /**
     * Maps connection changes onto camera.babyState: -1003 when disconnected, 1004 when connected
     * and -1004 for any other status. Nothing happens while camera is null.
     */
    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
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

    override fun getLayoutId(): Int = R.layout.baby3_activity_main

    override fun needEventBus(): Boolean {
        return true
    }

    override fun onPostInit() {
        super.onPostInit()
        updateUnreadBadge()
    }

    /**
     * Because the event is sticky, a BackToLive posted before this activity subscribed still
     * arrives. If another tab is showing, currentTab becomes 0 at once and the device button is
     * checked one second later. The event is removed in every case.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun basisEventBus(id: KeyValueSlot?) {
        if (TextUtils.equals(id?.key, "BackToLive")) {
            if (currentTab != 0) {
                currentTab = 0
                Handler(Looper.getMainLooper()).postDelayed({
                    checkCurrentTab()
                }, 1000)
            }
        }
        EventBus.getDefault().removeStickyEvent(id)
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        Baby3App.addDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().setPhone(SpUtils.getString(currentActivity, "PHONE"))
        // This must run before the radio button is checked below, since that check builds the
        // first fragment from the intent data.
        loadIntentData()

        fragmentManager = supportFragmentManager
        messageRedPoint = findViewById(R.id.tv_msg)
        bottomRadioGroup = findViewById(R.id.main_bottom_rg)
        bottomLayout = findViewById(R.id.bottomLayout)
        bottomEditArea = findViewById(R.id.bottom_edit_area)
        val deleteText = findViewById<TextView>(R.id.delete_text)
        val downloadText = findViewById<TextView>(R.id.download_text)
        fragmentContainer = findViewById(R.id.frame_layout_main_fragment_container)

        bottomRadioGroup?.setOnCheckedChangeListener(this)

        // Fragments restored by the fragment manager are found again by tag, so onCheckedChanged
        // shows them instead of adding second copies.
        deviceFragment = fragmentManager!!.findFragmentByTag("Baby3DeviceFragment")
        messageFragment = fragmentManager!!.findFragmentByTag("Baby3MessageFragment")
        mediaFragment = fragmentManager!!.findFragmentByTag("MediaLibraryFragment")

        (this.bottomRadioGroup?.getChildAt(currentTab) as RadioButton).isChecked = true

        // Both clicks reach onClick, which forwards them to the media fragment.
        deleteText.setOnClickListener(this)
        downloadText.setOnClickListener(this)

        updateBottomLayoutHeight()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deviceInUsingMessagePushEvent(event: DeviceInUsingEvent) {
        if (bottomRadioGroup == null) throw NullPointerException()
    }

    private val touchListeners: MutableList<OnTouchEventListener> =
        mutableListOf<OnTouchEventListener>()

    /**
     * Every listener sees each touch before normal dispatch. Their return values are ignored, so a
     * listener cannot consume the event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        touchListeners.forEach {
            it.onTouchEvent(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    fun removeTouchListener(listener: OnTouchEventListener) {
        touchListeners.remove(listener)
    }

    fun addTouchListener(listener: OnTouchEventListener) {
        touchListeners.add(listener)
    }

    override fun finish() {
        super.finish()
        // 退出页面时，通知外部刷新
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
    }

    //处理本页面异步消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleData(eventMain: UnreadBadge?) {
        updateUnreadBadge()
    }

    /**
     * 回弹当前页面到首页对应的fragment
     */
    private fun checkCurrentTab() {
        val childAt1 = bottomRadioGroup!!.getChildAt(currentTab)
        (childAt1 as RadioButton).isChecked = true
    }

    /**
     * 更新消息红点：只显示"当前设备"的未读消息数量
     */
    fun updateUnreadBadge() {
        // 仅显示当前 camera 的未读消息数
        if (camera != null) {
            // Counts are read from the device_unread_number preference file, keyed by deviceId.
            // Any count above 0 shows the dot with empty text. A count of 0 or less, including the
            // library's default for a missing key, hides it.
            val unreadCount = SPUtils.getInstance("device_unread_number").getInt(camera!!.deviceId)
            if (unreadCount > 0) {
                messageRedPoint!!.setTextView(true, "")
                messageRedPoint!!.visibility = View.VISIBLE
            } else {
                messageRedPoint!!.visibility = View.GONE
            }
        } else {
            // 无当前设备则隐藏
            messageRedPoint!!.visibility = View.GONE
            messageRedPoint!!.setTextView(true, "")
        }
    }

    /**
     * Each call hides all fragments, then either adds the chosen fragment if it does not exist yet
     * or shows it, sets the status bar color, and commits. Example: moving from the device tab to
     * the media tab with no media fragment yet hides the device fragment, adds
     * MediaLibraryFragment under its tag, sets currentTab to 2 and turns the status bar white.
     */
    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        val transaction = fragmentManager!!.beginTransaction()
        hideFragments(transaction)
        if (checkedId == R.id.main_rb_device) {
            currentTab = 0
            if (deviceFragment == null) {
                deviceFragment = Baby3DeviceFragment.newInstance(babyAge)
                transaction.add(R.id.frame_layout_main_fragment_container, deviceFragment!!, "Baby3DeviceFragment")
            } else if (deviceFragment!!.isHidden) {
                transaction.show(deviceFragment!!)
            }
            setStatusBarColor(R.color.basis_black)
        } else if (checkedId == R.id.main_rb_alert) {
            // When the tab is blocked, re-checking the previous button fires this method again for
            // that tab. This outer call then returns without committing its own transaction.
            if (videoPermission == 1) {
                (radioGroup.getChildAt(currentTab) as RadioButton).isChecked = true
                ToastUtil.showDefault(
                    this,
                    resources.getString(R.string.share_accout_no_permission)
                )
                return
            }
            currentTab = 1
            if (messageFragment == null) {
                messageFragment = Baby3MessageFragment()
                transaction.add(R.id.frame_layout_main_fragment_container, messageFragment!!, "Baby3MessageFragment")
            } else if (messageFragment!!.isHidden) {
                transaction.show(messageFragment!!)
            }

            setStatusBarColor(R.color.white)
        } else if (checkedId == R.id.main_rb_media) {
            currentTab = 2
            if (mediaFragment == null) {
                // An empty device id is passed when there is no camera.
                mediaFragment = MediaLibraryFragment.newInstance(
                    false,
                    if (camera != null) camera!!.deviceId else "",
                    "FLAG_BABY2"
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
        transaction.commit()
    }

    /**
     * Both actions go to the media fragment and do nothing before that fragment has been created.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.delete_text) {
            if (mediaFragment != null) {
                (mediaFragment as MediaLibraryFragment).showDeleteDialog()
            }
        } else if (v.id == R.id.download_text) {
            if (mediaFragment != null) {
                (mediaFragment as MediaLibraryFragment).checkStoragePermission()
            }
        }
    }

    /**
     * Portrait shows the tab bar, keeps a 55dp bottom margin for it and refreshes the badge.
     * Landscape hides the bar and removes the margin. The status bar is reset to black in both
     * cases, whichever tab is showing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomLayout!!.visibility = View.VISIBLE
            val layoutParams = fragmentContainer!!.layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = ScreenUtils.dpToPx(currentActivity, 55f)
            fragmentContainer!!.layoutParams = layoutParams
            updateUnreadBadge()
        } else {
            bottomLayout!!.visibility = View.GONE

            val layoutParams = fragmentContainer!!.layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = 0
            fragmentContainer!!.layoutParams = layoutParams
        }
        setStatusBarColor(R.color.basis_black)
    }

    /**
     * Disconnects through Baby3App and removes the status callback registered in onLayoutInit
     * before clearing the fragment references.
     */
    override fun onDestroy() {
        super.onDestroy()
        val baby3App = Baby3App.Companion
        baby3App.disconnect()

        baby3App.removeDeviceStatusCallback(deviceStatusCallback)

        fragmentManager = null
        deviceFragment = null
        messageFragment = null
        mediaFragment = null
        ActivityNavigator.finishActivity(this)
    }

    /**
     * Runs on every resume, including returns from other screens, marking the app as in the
     * foreground and recording this activity as current.
     */
    override fun onResume() {
        super.onResume()
        Baby3App.onForeground()
        Baby3App.setCurrentActivity(this)
    }

    /**
     * A locked event shows the edit bar and drops the event from sticky storage. Any other event,
     * including null, hides the bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setEditEventBus(editEvent: LockFlag?) {
        if (editEvent?.isLocked == true) {
            bottomEditArea!!.visibility = View.VISIBLE
            EventBus.getDefault().removeStickyEvent(editEvent)
        } else {
            bottomEditArea!!.visibility = View.GONE
        }
    }

    /**
     * Receives each touch passed through dispatchTouchEvent. The activity does not use the Boolean
     * result.
     */
    interface OnTouchEventListener {

        fun onTouchEvent(event: MotionEvent): Boolean

    }

    companion object
}
