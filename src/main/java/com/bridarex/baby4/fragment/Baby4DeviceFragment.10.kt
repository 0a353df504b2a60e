package com.bridarex.baby4.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.w_2
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby4.R
import com.bridarex.baby4.activity.Baby4FirmwareUpdateActivity
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baby4.data.Baby4MarvellousBean
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.tencent.BabyTencentAISettingDialog
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import ui.miniplayer.DeviceTypeHelper
import ui.miniplayer.VipBadgeHelper
import kotlinx.coroutines.launch
import kotlinx.coroutines.l0_2
import popup.CorrectionGuidePopup
import app.dialog2.FirmwareUpdateDialog
import app.dialog2.AppUpdateDialog
import w9.ConfirmDialogListener

/**
 * 设备监控页面
 */
class Baby4DeviceFragment : BaseDialogFragment(),
    View.OnClickListener,
    AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {
    private var backgroundImage: ImageView? = null
    private var localVoiceButton: AppCompatImageView? = null
    private var controlButton2: ImageView? = null
    private var recordButton: AppCompatImageView? = null
    private var modeText: TextView? = null
    private var cameraNameView: TextView? = null
    private var wifiSignalView: TextView? = null
    private var controlLayout3: ConstraintLayout? = null
    private var camera: IOTCamera? = null
    private var handler: Handler? = null

    private var recording: Boolean = false
    private var isLandscape = false

    private var isSleeping = false

    // 当前录像文件路径
    private var recordPath: String = ""

    /**
     * The order of these labels is 4K, 1080, 360.
     */
    private val resolutionLabels =
        intArrayOf(R.string.baby_monitor_resolution_4k, R.string.baby_monitor_resolution_1080, R.string.baby_monitor_resolution_360)

    private val deviceController = BackgroundImageHelper()

    // 权限等级，0 为超级管理员
    private var permissionLevel: Int = 0
    private lateinit var deviceStatusCallback: TencentIOT.OnDeviceStatusCallback

    private var deviceKey: String? = null
    private var popupView: BasePopupView? = null

    // 取值为“1”时才升级固件
    private var updateFlag: String? = null
    private var updateVersion: String? = null

    private var babyAge: String? = null

    private var fmButtonLayout: RelativeLayout? = null

    private var babyStateLayout: ConstraintLayout? = null

    //  标题设备名
    private var deviceNameLabel: TextView? = null
    private var isCorrectionEnabled = false

    private var settingsLauncher: ActivityResultLauncher<Intent>? = null

    private var rootView: View? = null

    private lateinit var commandCallback: TencentIOT.OnCommandCallback

    // 设备设置页返回后更新设备名
    private fun onDeviceSettingResult(result: ActivityResult) {
        val intent = result.data
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                val deviceName = extras.getString("deviceName", "")
                // An empty or missing name leaves the current title, label and camera name
                // unchanged.
                if (deviceName.isNotEmpty()) {
                    // Single line plus selected keeps long names scrolling as a marquee.
                    cameraNameView!!.text = deviceName
                    cameraNameView!!.isSingleLine = true
                    cameraNameView!!.isSelected = true
                    deviceNameLabel!!.text = deviceName
                    camera?.setName(deviceName)
                }
            }
        }
    }

    private fun onRefreshResult(result: ActivityResult) {
        refreshDeviceInfo()
    }

    // 拦截点击，不做处理
    private fun consumeClick(view: View) {}

    private fun setSleepViewState(sleeping: Boolean) {
        isSleeping = sleeping
        // Sleeping clears the light view and sets the stored mp3 state to 0 before refreshing the
        // music views.
        if (sleeping) {
            updateLightView(null)
            Baby4App.getDeviceData()?.mp3_state = 0
            lifecycleScope.launch(l0_2.c()) {
                updateMusicViews()
            }
        } else {
            // On waking, message 661 is sent only while the baby state layout is visible.
            if (babyStateLayout != null && babyStateLayout!!.visibility == View.VISIBLE) {
                handler?.sendEmptyMessage(661)
            }
        }
    }

    private fun toggleRecording() {
        if (context == null) {
            return
        }
        if (!ScreenUtils.isExternalStorageMounted()) {
            showTips(0, R.string.tips_no_sdcard)
            return
        }
        if (!recording) {
            recordPath = FilePathUtil.createVideoFilePath(context, camera?.deviceId)
            com.blankj.utilcode.util.j_2.j(recordPath)
            recording = true
            updateRecordingView(true, "00:00")
            // The flag and view are switched before the record call. A nonzero result undoes both
            // and deletes the file just created.
            if (TencentIOT.getInstance().startRecord(recordPath) != 0) {
                showTips(1, R.string.toast_record_error)
                com.blankj.utilcode.util.j_2.l(recordPath)
                recording = false
                updateRecordingView(false, "")
            } else {
                val message = Message()
                message.what = 91
                message.arg1 = 0
                // 录像计时
                while (handler?.sendMessage(message) != true) {
                }
            }
        } else {
            recording = false
            val stopRecord = TencentIOT.getInstance().stopRecord()
            // Drops any pending timer ticks so the elapsed time stops updating once recording
            // ends.
            handler?.removeMessages(91)
            MediaFileDBUtils.notifyVideoChanged(recordPath)
            if (stopRecord == 0) {
                showTips(2, R.string.toast_record_ok)
            } else {
                com.blankj.utilcode.util.j_2.l(recordPath)
                showTips(2, R.string.toast_record_fail)
            }
            updateRecordingView(false, "")
        }
    }

    /**
     * A marquee scrolls only while the view is single line and selected, so all of these are set
     * together.
     */
    private fun marqueeText(view: TextView?) {
        view?.ellipsize = TextUtils.TruncateAt.MARQUEE
        view?.isSingleLine = true
        view?.isSelected = true
        view?.isFocusable = true
        view?.isFocusableInTouchMode = true
    }

    private fun updateWifiIcon(signal: Int) {
        // Below 30 shows state01, 30 to 59 shows state02, 60 and above shows state03. For example,
        // 45 picks state02.
        val drawable: Drawable? = if (signal < 30) getDrawableCompat(R.drawable.ic_wifi_state01)
        else if (signal < 60) getDrawableCompat(R.drawable.ic_wifi_state02) else getDrawableCompat(R.drawable.ic_wifi_state03)
        wifiSignalView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
    }

    private fun initVipStatusViews() {
        val vipStatusView = rootView?.findViewById<AppCompatImageView>(R.id.vipStatusView)
        val vipElderlyStatusView = rootView?.findViewById<AppCompatImageView>(R.id.vipElderlyStatusView)
        val vipStatusViewParlor = rootView?.findViewById<AppCompatImageView>(R.id.vipStatusViewParlor)
        // The three badges are shown and loaded together for VIP device types, and hidden together
        // otherwise. A missing camera is checked as type 0.
        if (DeviceTypeHelper.isVipDevice(camera?.deviceType ?: 0)) {
            vipStatusView?.visibility = View.VISIBLE
            vipStatusViewParlor?.visibility = View.VISIBLE
            vipElderlyStatusView?.visibility = View.VISIBLE
            VipBadgeHelper().loadVipStatus(
                activity as AppCompatActivity,
                camera?.originalUid,
                arrayOf(vipStatusView, vipStatusViewParlor, vipElderlyStatusView)
            )
        } else {
            vipStatusView?.visibility = View.GONE
            vipStatusViewParlor?.visibility = View.GONE
            vipElderlyStatusView?.visibility = View.GONE
        }
    }

    private fun updateSignalFromState(state: String) {
        var signal = state
        if (signal.contains("_")) {
            // Keeps only the part between the first and second underscore, e.g. "wifi_75%" gives
            // "75%".
            signal = signal.split("_")[1]
        }
        wifiSignalView!!.visibility = if (isLandscape) View.INVISIBLE else View.VISIBLE
        if (signal.isNotEmpty()) {
            // Strips the percent sign before parsing. "75%" becomes 75. Any other non-numeric text
            // makes toInt throw.
            val value = (if (signal.contains("_")) signal.substringAfter("_") else signal).replace("%", "")
            updateSignalValue(value.toInt())
            updateWifiIcon(value.toInt())
        }
    }

    private fun isBabyDetected(): Boolean {
        // Any state above zero counts as detected, and a missing camera counts as not detected.
        return camera != null && camera!!.babyState > 0
    }

    private fun show4kTipsDialog() {
        if (context == null) {
            return
        }
        val content = resources.getString(R.string.baby_4k_content)
        val notRemind = resources.getString(R.string.baby_2k_not_reminder)
        val confirm = resources.getString(R.string.confirm)
        val appColor = getColorCompat(R.color.app_color)
        val dialog = CommonDialog.getOrCreate(context)
        dialog.setContent(content, getColorCompat(R.color.black), Gravity.START)
        dialog.setLeftButton(notRemind, getColorCompat(R.color.basis_gray))
        dialog.setRightButton(confirm, appColor)
        if (isLandscape) {
            // In landscape the dialog is limited to half the screen width.
            dialog.setWidth((ScreenUtils.getScreenWidth(context) * 0.5).toInt())
            dialog.setLandscape(true)
        }
        dialog.setGravity(Gravity.CENTER)
        dialog.setOnButtonClickListener(object : ConfirmDialogListener {
            // Both buttons apply resolution 0. Only the left one also stops this tip from
            // appearing again for the device.
            override fun onClickLeft(dialog: Dialog) {
                dialog.dismiss()
                disable4kTips()
                setResolution(0)
            }

            override fun onClickRight(dialog: Dialog) {
                dialog.dismiss()
                setResolution(0)
            }
        }).show()
    }

    private fun is4kTipsDisabled(): Boolean {
        // The key is per device, so the "don't remind" choice on one camera doesn't affect
        // another. With no camera the id part is "null".
        val key = "BABY2_2K_" + camera?.deviceId
        return w_2.d("BABY2").a(key)
    }

    private fun showAiSettingDialog() {
        // Opens only for the super administrator and only while the device isn't sleeping.
        if (permissionLevel == 0 && !isSleeping) {
            val manager: FragmentManager = childFragmentManager
            val age = ScreenUtils.getAgeInMonths(babyAge)
            val deviceId = camera?.deviceId
            BabyTencentAISettingDialog.show(manager, age, deviceId) { onAiSettingChanged() }
        }
    }

    fun showCorrectionDialog(x: Float, y: Float) {
        // Does nothing while correction is disabled.
        if (!isCorrectionEnabled) {
            return
        }
        val title = getString(R.string.baby4_correction_title)
        val explanation = getString(R.string.baby4_correction_explanation)
        val cancel = getString(R.string.common_dialog_cancel)
        val sure = getString(R.string.firmware_update_sure)
        CommonDialog.getOrCreate(activity).setTitle(title)
            .setContentFull(explanation, getColorCompat(R.color.basis_gray), Gravity.START, 13f, 40f, 12f)
            .setCancelTextAndColor(cancel, getColorCompat(R.color.basis_gray))
            .setConfirmTextAndColor(sure, getColorCompat(R.color.growth_tips_color))
            .setListener(object : ConfirmDialogListener {
                override fun onClickLeft(dialog: Dialog?) {
                    dialog?.dismiss()
                }

                override fun onClickRight(dialog: Dialog?) {
                    dialog?.dismiss()
                    // The tapped coordinates are sent only after the user confirms.
                    sendCommand("SET_BABY_LOC,$x,$y")
                }
            }).show()
    }

    override fun onPause() {
        super.onPause()
        // Resets the baby state when the page is paused. Callbacks are registered in onResume and
        // removed here, so they stay active only while the page is in front.
        camera?.setBabyState(-1003)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby4App.removeDeviceStatusCallback(deviceStatusCallback)
    }

    fun showCorrectionGuide() {
        // Shows nothing while correction is disabled.
        if (!isCorrectionEnabled) {
            return
        }
        lifecycleScope.launch(l0_2.c()) {
            CorrectionGuidePopup.show(context)
        }
    }

    override fun onResume() {
        super.onResume()
        TencentIOT.getInstance().registerCallback(commandCallback)
        Baby4App.addDeviceStatusCallback(deviceStatusCallback)
    }

    fun showSuperDialog() {
        // Non-admin accounts only see the privacy tip and return without sending any command.
        if (permissionLevel != 0) {
            val tips = getString(R.string.baby4_share_account_privacy_tips)
            CommonDialog.getOrCreate(activity).setContentAndColor(tips, getColorCompat(R.color.basis_black))
                .setButtonsVisible(false, true).show()
            return
        }
        val title = getString(R.string.baby4_open_4k)
        val content = getString(R.string.baby4_open_4k_tips)
        val cancel = getString(R.string.common_dialog_cancel)
        val confirm = getString(R.string.baby4_confirm_open_4k)
        CommonDialog.getOrCreate(activity).setTitle(title)
            .setContentFull(content, getColorCompat(R.color.basis_gray), Gravity.START, 13f, 40f, 10f)
            .setCancelTextAndColor(cancel, getColorCompat(R.color.basis_gray))
            .setConfirmTextAndColor(confirm, getColorCompat(R.color.growth_tips_color))
            .setListener(object : ConfirmDialogListener {
                override fun onClickLeft(dialog: Dialog?) {
                    dialog?.dismiss()
                }

                override fun onClickRight(dialog: Dialog?) {
                    dialog?.dismiss()
                    // The mask command is sent first. The resolution is then set either straight
                    // away, or by both buttons of the 4K tips dialog.
                    sendCommand("SET_DRAW_MASK,0")
                    if (!is4kTipsDisabled()) {
                        lifecycleScope.launch(l0_2.c()) {
                            show4kTipsDialog()
                        }
                    } else {
                        setResolution(0)
                    }
                }
            }).show()
    }

    fun filterWonderData(list: List<Baby4MarvellousBean.DataBeanX.DataBean>) {
        // 最多取 5 条
        val count = list.size.coerceAtMost(5)
        lifecycleScope.launch(l0_2.b()) {
            updateWonderData(count, list)
        }
    }

    fun checkCorrectionTarget(hasTarget: Boolean) {
        // Shows the toast only when no target was found.
        if (hasTarget) {
            return
        }
        ToastUtil.showCenter(context, getString(R.string.baby4_correction_no_target))
    }

    override fun onStop() {
        super.onStop()
        HappyMusicApp.stopPlay()
        // With no device key, an empty string is passed to stopService.
        TencentIOT.getInstance().stopService(deviceKey ?: "")
    }

    override fun destroy() {
        Baby4App.release()
    }

    override fun onResult(dialogFragment: androidx.fragment.app.c_2, result: Int) {
        dialogFragment.w2()
        when (result) {
            // Result 0 opens the firmware update page for this device. Any result other than 0 or
            // 1 is ignored.
            0 -> {
                val bundle = Bundle()
                bundle.putString("deviceId", camera?.deviceId)
                bundle.putString("BEAT", "")
                startActivity(Baby4FirmwareUpdateActivity::class.java, bundle)
            }
            1 -> {
                // Upgrades only when the flag is exactly "1", a version is present and the user is
                // the super administrator (level 0). Otherwise this result does nothing.
                if (!TextUtils.isEmpty(updateFlag) && !TextUtils.isEmpty(updateVersion) && "1" == updateFlag
                    && permissionLevel == 0
                ) {
                    upgradeFirmware(updateVersion)
                }
            }
        }
    }

    companion object {
        /**
         * The baby age is kept as a string argument and parsed when the AI settings dialog opens.
         */
        fun newInstance(babyAge: String?): Baby4DeviceFragment {
            val fragment = Baby4DeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }
}
