package com.bridarex.babyprotencent.fragment

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.w_2
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.activity.BabyProTencentVirtualFenceActivity
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DeviceSDUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.device.widget.popupwindow.MusicListPopup
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import anim.ViewAnimator
import callback.DialogActionListener
import app.dialog.DeviceController
import app.dialog.FenceDialogFragment
import app.dialog.NoticeDialog
import app.reminder.KeyValueSlot
import vip.DeviceTypeChecker
import vip.VipStatusLoader
import voice.VoiceMode

class BabyProTencentDeviceFragment : BaseDialogFragment(),
    View.OnClickListener,
    NoticeDialog.ControlListener,
    FenceDialogFragment.OnFenceActionListener,
    DeviceController.DeviceListener,
    TencentMonitor.OnSurfaceRenderListener {

    companion object {
        fun newInstance(babyAge: String?): BabyProTencentDeviceFragment {
            return BabyProTencentDeviceFragment().apply {
                // A null age is stored as-is under the key "babyAge".
                arguments = Bundle().apply { putString("babyAge", babyAge) }
            }
        }
    }

    private var titleView: TextView? = null
    private var scrollView: ScrollView? = null
    private var deviceNameSummary: TextView? = null
    private var deviceStateView: TextView? = null
    private var loadingLayout: LinearLayout? = null
    private var deviceStateSubView: TextView? = null
    private var progressView: CricleProgressBarTextView? = null
    private var currentMusicView: TextView? = null
    private var playbackSettingView: TextView? = null
    private var modeText: TextView? = null
    private var controlView: ControlView? = null
    private var sdCardDialog: Dialog? = null
    private var formatSdCardDialog: Dialog? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var fullScreenLayout: RelativeLayout? = null
    private var controlMenuView: ControlMenuView? = null
    private var dismissLayout: RelativeLayout? = null
    private var bottomLeftLayout: RelativeLayout? = null
    private var actionTextLeft: AppCompatTextView? = null
    private var bottomLayout: RelativeLayout? = null
    private var actionTextRight: AppCompatTextView? = null
    private var monitor: TencentMonitor? = null
    private var landscapeVoiceIcon: ImageView? = null
    private var sdCardIcon: ImageView? = null
    private var isFullScreen: Boolean = false
    private var camera: IOTCamera? = null
    private var rootView: View? = null
    private var actionButton: ButtonM? = null
    private var cardView: CardView? = null
    private var bottomBarLayout: ConstraintLayout? = null
    private var backImage: ImageView? = null
    private var babyStateLayout: ConstraintLayout? = null
    private var backButton: ImageView? = null
    private var connectSlowTip: TextView? = null
    private var captureImage: ImageView? = null
    private var changeRouteLink: TextView? = null
    private var hasWatchPermission: Boolean = false
    private var videoButton: ImageView? = null
    private var floatLayout: RelativeLayout? = null
    private var photoButton: ImageView? = null
    private var muteButton: ImageView? = null
    private var pictureButton: ImageView? = null
    private var isRecording: Boolean = false
    private var noPictureLayout: RelativeLayout? = null
    private var permissionStatus: Int = 0
    private var sleepCard: CardView? = null
    private var cardImage: ImageView? = null
    private var cardView2: CardView? = null
    private var floatIcon: ImageView? = null
    private var divider: View? = null
    private var backButton2: ImageView? = null
    private var deviceStateIcon: ImageView? = null
    private var isSleepModeOn: Boolean = false
    private var controlImage: ImageView? = null
    private var babyAge4: String? = null
    private var lockButton: ImageView? = null
    private var contentLayout: ConstraintLayout? = null
    private var loadingView: TextView? = null
    private var bottomLayout2: RelativeLayout? = null
    private var recordTimeView: TextView? = null
    private var bottomBar: LinearLayout? = null

    /**
     * Position 0 is 2K, 1 is 1080 and 2 is 360, so reordering changes which label each index
     * shows.
     */
    private val resolutionLabels = intArrayOf(
        R.string.baby_monitor_resolution_2k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )
    private var isControlsVisible: Boolean = true
    private val audioPlayer = AudioPlayer()

    private var channelId = 4

    /**
     * Opening the drawer hides the title and shows the dismiss layout; onCloseCallback reverses
     * both.
     */
    private val onOpenCallback: () -> Unit = {
        titleView?.visibility = View.GONE
        dismissLayout?.visibility = View.VISIBLE
    }

    private val onCloseCallback: () -> Unit = {
        titleView?.visibility = View.VISIBLE
        dismissLayout?.visibility = View.GONE
    }

    private fun bindViews() {
        titleView = rootView?.findViewById(R.id.tv_title)
        controlImage = rootView?.findViewById(R.id.update_firmware_tips)
        backButton2 = rootView?.findViewById(R.id.iv_back)
        backImage = rootView?.findViewById(R.id.iv_cover)
        monitor = rootView?.findViewById(R.id.tv_monitor)
        backButton = rootView?.findViewById(R.id.full_screen)
        captureImage = rootView?.findViewById(R.id.float_window)
        videoButton = rootView?.findViewById(R.id.bt_videoRecord)
        recordTimeView = rootView?.findViewById(R.id.tv_record_time)
        photoButton = rootView?.findViewById(R.id.bt_speak)
        muteButton = rootView?.findViewById(R.id.bt_voice)
        fullScreenLayout = rootView?.findViewById(R.id.rlayout_reconding)
        actionButton = rootView?.findViewById(R.id.quality_change)
        pictureButton = rootView?.findViewById(R.id.bt_picture)
        bottomBarLayout = rootView?.findViewById(R.id.monitor_top)
        noPictureLayout = rootView?.findViewById(R.id.noPictureLayout)
        cardView = rootView?.findViewById(R.id.rl_picture)
        bottomLeftLayout = rootView?.findViewById(R.id.rl_portrait_title)
        bottomLayout = rootView?.findViewById(R.id.bottomLayout)
        cardView2 = rootView?.findViewById(R.id.card_fm)
        dismissLayout = rootView?.findViewById(R.id.rl_setting)
        cardImage = rootView?.findViewById(R.id.iv_light)
        floatIcon = rootView?.findViewById(R.id.iv_monitor_background)
        babyStateLayout = rootView?.findViewById(R.id.cl_baby_state)
        deviceStateIcon = rootView?.findViewById(R.id.iv_device_state)
        deviceStateView = rootView?.findViewById(R.id.tv_device_state)
        deviceStateSubView = rootView?.findViewById(R.id.tv_device_state01)
        lockButton = rootView?.findViewById(R.id.iv_sleep)
        sleepCard = rootView?.findViewById(R.id.card_sleep)
        floatLayout = rootView?.findViewById(R.id.fl_fm_button)
        sdCardIcon = rootView?.findViewById(R.id.iv_sdcard)
        loadingView = rootView?.findViewById(R.id.tv_setting)
        divider = rootView?.findViewById(R.id.view_space)
        bottomBar = rootView?.findViewById(R.id.monitor_control)
        scrollView = rootView?.findViewById(R.id.scrollView)
        loadingLayout = rootView?.findViewById(R.id.proLoadingLayout)
        progressView = rootView?.findViewById(R.id.proLoadingView)
        drawerLayout = rootView?.findViewById(R.id.vertical_drawer_control_layout)
        controlMenuView = rootView?.findViewById(R.id.controlMenuView)
        actionTextLeft = rootView?.findViewById(R.id.btn_menu_reset)
        actionTextRight = rootView?.findViewById(R.id.btn_menu_fence)
        deviceNameSummary = rootView?.findViewById(R.id.tv_title_full)
        playbackSettingView = rootView?.findViewById(R.id.tv_playback_setting)
        currentMusicView = rootView?.findViewById(R.id.tv_cur_music)
        modeText = rootView?.findViewById(R.id.tv_wifi_offline_size)
        connectSlowTip = rootView?.findViewById(R.id.deviceConnectState)
        changeRouteLink = rootView?.findViewById(R.id.checkReasonView)
        // The audio player needs drawerLayout and floatLayout, so it must be set up after they are
        // looked up. loadVipStatus also reads from rootView.
        audioPlayer.setup(activity, drawerLayout, floatLayout, onOpenCallback, onCloseCallback)
        loadVipStatus()
    }

    private fun updateControlsVisibility() {
        if (!isFullScreen) {
            // Portrait toggles only bottomLayout. Full screen hides or shows bottomLayout2,
            // contentLayout and controlView together. The !! calls need bindViews to have run.
            bottomLayout!!.run {
                if (visibility == View.VISIBLE) {
                    ViewAnimator.hide(this, 2)
                } else {
                    ViewAnimator.show(this, 2)
                }
            }
        } else {
            bottomLayout2!!.run {
                if (visibility == View.VISIBLE) {
                    ViewAnimator.hide(this, 1)
                    ViewAnimator.hide(contentLayout, 4)
                    ViewAnimator.hide(controlView, 2)
                } else {
                    ViewAnimator.show(this, 1)
                    ViewAnimator.show(contentLayout, 4)
                    // Controls come back only when permissionStatus is 0 or the camera reports
                    // permissionControl "0". A null camera fails the string check, so only
                    // permissionStatus decides then.
                    if (permissionStatus == 0 || TextUtils.equals("0", camera?.permissionControl)) {
                        ViewAnimator.show(controlView, 2)
                    }
                }
            }
        }
    }

    private fun setVoiceIcon(muted: Boolean) {
        if (isFullScreen) {
            landscapeVoiceIcon!!.setImageResource(
                if (muted) R.drawable.live_view_iv_voice_disable else R.drawable.live_view_iv_voice_enable
            )
        } else {
            muteButton!!.setImageResource(
                if (muted) R.drawable.simcam_window_voice_nonpress else R.drawable.simcam_window_voice_press
            )
        }
        // Muted sets mode 6 and unmuted sets mode 5. Only the icon for the current orientation
        // changes; the other view keeps its old image.
        VoiceMode.mode = if (muted) 6 else 5
    }

    private fun noOpClick(view: View) {}

    private fun showOfflineState() {
        // Any open dialog is cancelled before the offline layout is shown.
        cancelDialog()
        modeText!!.visibility = View.GONE
        bottomBarLayout!!.visibility = View.INVISIBLE
        deviceStateSubView!!.visibility = View.GONE
        babyStateLayout!!.visibility = View.VISIBLE
        deviceStateIcon!!.setImageResource(R.drawable.device_offline)
        deviceStateIcon!!.isEnabled = false
        // The offline text with its clickable part is built only while a context is available.
        context?.let { act ->
            SpanUtils.t(deviceStateView)
                .a(act.resources.getString(R.string.baby_device_offline_1))
                .m(act.resources.getColor(R.color.white, null))
                .a(" ")
                .a(act.resources.getString(R.string.baby_device_offline_2))
                .m(act.resources.getColor(R.color.app_color, null))
                .i(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val popup = musicListPopup
                        if (popup != null && popup.H()) {
                            musicListPopup!!.v()
                        } else {
                            musicListPopup = MusicListPopup.create(context)
                        }
                    }
                })
                .f()
        }
        // Going offline stops a recording in progress by toggling it off.
        if (isRecording) {
            toggleRecording()
        }
    }

    private fun loadVipStatus() {
        val vipIcon = rootView?.findViewById<AppCompatImageView>(R.id.vipStatusView)
        // deviceType falls back to 0 when there is no camera.
        if (DeviceTypeChecker.isVipDevice(camera?.deviceType ?: 0)) {
            vipIcon?.visibility = View.VISIBLE
            // The host must be an AppCompatActivity. The cast throws for any other host, or when
            // the fragment is detached and activity is null.
            val compatActivity = activity as AppCompatActivity
            VipStatusLoader().load(compatActivity, camera?.originalUid, vipIcon)
        } else {
            vipIcon?.visibility = View.GONE
        }
    }

    private fun setLoading(loading: Boolean) {
        // This flag is set even when the fragment is detached or the drawer is unbound, while the
        // drawer animation below is skipped in that case.
        isControlsVisible = !loading
        context?.let { act ->
            drawerLayout?.let { dl ->
                if (!loading) {
                    // The drawer closes only if it is open, so repeated calls don't restart the
                    // animation. The rounded background is applied before the close animation
                    // starts.
                    if (dl.isOpen()) {
                        bottomBar!!.background = act.resources.getDrawableForDensity(
                            R.drawable.shape_ractangle_bottom_witer_rad15, 0, null
                        )
                        dl.animateClose()
                    }
                } else if (!dl.isOpen()) {
                    bottomBar!!.setBackgroundColor(act.resources.getColor(R.color.white, null))
                    dl.animateOpen()
                }
            }
        }
    }

    private fun hasBabyState(): Boolean {
        // A null camera or null babyState counts as 0, so only a positive state returns true.
        return (camera?.babyState ?: 0) > 0
    }

    private fun handleSdCardStatus(state: String?) {
        // Any state other than "1" or "2", including null, clears the stored SD state for this
        // device and dismisses the status dialog.
        if (state != "1" && state != "2") {
            DeviceSDUtils.clearSdState(camera?.deviceId)
            sdCardDialog?.dismiss()
        } else {
            // The status dialog is built once and kept. Its flag comes from the first state seen
            // ("1" gives true), and a later change between "1" and "2" does not rebuild it.
            if (sdCardDialog == null) {
                sdCardDialog = DeviceSDUtils.createSdStatusDialog(context, state == "1")
            }
            // The format prompt appears only for state "2", at most once while the field is set,
            // and only when permissionStatus is 0. Confirming it sends FORMAT_SDCARD.
            if (state == "2" && formatSdCardDialog == null && permissionStatus == 0) {
                formatSdCardDialog = DeviceSDUtils.showSdExceptionDialog(context, camera?.deviceId) {
                    sendCommand("FORMAT_SDCARD")
                }
            }
        }
    }

    private fun is2kSupported(): Boolean {
        // The flag is stored per device id. With a null camera the key ends in "null".
        return w_2.d("BABY2").a("BABY2_2K_" + camera?.deviceId)
    }

    private fun isVersionChanged(version: String?): Boolean {
        val store = w_2.d("BABY2")
        val oldVersion = store.h("BABY2_VER_" + camera?.deviceId)
        // TextUtils.equals treats two nulls as equal, so a null version with nothing stored counts
        // as unchanged.
        return !TextUtils.equals(version, oldVersion)
    }

    private fun showFenceDialog() {
        // Returns without showing anything when the fragment is not attached.
        val act = context ?: return
        val message = act.resources.getString(R.string.fence_dialog_tips01)
        val cancelText = act.resources.getString(R.string.Cancel)
        val setText = act.resources.getString(R.string.fence_dialog_tips_set)
        val dialog = CommonDialog.getOrCreate(act)
            .setContentAndColor(message, act.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelText, act.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(setText, act.resources.getColor(R.color.app_color, null))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    // Controls are disabled before the dialog closes. Without cached fence info a
                    // refresh runs instead of opening the fence screen.
                    updateEnabled(false)
                    dialog.dismiss()
                    if (BabyProTencentApp.getFenceInfo() == null) {
                        forceRefresh()
                    } else {
                        ActivityNavigator.startActivity(context, BabyProTencentVirtualFenceActivity::class.java, null)
                    }
                }
            })
        dialog.show()
    }

    private fun requestRefreshAndFinish() {
        // The NeedRefresh slot is posted before the activity finishes, so the signal goes out
        // first.
        vi.c_2.c().l(KeyValueSlot("NeedRefresh", null))
        ActivityNavigator.finishActivity(activity)
    }

    private fun showSleepModeDialog(enable: Boolean) {
        val act = context ?: return
        val message = act.resources.getString(
            if (enable) R.string.camera_turn_off else R.string.camera_turn_on
        )
        CommonDialog.getOrCreate(act)
            .setContentAndColor(message, resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(
                resources.getString(R.string.Cancel),
                resources.getColor(R.color.basis_gray, null)
            )
            .setConfirmTextAndColor(
                resources.getString(R.string.confirm),
                resources.getColor(R.color.app_color, null)
            )
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    // Sends "SET_SLEEP_MODE,1" when enable is true and "SET_SLEEP_MODE,0"
                    // otherwise, then turns sound back on.
                    setDeviceStatusText("SET_SLEEP_MODE," + (if (enable) 1 else 0))
                    setSoundEnabled(true)
                }
            }).show()
    }
}
