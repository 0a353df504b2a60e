package com.bridarex.baby3.fragment

import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.DalleNex.decoder.util.ThreadDecodeH264
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby3.R
import com.bridarex.baby3.activity.Baby3FirmwareUpdateActivity
import com.bridarex.baby3.activity.Baby3SettingSleepActivity
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.tencent.BabyTencentAISettingDialog
import com.bridarex.device.widget.popupwindow.DevicePopupHelper
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import event.RefreshEvent
import kotlinx.coroutines.l0
import kotlinx.coroutines.launch
import listener.ConfirmDialogListener
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import ui.miniplayer.AlbumRepository
import ui.miniplayer.VipBadgeHelper

class Baby3DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {
    companion object {
        fun newInstance(babyAge: String?): Baby3DeviceFragment {
            val fragment = Baby3DeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.g2(bundle)
            return fragment
        }
    }
    private var isPlaying = false
    private var isFullScreen = false
    private var renderSurface: Surface? = null

    private var babyAge2: String? = null
    private var captureMode = ""
    private var connectTipView: TextView? = null
    private  var accountType = 0
    private  var permissionStatus =  0
    private var shareRole = 0
    private var collectPermission = 0

    private var camera: IOTCamera? = null
    private var deviceId: String?=null

    private var rootView: View? = null
    private var bottomLayout: ConstraintLayout?=null
    private var babyStateLayout: ConstraintLayout?=null
    private var hideIcon: ImageView?=null
    private var wifiSignalText: TextView?=null

    private var bottomText: TextView?=null
    private var sdCardIcon: ImageView?=null

    private var controlPanel2: View? = null
    private var contentLayout: RelativeLayout? = null

    private var loadingPopup: BasePopupView? = null

    private var handler: Handler? = null
    private var latestVersion: String? = null
    private var firmwareFlag: String? = null
    private var maxRetry = 4
    private  var dialog: Dialog? = null
    private var firmwareDialog: FirmwareUpdateDialog? = null

    private var deviceNameShadowView: TextView? = null
    private var deviceNameText: TextView? = null

    private var autoRefresh = true
    private var fallbackString = false
    private var decoder: ThreadDecodeH264? = null

    private var audioEnabled2 = false

    private var sleeping = false

    private lateinit var commandCallback: TencentIOT.OnCommandCallback
    private lateinit var deviceStatusCallback: TencentIOT.OnDeviceStatusCallback

    private  var overlayPermissionLauncher: ActivityResultLauncher<Intent>? = null

    private var bottomLayout2: LinearLayout?=null

    // 信号值可能带有 "_" 前缀，取其后的百分比
    private fun updateSignalPercent(value: String) {
        var data = value

        if (value.contains("_")) {
            // Only the text after the first underscore is kept, so "wifi_75%" becomes "75%" and
            // "a_b_c" becomes "b".
            data = value.split("_")[1]
        }

        // The signal label stays hidden while isPlaying is true, but the icon and timer below are
        // still refreshed.
        wifiSignalText!!.visibility = if (this.isPlaying) View.INVISIBLE else View.VISIBLE

        // An empty remainder skips both updates. After "%" is stripped, "75%" gives 75; any other
        // non-digit text makes toInt throw NumberFormatException.
        if (data.length > 0) {
            data = data.replace("%", "")
            this.startAutoHideTimer(data.toInt())
            this.updateWifiIcon(data.toInt())
        }
    }

