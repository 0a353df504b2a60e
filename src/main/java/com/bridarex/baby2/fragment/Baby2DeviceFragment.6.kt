package com.bridarex.baby2.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby2.R
import com.bridarex.baby2.activity.Baby2SettingActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.util.CommonUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.ViewHelper
import com.bridarex.baselib.view.ButtonM
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 设备预览界面
 */
class Baby2DeviceFragment : BaseDialogFragment(), View.OnClickListener,
    NoticeDialog.ControlListener, DeviceController.DeviceListener,
    TencentMonitor.OnSurfaceRenderListener {
    var deviceNameText: TextView? = null
    var titleNameText: TextView? = null
    var isRecording: Boolean = false
    var currentMusicText: TextView? = null
    var permissionStatus: Int = 0
    var musicLayout: RelativeLayout? = null
    var musicSwitchText: TextView? = null
    var babyVoicePermission: Int = 0
    var musicSwitchIcon: AppCompatImageView? = null
    var recordLayout: RelativeLayout? = null
    var bottomLayout: ConstraintLayout? = null
    var fullscreenBar: RelativeLayout? = null
    var autoReloadLayout: RelativeLayout? = null
    var loadingLayout: ConstraintLayout? = null
    var monitor: TencentMonitor? = null
    var controlView: ControlView? = null
    var drawerLayout: VerticalDrawerControlLayout? = null
    var controlMenuView: ControlMenuView? = null
    var rootView: View? = null
    var videoCard: CardView? = null
    var fullRecordButton: ImageView? = null
    var fullSnapshotButton: ImageView? = null
    var fullBackButton: ImageView? = null
    var localVoiceButton: ImageView? = null
    var floatWindowButton: ImageView? = null
    var fullSpeakButton: ImageView? = null
    var recordButton: ImageView? = null
    var fullRecordLayout: RelativeLayout? = null
    var fullRecordTimeText: TextView? = null
    var loadingAnimation: AnimationDrawable? = null
    var qualityButton: ButtonM? = null
    var controlIcon: ImageView? = null
    var scaleButton: ButtonM? = null
    var fullTemperatureText: TextView? = null
    var fullHumidityText: TextView? = null
    var isFullScreen: Boolean = false
    var deviceStatus: String? = null
    var coverImage: ImageView? = null
    var camera: IOTCamera? = null
    var settingsJson: String? = null
    var statusIcon: ImageView? = null
    var sleepLayout: ConstraintLayout? = null
    var handler: Handler? = null
    var isSleeping: Boolean = false
    var recordTimeText: TextView? = null
    /**
     * Single add and clear calls are synchronized; iterating the list still needs a manual lock on
     * it.
     */
    val pendingCommands: MutableList<String> = Collections.synchronizedList(ArrayList())
    var musicName: String = ""
    val fmPlayer : AudioPlayer = AudioPlayer()
    var recordFilePath: String = ""
    val controlListener: (Int) -> Unit
    val commandCallback: TencentIOT.OnCommandCallback

    companion object {
        /**
         * The age is stored under "babyAge" and may be null.
         */
        fun newInstance(babyAge: String?): Baby2DeviceFragment {
            val fragment = Baby2DeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Only permission status 0 may open settings; any other value shows a toast and leaves talk
     * and sound untouched. Request code 1 must match the check in onActivityResult.
     */
    fun openSettings() {
        if (permissionStatus != 0) {
            mActivity?.let { ToastUtil.showTop(it, getString(R.string.account_authorization)) }
            return
        }
        setMenuVisible(false)
        val bundle = Bundle()
        bundle.putString("FLAG_AROUT", "BABYCAM")
        bundle.putString("deviceName", camera?.name ?: "")
        bundle.putString("deviceId", camera?.deviceId ?: "")
        bundle.putInt("permissionStatus", permissionStatus)
        bundle.putInt("babyVoicePermission", babyVoicePermission)
        val intent = Intent()
        intent.setClass(mActivity, Baby2SettingActivity::class.java)
        intent.putExtras(bundle)
        startActivityForResult(intent, 1)
        stopTalk()
        TencentIOT.Companion.getInstance().setSound(true)
        setSpeakState(false)
    }

    /**
     * Playback is stopped only when not sleeping. Every pending handler message, including the
     * record timer and the 661 message, is dropped. The loading layout must already be bound, or
     * the !! throws.
     */
    fun releaseLive() {
        stopLiveTimer()
        TencentIOT.Companion.getInstance().unregisterCallback(commandCallback)
        if (!isSleeping) {
            stopPlay()
        }
        stopAudio()
        pendingCommands.clear()
        stopTalk()
        loadingLayout!!.visibility = View.GONE
        setSpeakState(false)
        setLocalVoiceState(false)
        stopLoadingAnimation()
        handler?.removeCallbacksAndMessages(null)
        mActivity?.let { ViewHelper.reset(it, coverImage) }
        monitor?.detach()
    }

    /**
     * The reference is cleared so a second call is a no-op.
     */
    fun stopLoadingAnimation() {
        loadingAnimation?.stop()
        loadingAnimation = null
    }

    fun updateMusicState(state: String?, mode: String?) {
        // Only when state and mode are both "1" is the on look shown; null or any other value
        // gives the off look.
        if (state == "1" && mode == "1") {
            musicSwitchText?.setTextColor(resources.getColor(R.color.personal_text_green_color, null))
            musicSwitchText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawableForDensity(R.drawable.baby2_ic_music_open, 0, null), null, null
            )
            musicSwitchText?.text = getString(R.string.cry_music_appeasing) + "\u00b7\u5f00"
            musicSwitchIcon?.background = resources.getDrawableForDensity(R.drawable.set_open_icon, 0, null)
        } else {
            musicSwitchText?.setTextColor(resources.getColor(R.color.personal_text_gray_color, null))
            musicSwitchText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawableForDensity(R.drawable.baby2_ic_music_close, 0, null), null, null
            )
            musicSwitchText?.text = getString(R.string.cry_music_appeasing) + "\u00b7\u5173"
            musicSwitchIcon?.background = resources.getDrawableForDensity(R.drawable.set_shut_icon, 0, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            return
        }
        val extras = data.extras ?: return
        // -1 is Activity.RESULT_OK. A null or empty name changes nothing, and a missing intent or
        // extras returns before the codes are read.
        if (-1 == resultCode && requestCode == 1) {
            val name = extras.getString("deviceName")
            if (!TextUtils.isEmpty(name)) {
                deviceNameText!!.text = name
                deviceNameText!!.setSingleLine(true)
                deviceNameText!!.isSelected = true
                titleNameText!!.text = name
                camera?.name = name ?: ""
            }
        }
    }

    fun showMusicPlaying() {
        sendCommand("CHECK_ONLINE")
        musicLayout?.visibility = View.VISIBLE
        // An empty name leaves the current text as it is, yet the player still receives the empty
        // name.
        if (musicName.length > 0) {
            currentMusicText?.text = resources.getString(R.string.device_playing) + musicName
            marqueeText(currentMusicText)
        }
        fmPlayer.setCurrentName(musicName)
    }

    /**
     * Returns true and shows a toast while sleeping, so callers can stop early.
     */
    fun checkSleeping(): Boolean {
        return if (isSleeping) {
            mActivity?.let { ToastUtil.showCenter(it, getString(R.string.baby_sleeping)) }
            true
        } else {
            false
        }
    }

    /**
     * Holding the fragment's lock keeps these four commands in order relative to any other
     * synchronized call on this instance.
     */
    @Synchronized
    fun refreshDeviceState() {
        sendCommand("CHECK_ONLINE")
        // The mode comes from the app's baby data, then camera.babyMode, then 0, so a mode of 2
        // sends "AIModePage,2".
        val curAIMode: Any = Baby2App.getBabyData()?.curAIMode ?: camera?.babyMode ?: 0
        sendCommand("AIModePage," + curAIMode)
        sendCommand("GetAIMode")
        sendCommand("GET_MP3_PLAYINFO")
    }

    fun updateVideoLayout(compact: Boolean) {
        val params = videoCard!!.layoutParams as ConstraintLayout.LayoutParams
        val iconParams = controlIcon!!.layoutParams as ConstraintLayout.LayoutParams
        if (compact) {
            // -1 is MATCH_PARENT; the compact card keeps a fixed 103dp height.
            params.width = -1
            params.height = CommonUtils.dp2px(context, 103.0f)
            iconParams.topMargin = CommonUtils.dp2px(context, 10.0f)
            iconParams.bottomMargin = CommonUtils.dp2px(context, 10.0f)
        } else {
            params.width = -1
            params.height = 0
            // Height 0 with ratio "h,16:9" lets the constraint layout derive height from width, so
            // a 360dp wide card is about 202dp tall.
            params.dimensionRatio = "h,16:9"
            iconParams.topMargin = CommonUtils.dp2px(context, 25.0f)
            iconParams.bottomMargin = CommonUtils.dp2px(context, 25.0f)
        }
        videoCard!!.layoutParams = params
        controlIcon!!.layoutParams = iconParams
    }

    fun toggleRecord() {
        if (mActivity == null) {
            return
        }
        if (!CommonUtils.isSdCardExist()) {
            ToastUtil.showTop(mActivity, getString(R.string.tips_no_sdcard))
            return
        }
        // isRecording and the 00:00 display are set before startRecord runs; a non-zero result
        // from startRecord undoes both and passes the path to j_2.l, and only a result of 0 starts
        // the timer.
        if (!isRecording) {
            recordFilePath = FilePathUtil.createVideoFilePath(mActivity, camera?.deviceId)
            com.blankj.utilcode.util.j_2.j(recordFilePath)
            isRecording = true
            updateRecordState(true, "00:00")
            if (TencentIOT.Companion.getInstance().startRecord(recordFilePath) != 0) {
                ToastUtil.showBottom(context, getString(R.string.toast_record_error))
                com.blankj.utilcode.util.j_2.l(recordFilePath)
                isRecording = false
                updateRecordState(false, "")
            } else {
                // 录像计时
                val message = Message()
                // The stop branch removes pending messages with this same what value, so the two
                // numbers must stay equal or the timer keeps ticking after recording ends.
                message.what = 91
                message.arg1 = 0
                // 发送失败时重试
                var sent = handler?.sendMessage(message) ?: false
                while (!sent) {
                    sent = handler?.sendMessage(message) ?: false
                }
            }
        } else {
            isRecording = false
            // The flag is cleared first and the timer messages removed; the file is passed to
            // MediaFileDBUtils.addVideoFile before the result is checked, and a non-zero result
            // also sends the path to j_2.l.
            val stopRecord = TencentIOT.Companion.getInstance().stopRecord()
            handler?.removeMessages(91)
            MediaFileDBUtils.addVideoFile(recordFilePath)
            if (stopRecord == 0) {
                ToastUtil.showCenter(mActivity, mActivity.resources.getString(R.string.toast_record_ok))
            } else {
                com.blankj.utilcode.util.j_2.l(recordFilePath)
                ToastUtil.showCenter(mActivity, mActivity.resources.getString(R.string.toast_record_fail))
            }
            updateRecordState(false, "")
        }
    }

    /**
     * The result is forwarded to onToggleResult with this fragment; settingsJson may be null.
     */
    fun updateWatchTime() {
        WatchTimeUtils.checkWatchTime(settingsJson) { success: Boolean ->
            onToggleResult(
                this,
                success
            )
        }
    }

    /**
     * Both record buttons are disabled while recording, but only the layout for the current screen
     * mode gets its time text, visibility and icon updated.
     */
    fun updateRecordState(recording: Boolean, time: String) {
        recordButton!!.isEnabled = !recording
        fullRecordButton!!.isEnabled = !recording
        if (isFullScreen) {
            fullRecordTimeText!!.text = time
            fullRecordLayout!!.visibility = if (recording) View.VISIBLE else View.GONE
            fullRecordButton!!.setImageResource(
                if (recording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable
            )
        } else {
            recordTimeText!!.text = time
            recordLayout!!.visibility = if (recording) View.VISIBLE else View.GONE
            recordButton!!.setImageResource(
                if (recording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress
            )
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    fun registerFloatWindowReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW")
        // From API 33 the overload taking a flags argument is used; the older branch passes none,
        // which the SuppressLint covers.
        if (Build.VERSION.SDK_INT >= 33) {
            context?.registerReceiver(FloatWindowReceiver.Companion.getInstance(), filter, 2)
        } else {
            context?.registerReceiver(FloatWindowReceiver.Companion.getInstance(), filter)
        }
    }

    /**
     * The mode is switched even when detached; only the toast is skipped.
     */
    fun changeModeWithToast(mode: Int, messageRes: Int) {
        switchMode(mode)
        mActivity?.let { ToastUtil.showCenter(it, it.resources.getString(messageRes)) }
    }

    /**
     * Each lookup yields null when rootView is null, so the fields stay nullable.
     */
    fun initFullscreenViews() {
        floatWindowButton = rootView?.findViewById(R.id.full_float_window)
        bottomLayout = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        fullscreenBar = rootView?.findViewById(R.id.rl_fullscreen_title)
        fullSnapshotButton = rootView?.findViewById(R.id.btn_full_snapshot)
        fullRecordButton = rootView?.findViewById(R.id.btn_full_videoRecord)
        fullSpeakButton = rootView?.findViewById(R.id.btn_full_speak)
        localVoiceButton = rootView?.findViewById(R.id.btn_local_voice)
        qualityButton = rootView?.findViewById(R.id.qualitychange_bt)
        scaleButton = rootView?.findViewById(R.id.videoScale)
        fullRecordTimeText = rootView?.findViewById(R.id.fullRecord_time)
        fullRecordLayout = rootView?.findViewById(R.id.fullRecord_layout)
        fullBackButton = rootView?.findViewById(R.id.fullback_video)
        controlView = rootView?.findViewById(R.id.landscapeControl)
        fullTemperatureText = rootView?.findViewById(R.id.fullTemperature)
        fullHumidityText = rootView?.findViewById(R.id.fullHumidity)
        scaleButton?.visibility = View.VISIBLE
    }

    /**
     * Entering sleep resets the mp3 state to 0 and refreshes on the main thread within the
     * lifecycle scope. Waking sends 661 only when the sleep overlay is showing.
     */
    fun setSleepViewState(sleeping: Boolean) {
        isSleeping = sleeping
        if (sleeping) {
            Baby2App.getBabyData()?.setMp3_state(0)
            lifecycleScope.launch(Dispatchers.Main) {
                onRefreshClick()
            }
        } else {
            if (sleepLayout?.visibility == View.VISIBLE) {
                handler?.sendEmptyMessage(661)
            }
        }
    }

    fun initDrawerCallback() {
        drawerLayout!!.setOnDragCallback(object : VerticalDrawerControlLayout.OnDragCallback {
            override fun onDrag(offset: Float) {
                if (isDragLocked) {
                    return
                }
                if (mActivity == null) {
                    return
                }
                // An offset of exactly 0 counts as collapsed; every other offset shows the
                // expanded menu. Drags are ignored while isDragLocked is set or when detached.
                if (offset == 0.0f) {
                    isMenuCollapsed = true
                    menuIcon!!.setImageResource(R.drawable.babypro_menu_unselect)
                    menuLayout!!.background = mActivity.resources
                        .getDrawableForDensity(R.drawable.shape_ractangle_bottom_witer_rad15, 0, null)
                } else {
                    isMenuCollapsed = false
                    menuIcon!!.setImageResource(R.drawable.babypro_menu_select)
                    menuLayout!!.setBackgroundColor(mActivity.resources.getColor(R.color.white, null))
                }
            }
        })
    }

    /**
     * A marquee only scrolls while the view is single-line and selected.
     */
    fun marqueeText(view: TextView?) {
        view?.ellipsize = TextUtils.TruncateAt.MARQUEE
        view?.setSingleLine(true)
        view?.isSelected = true
        view?.isFocusable = true
        view?.isFocusableInTouchMode = true
    }

    /**
     * Portrait and landscape controls share one listener, so both send the same codes.
     */
    fun initControlListener() {
        controlView?.setOnControlListener(controlListener)
        controlMenuView?.setOnControlListener(controlListener)
    }
}
