package com.bridarex.baby2new.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import anim.ViewAnimator
import callback.DialogActionListener
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baby2new.R
import com.bridarex.baby2new.activity.Baby2NewSettingSleepActivity
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.tencent.BabyTencentAISettingDialog
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.device.widget.popupwindow.MusicListPopup
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import vip.DeviceTypeChecker
import vip.VipStatusHelper
import voice.VoiceMode

// Live view screen of the baby camera: layout switching, the control drawer, voice state,
// the permission and firmware dialogs, and the callbacks that update the view.
class Baby2NewDeviceFragment() :
    BaseDialogFragment(), View.OnClickListener, NoticeDialog.ControlListener,
    DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {

    var bottomView: AppCompatImageView? = null
    private var fullscreenVoiceButton: AppCompatImageView? = null
    var videoContainer: ConstraintLayout? = null
    private var bottomLayout: RelativeLayout? = null
    private var fullscreenTopBar: RelativeLayout? = null
    var loadingLayout: ConstraintLayout? = null
    var progressLayout: LinearLayout? = null
    private var controlLayout: LinearLayout? = null
    private var controlLayout3: ConstraintLayout? = null
    var deviceStateIcon: AppCompatImageView? = null
    private var voiceButton: ImageView? = null
    var controlView: ControlView? = null
    var bottomBarLayout: RelativeLayout? = null

    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var layoutFullscreenBottom: ConstraintLayout? = null
    private var isControlVisible: Boolean = true
    private var bgImage: ImageView? = null
    private var statusText: TextView? = null
    private var checkReasonView: TextView? = null
    private var imageFullBack: AppCompatImageView? = null
    var deviceStateSub: TextView? = null
    var deviceState: TextView? = null
    private var loadingDialog: Dialog? = null
    private var rootView: View? = null
    var offlineTextView: TextView? = null
    private var isFullscreen: Boolean = false
    private var babyAge: String? = null
    private var pendingText: String? = null
    var captureType: String? = ""
    private var savedText: String = ""
    var permissionStatus = 0
    var isDestroyed = false

    private var shareRole: Int = 0

    val timer = TencentTimer()
    var firmwareDialog: DeviceController? = null

    private var isMuted = false

    var camera: IOTCamera? = null

    var isMonitoring: Boolean = false

    private var micEnabled = false
    private var connectRetryCount: Int = 4
    var handler: Handler? = null

    companion object {
        fun newInstance(babyAge: String?): Baby2NewDeviceFragment {
            val fragment = Baby2NewDeviceFragment()
            val args = Bundle()
            args.putString("babyAge", babyAge)
            fragment.g2(args)
            return fragment
        }
    }

    // Click handler that consumes the click without doing anything
    private fun consumeClick(view: View) {}

    private fun showAiSettingDialog() {
        // The AI setting dialog opens only when permissionStatus is 0 and the fragment is not
        // marked destroyed; any other state returns silently.
        if (permissionStatus != 0) {
            return
        }
        if (isDestroyed) {
            return
        }
        BabyTencentAISettingDialog.showDialog(
            getParentFragmentManager(),
            ScreenUtils.getAgeInMonths(babyAge),
            camera?.deviceId
        ) {
            ActivityNavigator.start(
                getActivity(),
                Baby2NewSettingSleepActivity::class.java,
                null
            )
        }
    }

    private fun updateVipStatus() {
        val vipStatusView: AppCompatImageView? = rootView?.findViewById(R.id.vipStatusView)
        val vipStatusViewParlor: AppCompatImageView? =
            rootView?.findViewById(R.id.vipStatusViewParlor)
        // A missing camera or device type is checked as type 0. Both VIP badges are always shown
        // or hidden together.
        if (DeviceTypeChecker.supportsVip(camera?.deviceType ?: 0)) {
            vipStatusView?.visibility = View.VISIBLE
            vipStatusViewParlor?.visibility = View.VISIBLE
            VipStatusHelper().showVipStatus(
                getActivity() as AppCompatActivity,
                camera?.originalUid,
                vipStatusView,
                vipStatusViewParlor
            )
        } else {
            vipStatusView?.visibility = View.GONE
            vipStatusViewParlor?.visibility = View.GONE
        }
    }

    private fun hasBabyState(): Boolean {
        // Without a camera the state counts as 0, so it reads as no baby state.
        return (camera?.babyState ?: 0) > 0
    }

    /**
     * 显示连接很慢的提示信息
     */
    private fun showConnectSlowTips() {
        // The progress timer is stopped first so it cannot overwrite this message after it is
        // shown.
        stopProgressTimer()
        progressLayout!!.visibility = View.VISIBLE
        loadingLayout!!.visibility = View.GONE
        statusText?.visibility = View.VISIBLE
        checkReasonView?.visibility = View.VISIBLE
        checkReasonView?.setOnClickListener {
            MusicListPopup.showHelp(
                getActivity(), 34, Baby2NewApp.getCamera()?.deviceId
            )
        }
        // Controls stay unclickable while the slow-connection message is up.
        setControlsClickable(false)
        // The clickable change-route link is offered only while connectRetryCount is at most 11;
        // the field starts at 4.
        if (connectRetryCount <= 11) {
            SpanUtils.with(statusText)
                .a(q0().getString(R.string.device_connect_slow))
                .m(q0().getColor(R.color.white, null))
                .a(q0().getString(R.string.change_route))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        changeRoute()
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = q0().getColor(
                            R.color.growth_tips_color,
                            null
                        )
                        ds.isUnderlineText = true
                    }
                })
                .f()
        } else {
            // Without the link, the full-width comma that would have led into it is stripped, so
            // the message does not end on a dangling comma.
            val tips =
                q0().getString(R.string.device_connect_slow).replace("，", "")
            SpanUtils.with(statusText)
                .a(tips)
                .m(q0().getColor(R.color.white, null))
                .f()
        }
    }

    private fun has2KFlag(): Boolean {
        // The key is per device; with no camera the template yields "BABY2_2K_null".
        var versionHas2K = "BABY2_2K_${camera?.deviceId}"
        return SPUtils.getInstance("BABY2").contains(versionHas2K)
    }

    private fun isFirmwareOutdated(newVersion: String): Boolean {
        // Any difference from the version stored for this device counts as outdated, including
        // when no version is stored.
        return !TextUtils.equals(
            newVersion,
            SPUtils.getInstance("BABY2").getString("BABY2_VER_${camera?.deviceId}")
        )
    }

    private fun showFirmwareDialog(version: String, date: String, miniFlag: Int, text: String) {
        val hostActivity = mActivity ?: return
        // Only one firmware dialog is created; while the field is set, later calls do nothing.
        if (ActivityUtils.isActivityAlive(hostActivity) && firmwareDialog == null) {
            firmwareDialog = DeviceController.newInstance(version, date, miniFlag, text, 30, this)
            firmwareDialog?.G2(false)
            firmwareDialog?.S2(getParentFragmentManager(), "firmwareDialog")
        }
    }

    private fun launchActivity(s2FunctionActivityClass: Class<*>) {
        // Controls are disabled before navigating so they cannot be tapped again during the
        // transition.
        setControlEnabled(false)
        val bundle = Bundle()
        bundle.putInt("permissionStatus", permissionStatus)
        // The device and user are registered with HappyMusicApp before the activity starts, so
        // they are set when that screen opens.
        HappyMusicApp.setDevice(Baby2NewApp.getDeviceInfo(), camera)
        HappyMusicApp.initUser(getActivity() as AppCompatActivity, camera?.originalUid)
        ActivityNavigator.start(mActivity, s2FunctionActivityClass, bundle)
    }

    private fun requestOverlayPermission() {
        CommonDialog
            .create(getActivity())
            .setTitleAndColor(
                q0().getString(R.string.float_window_permission),
                q0().getColor(R.color.basis_black, null)
            )
            .setContentAndColor(
                q0().getString(R.string.float_window_permission_tips),
                q0().getColor(R.color.basis_black, null)
            )
            .setCancelText(w0(R.string.Cancel))
            .setConfirmTextAndColor(
                w0(R.string.dialog_permission_confirm),
                q0().getColor(R.color.growth_tips_color, null)
            )
            .setOnActionListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    // Throws if the launcher was never registered.
                    overlayPermissionLauncher!!
                        .launch(
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                        )
                }
            })
            .showDialog()
    }

    // 暂停正在播放的摇篮曲或电台
    private fun pauseMusic() {
        // With no device data this only triggers a load, and the pause is not sent; the user must
        // tap again.
        if (Baby2NewApp.getDeviceData() == null) {
            loadDeviceData()
            return
        }
        // A share role of 1 cannot control playback.
        if (shareRole == 1) {
            ToastUtil.show(mActivity, q0().getString(R.string.share_accout_no_permission))
            return
        }
        if (hasBabyState()) {
            val curAlbum = Baby2NewApp.getDeviceData()!!.CUR_ALBUM
            val curPlayId = Baby2NewApp.getDeviceData()!!.CUR_PLAYID
            val curMusic = Baby2NewApp.getDeviceData()!!.CUR_MUSIC
            // The album picks the command, e.g. album "Music" with music 12 sends
            // "SET_LULLABY_PLAY,pause,12"; album 3 with play id 7 sends "SET_FM_PLAY,3,7,pause".
            sendCommand(
                if ("Music" == curAlbum) "SET_LULLABY_PLAY,pause,$curMusic"
                else "SET_FM_PLAY,$curAlbum,$curPlayId,pause"
            )
        } else {
            ToastUtil.showDefault(mActivity, w0(R.string.camera_connet))
        }
    }

    private fun switchToLandscape() {
        dismissOverlay()
        cancelDialog()
        startProgress(90.0f)
    }

    /**
     * 切换控件显示状态
     */
    private fun toggleControlVisibility() {
        if (!isFullscreen) {
            // 非全屏模式：切换两个主要控制视图
            if (bottomLayout!!.visibility == View.VISIBLE) {
                ViewAnimator.hide(bottomLayout, 2)
                ViewAnimator.hide(bottomBarLayout, 1)
            } else {
                ViewAnimator.show(bottomLayout, 2)
                ViewAnimator.show(bottomBarLayout, 1)
            }
        } else {
            // 全屏模式：切换全屏控制视图
            if (fullscreenTopBar!!.visibility == View.VISIBLE) {
                ViewAnimator.hide(fullscreenTopBar, 1)
                ViewAnimator.hide(layoutFullscreenBottom, 4)
                // The direction control is always hidden, but on show it returns only under the
                // permission check below.
                ViewAnimator.hide(controlView, 2)
            } else {
                ViewAnimator.show(fullscreenTopBar, 1)
                ViewAnimator.show(layoutFullscreenBottom, 4)
                // 全屏模式：只有在没有分享权限限制时才显示上下左右按钮
                if (permissionStatus == 0 || TextUtils.equals("0", camera?.permissionControl)) {
                    ViewAnimator.show(controlView, 2)
                }
            }
        }
    }

    // 拍照或录像前的权限结果
    private fun onStoragePermissionResult(granted: Boolean) {
        if (!granted) {
            return
        }
        if ("picture" == captureType) {
            takePicture()
        } else if ("videoRecord" == captureType) {
            toggleRecording()
        }
    }

    private fun updateVoiceIcon(isMuted: Boolean) {
        // Only the button of the current layout is redrawn, so a layout switch must refresh the
        // other button itself.
        if (isFullscreen) {
            fullscreenVoiceButton!!.setImageResource(
                if (isMuted) R.drawable.live_view_iv_voice_disable
                else R.drawable.live_view_iv_voice_enable
            )
        } else {
            voiceButton!!.setImageResource(
                if (isMuted) R.drawable.simcam_window_voice_nonpress
                else R.drawable.simcam_window_voice_press
            )
        }
        // VoiceMode.mode is set whichever layout is active: 6 when muted, 5 otherwise.
        VoiceMode.mode = if (isMuted) 6 else 5
    }

    private fun onMediaPermissionResult(granted: Boolean) {
        if (!granted) {
            return
        }
        // Any captureType other than "picture" or "videoRecord", including the initial empty
        // string, does nothing.
        if ("picture" == captureType) {
            takePicture()
        } else if ("videoRecord" == captureType) {
            toggleRecording()
        }
    }

    private fun showNoDeviceState() {
        cancelDialog()
        offlineTextView!!.visibility = View.GONE
        videoContainer!!.visibility = View.INVISIBLE
        deviceStateSub!!.visibility = View.GONE
        controlLayout3!!.visibility = View.VISIBLE
        deviceStateIcon!!.setImageResource(R.drawable.device_offline)
        deviceStateIcon!!.isEnabled = false
        // Without an attached activity the offline views still change, but the state text is left
        // unset.
        if (mActivity != null) {
            SpanUtils.with(deviceState)
                .a(mActivity.resources.getString(R.string.baby_device_offline_1))
                .m(mActivity.resources.getColor(R.color.white, null))
                .a(" ")
                .a(mActivity.resources.getString(R.string.baby_device_offline_2))
                .m(mActivity.resources.getColor(R.color.app_color, null))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // An existing popup is reused when H() reports true; otherwise a new popup
                        // replaces the field.
                        if (offlinePopup?.H() == true) {
                            offlinePopup!!.v()
                        } else {
                            offlinePopup = MusicListPopup.showOfflineHelp(mActivity)
                        }
                    }
                })
                .f()
        }
        // toggleRecording runs only while isMonitoring is set.
        if (isMonitoring) {
            toggleRecording()
        }
    }

    // 录音权限通过后延迟一秒开始对讲
    private fun onRecordPermissionResult(granted: Boolean) {
        if (!granted) {
            return
        }
        // With no handler the delayed start is silently skipped.
        handler?.postDelayed({ startSpeak() }, 1000L)
    }

    /**
     * 展开或收起底部控制抽屉
     */
    private fun setLightOn(isOn: Boolean) {
        // The flag is the inverse of isOn: opening the drawer marks the controls as not visible.
        isControlVisible = !isOn
        mActivity?.let {
            drawerLayout?.let { drawer ->
                if (!isOn) {
                    // The drawer state is checked so a repeated call does not restart the
                    // animation.
                    if (drawer.isOpen()) {
                        // A density of 0 loads the drawable for the current configuration density.
                        // The closed drawer gets rounded bottom corners, and the open one gets
                        // plain white.
                        controlLayout!!.background = it.resources.getDrawableForDensity(
                            R.drawable.shape_ractangle_bottom_witer_rad15, 0, null
                        )
                        drawer.animateClose()
                    }
                } else {
                    if (!drawer.isOpen()) {
                        controlLayout!!.setBackgroundColor(
                            it.resources.getColor(R.color.white, null)
                        )
                        drawer.animateOpen()
                    }
                }
            }
        }
    }

}