    // 按信号强度切换 wifi 图标
    private fun updateWifiIcon(level: Int) {
        // Below 30 shows state01, 30 to 59 shows state02, and 60 or more shows state03.
        if (level < 30) {
            wifiSignalText!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                q0().getDrawableForDensity(R.drawable.ic_wifi_state01, 0, null), null, null, null
            )
        } else if (level < 60) {
            wifiSignalText!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                q0().getDrawableForDensity(R.drawable.ic_wifi_state02, 0, null), null, null, null
            )
        } else {
            wifiSignalText!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                q0().getDrawableForDensity(R.drawable.ic_wifi_state03, 0, null), null, null, null
            )
        }
    }

    private fun hasBabyState(): Boolean {
        // Only a positive babyState counts. onFragmentPause sets it to -1003, so this stays false
        // after a pause until a new state is written.
        return this.camera != null && this.camera!!.babyState > 0
    }

    // 显示设置dialog
    private fun showAiSettingDialog() {
        // Nothing is shown unless permissionStatus is 0 and the device is not in sleep mode.
        if (permissionStatus != 0 || this.sleeping) {
            return
        }
        val manager = this.getParentFragmentManager()
        val category = ScreenUtils.getAgeInMonths(this.babyAge2)
        val str = this.camera?.deviceId

        BabyTencentAISettingDialog.show(
            manager,
            category,
            str
        ) { openSleepSettings() }
    }

    // 暂停当前播放
    private  fun togglePlayPause () {
        // Without baby data this only requests it, and the user has to tap again once the data has
        // arrived.
        if (Baby3App.getBabyData() == null) {
            requestDeviceData()
            return
        }
        // A shareRole of 1 may not control playback.
        if (shareRole == 1) {
            ToastUtil.showDefault(mActivity, q0().getString(R.string.share_accout_no_permission))
            return
        }


        if (hasBabyState()) {
            val info = Baby3App.getBabyData()
            // The "pause" argument sits at a different position in each command. Music sends
            // "SET_LULLABY_PLAY,pause,<music>", and any other album sends
            // "SET_FM_PLAY,<album>,<playId>,pause".
            val cmd = if ("Music" == info!!.getCUR_ALBUM())  //音乐播放
                "SET_LULLABY_PLAY,pause,${info.getCUR_MUSIC()}"
            else                                          //节目播放
                "SET_FM_PLAY,${info.getCUR_ALBUM()},${info.getCUR_PLAYID()},pause"
            sendCommand(cmd)
        } else {
            ToastUtil.show(mActivity, w0(R.string.camera_connet))
        }
    }

    private fun invokeConnectedState() {
        resetPlaybackUi()
        hideLoading()
        startProgressAnimation(90f)
    }

    // 设置睡眠模式
    private fun setSleepViewState(z3: Boolean) {
        this.sleeping = z3
        if (z3) {

            // Entering sleep sets the stored mp3 state to 0 before the sleep view is shown.
            Baby3App.getBabyData()?.setMp3_state(0)

            // Launching on lifecycleScope ties the sleep view update to this fragment's lifecycle.
            lifecycleScope.launch(l0.c()) { showSleepView() }
        } else if (this.babyStateLayout != null && this.babyStateLayout!!.visibility == View.VISIBLE) {
            // Leaving sleep sends message 661 only while babyStateLayout is visible.
            this.handler?.sendEmptyMessage(661)
        }
    }

    private fun refreshAndClose() {
        yf.c.c().l(RefreshEvent("NeedRefresh", null))
        ActivityNavigator.finishActivity(getActivity())
    }

    // 连接较慢时显示提示
    private fun showSlowConnectTip() {
        // The stream timer is stopped first so it cannot act while the slow-connection tip is
        // showing.
        stopStreamTimer()
        bottomLayout2!!.visibility = View.VISIBLE
        bottomLayout!!.visibility = View.GONE
        this.connectTipView?.visibility = View.VISIBLE
        this.bottomText?.visibility = View.VISIBLE
        this.bottomText?.setOnClickListener { v: View? ->
            openPopupOnClick(
                v
            )
        }
        this.setClickables(false)
        // At 11 or below the tip carries a tappable "change route" link. Above that only the text
        // is shown, with its full-width comma removed because nothing follows it.
        if (this.maxRetry <= 11) {
            SpanUtils.t(this.connectTipView).a(q0().getString(R.string.device_connect_slow))
                .m(q0().getColor(R.color.white, null)).a(q0().getString(R.string.change_route))
                .i(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        changeRoute()
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = q0().getColor(R.color.growth_tips_color, null)
                        ds.isUnderlineText = true // 设置是否有下划线
                    }
                }).f()
        } else {
            SpanUtils.t(this.connectTipView)
                .a(q0().getString(R.string.device_connect_slow).replace("\uff0c", ""))
                .m(q0().getColor(R.color.white, null)).f()
        }
    }

    private fun isVersionChanged(version: String): Boolean {
        // The stored version lives in the "BABY3" preferences under "BABY3_VER_" plus the device
        // id. A null camera makes the key "BABY3_VER_null".
        return !android.text.TextUtils.equals(
            version, SPUtils.getInstance("BABY3").getString(
                "BABY3_VER_" + this.camera?.deviceId
            )
        )
    }

    // 打开设置页
    private fun openSleepSettings() {
        ActivityNavigator.startActivity(
            getActivity(), Baby3SettingSleepActivity::class.java, null
        )
    }

    private fun setMarqueeText(view: TextView?) {
        view?.ellipsize = android.text.TextUtils.TruncateAt.MARQUEE
        view?.setSingleLine(true)
        view?.isSelected = true
        view?.isFocusable = true
        view?.isFocusableInTouchMode = true
    }

    private fun updateVipStatus() {
        val vipIv = rootView?.findViewById<AppCompatImageView?>(R.id.vipStatusView)
        val vipIvParlor = rootView?.findViewById<AppCompatImageView?>(R.id.vipStatusViewParlor)

        // A null camera or deviceType is treated as type 0.
        if (AlbumRepository.isVipDevice(camera?.deviceType ?: 0)){
            vipIv?.visibility = View.VISIBLE
            vipIvParlor?.visibility = View.VISIBLE
            // The cast throws if the host activity is not an AppCompatActivity.
            VipBadgeHelper().bind(getActivity() as AppCompatActivity, camera?.originalUid, vipIv, vipIvParlor)
        } else {
            vipIv?.visibility = View.GONE
            vipIvParlor?.visibility = View.GONE
        }
    }

    private fun ignoreClick(view: View) = Unit

    private fun openPopupOnClick(view: View?) {
        val context = getActivity()
        // If there is no camera, the popup receives a null device id.
        val cameraId = Baby3App.getCamera()
        DevicePopupHelper.showPopup(
            context,
            33,
            if (cameraId == null) {
                null
            } else {
                cameraId.getDeviceId()
            })
    }

    /**
     * A denied permission does nothing. A granted one re-runs whichever action captureMode names,
     * and any other mode is ignored.
     */
    private fun onPictureOrRecordPermissionAgain(z: Boolean) {
        if (!z) {
            return
        }
        if ("picture" == captureMode) {
            snapshot()
        } else if ("videoRecord" == this.captureMode) {
            toggleRecording()
        }
    }

    private fun onReconnectResult(success: Boolean) {
        if (!success) {
            return
        }
        // The reconnect waits one second after a successful result and is skipped when handler is
        // null.
        handler?.postDelayed({ reconnect() }, 1000L)
    }

    private fun onOverlayPermissionResult(result: ActivityResult) {
        // The result code is ignored, and the overlay permission is checked again through
        // checkOverlayPermission.
        checkOverlayPermission()
    }

    private fun openActivityWithStatus1(c1: Class<*>) {
        // Actions are disabled and the music source is bound to this camera before the new screen
        // starts.
        setActionsEnabled(false)
        val bundle =  Bundle()
        bundle.putInt("permissionStatus", permissionStatus)

        HappyMusicApp.bindDevice(
            Baby3App.getMusicSource(),
            camera
        )
        HappyMusicApp.attachActivity(
            getActivity() as AppCompatActivity,
            camera?.getOriginalUid()
        )

        ActivityNavigator.startActivity(mActivity, c1, bundle)
    }

    private fun showFirmwareDialog(version: String?, content: String?, type: Int, url: String?) {
        val hostActivity = mActivity ?: return
        // A non-null firmwareDialog blocks a second dialog, and nothing is shown for a dead or
        // missing activity.
        if (ActivityUtils.isActivityAlive(hostActivity) && this.firmwareDialog == null) {
            this.firmwareDialog = FirmwareUpdateDialog.newInstance(version, content, type, url, 33, this)
            this.firmwareDialog?.G2(false)
            this.firmwareDialog?.S2(getParentFragmentManager(), "firmwareDialog")
        }
    }

    // 悬浮窗权限提示
    private fun showOverlayPermissionDialog() {
        CommonDialog.getOrCreate(getActivity())
            .setTitleAndColor(q0().getString(R.string.float_window_permission), q0().getColor(R.color.basis_black, null))
            .setContentAndColor(q0().getString(R.string.float_window_permission_tips), q0().getColor(R.color.basis_black, null))
            .setCancelText(w0(R.string.Cancel))
            .setConfirmTextAndColor(w0(R.string.dialog_permission_confirm), q0().getColor(R.color.growth_tips_color, null))
            .setListener(object : ConfirmDialogListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    overlayPermissionLauncher!!.launch(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"))
                }
            }).show()
    }

    fun saveThreeKFlag() {
        // The flag is stored per device id in the "BABY3" preferences.
        SPUtils.getInstance("BABY3").put("BABY3_3K_" + camera?.deviceId, true)
    }

    override fun onFragmentPause() {
        super.onFragmentPause()
        // Marking the state negative makes hasBabyState false while paused. Both callbacks are
        // unregistered here and registered again in onFragmentResume, so the two methods must stay
        // paired.
        camera?.babyState = -1003
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby3App.removeDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onFragmentResume() {
        super.onFragmentResume()
        TencentIOT.getInstance().registerCallback(commandCallback)
        Baby3App.addDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A result without extras is dropped, even when it is RESULT_OK.
        if (intent == null || intent.getExtras() == null) {
            return
        }
        val extras = intent.getExtras()
        // Request code 1 carries a new device name. An empty name leaves the current one in place.
        if (RESULT_OK == resultCode && requestCode == 1) {
            val deviceName = extras!!.getString("deviceName")
            if (!android.text.TextUtils.isEmpty(deviceName)) {
                deviceNameText!!.text = deviceName
                deviceNameText!!.setSingleLine(true)
                deviceNameText!!.isSelected = true
                deviceNameShadowView!!.text = deviceName
                camera?.setName(deviceName ?: "")
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        HappyMusicApp.release()
        TencentIOT.getInstance().stopService(deviceId ?: "")
        decoder?.stopDecoding()
    }

    override fun destroy() {
        Baby3App.release()
    }

    override fun onDialogAction(dialogFragment: DialogFragment, action: Int) {
        // The dialog is dismissed before either action runs.
        dialogFragment.w2()
        when (action) {
            0 -> {
                val bundle = Bundle()
                bundle.putString("deviceId", camera?.deviceId)
                bundle.putString("BEAT", "")
                ActivityNavigator.startActivity(
                    mActivity,
                    Baby3FirmwareUpdateActivity::class.java,
                    bundle
                )
            }

            // The update check runs only when firmwareFlag is "1", a latest version is known, and
            // permissionStatus is 0.
            1 -> if (!TextUtils.isEmpty(firmwareFlag) && !TextUtils.isEmpty(latestVersion) && "1" == firmwareFlag
                        && permissionStatus == 0
            ) {
                checkFirmwareUpdate(latestVersion!!)
            }
        }
    }
}
