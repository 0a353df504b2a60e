package com.bridarex.baby2plus.fragment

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
import androidx.constraintlayout.widget.ConstraintLayout
import anim.ViewAnimUtil
import callback.ConfirmDialogListener
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.a_2
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.activity.Baby2PlusVirtualFenceActivity
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.widget.Baby2PlusHeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.device.widget.popupwindow.DevicePopupHelper
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import event.MessageEvent
import eventbus.EventCenter
import voice.VoiceConfig

class Baby2PlusDeviceFragment : BaseDialogFragment(), View.OnClickListener,
    AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {
    // ── Camera / streaming ──
    var camera: IOTCamera? = null
    var isPlaying: Boolean = false
    // ── UI Views ──
    var connectHintView: TextView? = null
    var connectTimeoutView: TextView? = null
    var networkTipView: TextView? = null
    var awakeLayout: ConstraintLayout? = null
    var clBabyState: ConstraintLayout? = null
    var offlineTextView: TextView? = null
    var deviceStatusIcon: ImageView? = null
    var connectingLayout: LinearLayout? = null
    var playLayout: ConstraintLayout? = null
    var heartChart: Baby2PlusHeartChart? = null
    // ── Snapshot / Record ──
    var btSnap: ImageView? = null
    var recordingTimerText: TextView? = null
    var landscapeRecordText: TextView? = null
    var isRecording: Boolean = false
    // ── Drawer / voice ──
    var drawerLayout: VerticalDrawerControlLayout? = null
    var controlLayout: LinearLayout? = null
    var bottomLayout: RelativeLayout? = null
    var topLayout: RelativeLayout? = null
    var landscapeTopLayout: RelativeLayout? = null
    var landscapeSideLayout: ConstraintLayout? = null
    var btVoice: ImageView? = null
    var ivLocalVoice: ImageView? = null
    var isAutoRefresh: Boolean = true

    var retryCount = 0
    // ── Permission ──
    var permissionLevel = 0
    var shareType = 0
    // ── Streaming ──
    var errorCode: Int = 4
    // ── Capture ──
    var captureType: String = ""
    // ── Handlers ──
    var handler: Handler? = null
    var firmwareChecked = false
    // ── Dialogs & Popups ──
    var loadingDialog: Dialog? = null
    var popupView: BasePopupView? = null
    var dialog: Dialog? = null
    var isLandscape: Boolean = false
    var controlView: ControlView? = null
    var cameraFragment: FirmwareUpdateDialog? = null
    companion object {
        const val PARAM_BABY_AGE = "babyAge"
        /**
         * babyAge may be null and is stored under PARAM_BABY_AGE.
         */
        fun newInstance(babyAge: String?): Baby2PlusDeviceFragment {
            val fragment = Baby2PlusDeviceFragment()
            val args = Bundle()
            args.putString(PARAM_BABY_AGE, babyAge)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * 显示连接中状态
     */
    private fun showConnectingState() {
        // The play timer stops and the controls are disabled while connecting, so nothing acts on
        // a stream that is not running.
        stopPlayTimer()
        connectingLayout!!.setVisibility(View.VISIBLE)
        playLayout!!.setVisibility(View.GONE)
        if (connectHintView != null) {
            connectHintView!!.setVisibility(View.VISIBLE)
        }
        if (networkTipView != null) {
            networkTipView!!.setVisibility(View.VISIBLE)
        }
        if (networkTipView != null) {
            // The network tip opens a popup for the device held by Baby2PlusApp, which may be a
            // different object from this fragment's camera field.
            networkTipView!!.setOnClickListener({
                DevicePopupHelper.showNetworkPopup(activity, 31, Baby2PlusApp.getCamera()?.deviceId)
            })
        }
        setControlsClickable(false)
        // errorCode starts at 4, so this branch with the clickable change-route link is the
        // default. Only values above 11 get the plain hint.
        if (11 >= errorCode) {
            SpanUtils.with(connectHintView)
                .a(resources.getString(R.string.device_connect_slow))
                .m(resources.getColor(R.color.white, null))
                .a(resources.getString(R.string.change_route))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onChangeRouteClick()
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.setColor(resources.getColor(R.color.growth_tips_color, null))
                        ds.setUnderlineText(true)
                    }
                })
                .f()
        } else {
            var cnnstatus = resources.getString(R.string.device_connect_slow)
            // The full-width comma is removed because no change-route text follows it in this
            // branch.
            cnnstatus = cnnstatus.replace("，", "")
            SpanUtils.with(connectHintView)
                .a(cnnstatus)
                .m(resources.getColor(R.color.white, null))
                .f()
        }
    }

    // ── Capture helper ──
    private fun handlePendingPictureOrVideo(reConnect: Boolean) {
        // Only a reconnect replays the pending capture. captureType "picture" takes a snapshot and
        // "videoRecord" toggles recording. Other values do nothing.
        if (!reConnect) {
            return
        }
        if ("picture" == captureType) {
            takeSnapshot2()
        } else if ("videoRecord" == captureType) {
            toggleRecord()
        }
    }


    private fun isAiCamera(): Boolean {
        // The key is built from deviceId. With no camera, Kotlin concatenates the text "null" into
        // the key.
        return SPUtils.getInstance("BABY2").a("BABY2_2K_" + camera?.deviceId)
    }

    private fun isFirmwareOutdated(nowVersion: String): Boolean {
        val prfVer: String? = SPUtils.getInstance("BABY2").getString("BABY2_VER_" + camera?.deviceId)
        // Any mismatch counts as outdated, including when no version is stored yet, because
        // nowVersion is non-null.
        return !TextUtils.equals(nowVersion, prfVer)
    }

    private fun showFirmwareDialog(
        uuid: String?,
        ver: String?,
        fileSize: Int,
        name: String?
    ) {
        if (activityContext == null) return
        // Only one firmware dialog is kept. Once cameraFragment is set, later calls show nothing.
        if (a_2.b(activityContext) && cameraFragment == null) {
            cameraFragment =
                FirmwareUpdateDialog.newInstance(uuid, ver, fileSize, name, 31, this)
            if (cameraFragment == null) return

            cameraFragment!!.G2(false)
            cameraFragment!!.S2(getParentFragmentManager(), "firmwareDialog")
        }
    }

    private fun openActivity(clazz: Class<*>?) {
        setControlCardEnabled(false)
        val bundle = Bundle()
        bundle.putInt("permissionStatus", permissionLevel)
        // The camera and the activity are bound to HappyMusicApp before the next screen starts,
        // and the permission level goes with it as "permissionStatus".
        HappyMusicApp.bindCamera(
            Baby2PlusApp.getApp(), camera
        )
        HappyMusicApp.bindActivity(activity as AppCompatActivity, camera?.originalUid)
        ActivityNavigator.startActivity(
            activityContext,
            clazz,
            bundle
        )
    }

    private fun requestOverlayPermission() {
        CommonDialog.getOrCreate(activity)
            .setTitleAndColor(
                resources.getString(R.string.float_window_permission),
                resources.getColor(R.color.basis_black, null)
            )
            .setContentAndColor(
                resources.getString(R.string.float_window_permission_tips),
                resources.getColor(R.color.basis_black, null)
            )
            .setCancelText(getString(R.string.Cancel))
            .setConfirmTextAndColor(
                getString(R.string.dialog_permission_confirm),
                resources.getColor(R.color.growth_tips_color, null)
            )
            .setListener(object : ConfirmDialogListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    // activityLauncher must already be set, or this throws. The result of the
                    // settings screen comes back through it.
                    activityLauncher!!.launch(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                        )
                    )
                }
            })
            .show()
    }


    private fun exitPage() {
        // Listeners are told to refresh before the host activity finishes.
        EventCenter.getDefault().post(MessageEvent("NeedRefresh", null))
        ActivityNavigator.finishActivity(activity)
    }

    private fun restartStream() {
        // A restart pauses monitoring and clears loading before the progress animation runs from
        // 90.
        pauseMonitoring()
        stopLoading()
        startProgressAnimation(90f)
    }

    private fun pauseMusic() {
        // Without device data, music control falls back to refreshing the stream.
        if (Baby2PlusApp.getDeviceData() == null) {
            triggerStreamRefresh()
            return
        }
        // Share type 1 may not control playback.
        if (shareType == 1) {
            ToastUtil.show(activityContext, resources.getString(R.string.share_accout_no_permission))
            return
        }
        // When not connected, no command is sent, only a toast.
        if (isConnected()) {
            val curAlbum = Baby2PlusApp.getDeviceData()!!.getCUR_ALBUM()
            val curPlayId = Baby2PlusApp.getDeviceData()!!.getCUR_PLAYID()
            val curMusic = Baby2PlusApp.getDeviceData()!!.getCUR_MUSIC()
            // Commands are comma-joined. Album "Music" with music "3" sends
            // "SET_LULLABY_PLAY,pause,3". Album "A" with play id "7" sends
            // "SET_FM_PLAY,A,7,pause".
            sendCommand(
                if ("Music" == curAlbum) "SET_LULLABY_PLAY,pause," + curMusic
                else "SET_FM_PLAY," + curAlbum + "," + curPlayId + ",pause"
            )
        } else {
            ToastUtil.showDefault(activityContext, getString(R.string.camera_connet))
        }
    }

    private fun updateControlVisibility() {
        if (!isLandscape) {
            // In portrait the bottom bar's visibility decides the toggle, and in landscape the top
            // bar's does. The paired views follow it.
            if (bottomLayout!!.getVisibility() == View.VISIBLE) {
                ViewAnimUtil.hide(bottomLayout, 2)
                ViewAnimUtil.hide(topLayout, 1)
            } else {
                ViewAnimUtil.show(bottomLayout, 2)
                ViewAnimUtil.show(topLayout, 1)
            }
        } else {
            if (landscapeTopLayout!!.getVisibility() == View.VISIBLE) {
                ViewAnimUtil.hide(landscapeTopLayout, 1)
                ViewAnimUtil.hide(landscapeSideLayout, 4)
                ViewAnimUtil.hide(controlView, 2)
            } else {
                ViewAnimUtil.show(landscapeTopLayout, 1)
                ViewAnimUtil.show(landscapeSideLayout, 4)
                // The control panel is shown only for permission level 0 or when the camera's
                // permissionControl is "0". A null camera fails that check, so a non-zero level
                // keeps the panel hidden.
                if (permissionLevel != 0 && !TextUtils.equals("0", camera?.permissionControl)) {
                    return
                }
                ViewAnimUtil.show(controlView, 2)
            }
        }
    }

    /**
     * 切换语音静音图标，并更新全局语音状态。
     *
     * @param isMuted 是否静音
     */
    private fun updateVoiceIcon(isMuted: Boolean) {
        if (isLandscape) {
            ivLocalVoice!!.setImageResource(
                if (isMuted) R.drawable.live_view_iv_voice_disable else R.drawable.live_view_iv_voice_enable
            )
        } else {
            btVoice!!.setImageResource(
                if (isMuted) R.drawable.simcam_window_voice_nonpress else R.drawable.simcam_window_voice_press
            )
        }
        // The global voice state is 6 when muted and 5 otherwise. Landscape and portrait use
        // separate icons.
        VoiceConfig.state = if (isMuted) 6 else 5
    }

    private fun showOfflineState() {
        stopLoading()
        connectTimeoutView!!.setVisibility(View.GONE)
        awakeLayout!!.setVisibility(View.INVISIBLE)
        recordingTimerText!!.setVisibility(View.GONE)
        clBabyState!!.setVisibility(View.VISIBLE)
        deviceStatusIcon!!.setImageResource(R.drawable.device_offline)
        deviceStatusIcon!!.setEnabled(false)

        val context = activityContext
        // Without an attached context the offline text is left as it was, but the views above are
        // still switched.
        if (context != null) {
            SpanUtils.with(offlineTextView)
                .a(context.getResources().getString(R.string.baby_device_offline_1))
                .m(context.getResources().getColor(R.color.white, null))
                .a(" ")
                .a(context.getResources().getString(R.string.baby_device_offline_2))
                .m(context.getResources().getColor(R.color.app_color, null))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        if (popupView != null && popupView!!.H()) {
                            popupView!!.v()
                        } else {
                            popupView = DevicePopupHelper.showOfflinePopup(activityContext)
                        }
                    }
                })
                .f()
        }

        // 如果正在录像，停止录像
        if (isRecording) {
            toggleRecord()
        }
    }

    /**
     * 设置抽屉展开/折叠状态，并更新面板背景。
     *
     * @param open 是否展开
     */
    private fun setDrawerExpanded(open: Boolean) {
        isAutoRefresh = !open
        // isOpen holds the inverse of open, so true means a collapse was asked for. isAutoRefresh
        // is set before the null check, so the flag changes even when the views are gone.
        val isOpen = isAutoRefresh
        // Nothing happens when either the context or the drawer is missing.
        if (activityContext == null || drawerLayout == null) return
        if (isOpen) {
            if (drawerLayout!!.isExpanded()) {
                // The drawer is collapsed only when it is expanded, and expanded only when it is
                // collapsed, so repeated calls do not animate again.
                controlLayout!!.setBackground(
                    activityContext!!.getResources().getDrawableForDensity(
                        R.drawable.shape_ractangle_bottom_witer_rad15, 0, null
                    )
                )
                drawerLayout!!.collapse()
            }
        } else {
            if (!drawerLayout!!.isExpanded()) {
                controlLayout!!.setBackgroundColor(
                    activityContext!!.getResources().getColor(R.color.white, null)
                )
                drawerLayout!!.expand()
            }
        }
    }

    private fun openFenceSettings() {
        if (activityContext == null) return
        val tip =
            activityContext!!.getResources().getString(R.string.fence_dialog_tips01)
        val cancel = activityContext!!.getResources().getString(R.string.Cancel)
        val confirm =
            activityContext!!.getResources().getString(R.string.fence_dialog_tips_set)
        CommonDialog.getOrCreate(activityContext).setContentAndColor(
            tip,
            activityContext!!.getResources().getColor(R.color.basis_black, null)
        )
            .setCancelTextAndColor(cancel, activityContext!!.getResources().getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirm, activityContext!!.getResources().getColor(R.color.app_color, null))
            .setPersistent(true)
            .setListener(object : ConfirmDialogListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    // The drawer is collapsed before the dialog closes and another screen may
                    // open.
                    setDrawerExpanded(false)
                    dialog.dismiss()
                    // Without device data the stream is refreshed instead. AI mode "3" refuses the
                    // fence screen. Other modes are passed on as "mode".
                    if (Baby2PlusApp.getDeviceData() == null) {
                        triggerStreamRefresh()
                    } else if (TextUtils.equals(
                            Baby2PlusApp.getDeviceData()!!.getCurAIMode(), "3"
                        )
                    ) {
                        ToastUtil.show(activityContext, "该模式下无法设置虚拟围栏 ")
                    } else {
                        val bundle = Bundle()
                        bundle.putString("mode", Baby2PlusApp.getDeviceData()!!.getCurAIMode())
                        ActivityNavigator.startActivity(
                            activityContext,
                            Baby2PlusVirtualFenceActivity::class.java,
                            bundle
                        )
                    }
                }
            })
            .show()
    }


    private fun updateSdCardDialog() {
        val info = Baby2PlusApp.getDeviceData() ?: return
        // SD states "1" and "2" show the dialog, which is created once and then reused. Any other
        // state dismisses it.
        if (info.getSD_STATE() == "1" || info.getSD_STATE() == "2") {
            if (dialog == null) {
                dialog = CommonDialog.sdCardDialog(activityContext!!)
            }
        } else {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }
    }

}
