package com.bridarex.baby2plus.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.SPUtils
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.activity.Baby2PlusFirmwareUpdateActivity
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.util.ControlLayoutHelper
import com.bridarex.device.util.DeviceStatusHelper
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Collections

class Baby2PlusDeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {

    // ─────────────────────────── Views ───────────────────────────
    private var tvLabelN: TextView? = null
    private var liveControls: TextView? = null
    private var previewLayout: TextView? = null
    private var deviceNameText: TextView? = null
    private var connectHintView: TextView? = null
    private var deviceTitleView: TextView? = null
    private var humidityText: TextView? = null
    private var landscapeTemperatureText: TextView? = null
    private var landscapeHumidityText: TextView? = null
    private var fmTipsText: TextView? = null

    private var clBabyState: ConstraintLayout? = null
    private var awakeLayout: ConstraintLayout? = null
    private var animationView: ConstraintLayout? = null
    private var clFullscreenBottom: ConstraintLayout? = null

    private var micLayout: RelativeLayout? = null
    private var landscapeBar: RelativeLayout? = null
    private var recordLayout: RelativeLayout? = null
    private var recordOverlay: RelativeLayout? = null
    private var flFmButton: RelativeLayout? = null

    private var scrollView: ScrollView? = null
    private var bottomLayout: RelativeLayout? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null

    private var controlLayout: LinearLayout? = null
    private var controlView: ControlView? = null

    private var animationImage: ImageView? = null
    private var backButton: ImageView? = null
    private var btPicture: ImageView? = null
    private var btVideoRecord: ImageView? = null
    private var floatWindowIcon: ImageView? = null
    private var closeIcon: ImageView? = null

    // ─────────────────────────── Monitor & SDK ───────────────────────────
    private var monitor: TencentMonitor? = null
    private var camera: IOTCamera? = null
    private var deviceKey: String? = null
    private var handler: Handler? = null

    // ─────────────────────────── State flags ───────────────────────────
    private var errorCode = 4
    private var accountRole = 0
    private var permissionLevel = 0
    private var isLandscape = false
    private var isMuted = false
    private var autoPlay = true
    private var isRecording = false
    private var statusValue = 0

    private var firmwareState: String? = null
    private var latestVersion: String? = null

    private val wonderfulMomentList: MutableList<String> = Collections.synchronizedList(ArrayList())
    private var frameAnimation: AnimationDrawable? = null

    private var babyAge4: String = ""
    private var coroutineJob: Job? = null
    private val controlLayoutHelper = ControlLayoutHelper()

    private val deviceStatusCallback: TencentIOT.OnDeviceStatusCallback
    private val commandCallback: TencentIOT.OnCommandCallback

    private fun openHappyMusic() {
        // Role 1 is refused with a toast, while a sleeping baby returns silently.
        if (accountRole == 1) {
            ToastUtil.showDefault(mActivity, resources.getString(R.string.share_accout_no_permission))
            return
        }
        if (isBabySleeping()) {
            return
        }
        if (hasBabyState()) {
            openActivity(HappyMusicPlayActivity::class.java)
        } else {
            ToastUtil.showTop(mActivity, getString(R.string.camera_connet))
        }
    }

    private fun startWonderfulAnimation() {
        // The placeholder is hidden before any frame is built, so an empty list leaves it hidden
        // with no drawable set.
        animationView!!.visibility = View.GONE
        frameAnimation = AnimationDrawable()
        try {
            for (imagePath in wonderfulMomentList) {
                // A file that cannot be decoded yields null, and assigning it to the non-null
                // Bitmap throws. The catch below stops the loop there, so only the earlier frames
                // play.
                val bitmap: Bitmap = BitmapFactory.decodeFile(imagePath)
                val frame = BitmapDrawable(resources, bitmap)
                // Each decoded path becomes one 8000 ms frame with 1500 ms cross-fades, so three
                // images give a 24 s cycle that repeats because isOneShot is false.
                frameAnimation!!.addFrame(frame, 8000)
                frameAnimation!!.isOneShot = false
                frameAnimation!!.setEnterFadeDuration(1500)
                frameAnimation!!.setExitFadeDuration(1500)
                animationImage!!.setImageDrawable(frameAnimation)
                frameAnimation!!.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun changeRoute() {
        showLoading()
        val cam = camera
        if (cam != null) {
            DeviceStatusHelper.changeRoute(
                cam.deviceName,
                cam.productId,
                errorCode.toString(),
                {
                    // The success callback is moved onto the main thread before retrying. The
                    // failure branch below calls retryConnect and dismissLoading directly.
                    lifecycleScope.launch(Dispatchers.Main) {
                        retryConnect()
                    }
                },
                {
                    // Set before retryConnect so that the retry after a failed route change sees
                    // 999 rather than the earlier code.
                    errorCode = 999
                    retryConnect()
                    dismissLoading()
                }
            )
        }
    }

    private fun showBabyOffline() {
        startProgressAnimation(100.0f)
        clBabyState!!.visibility = View.GONE
        awakeLayout!!.visibility = View.VISIBLE
        updateVoiceIcon(autoPlay)
        stopStreamingAll()
        Baby2PlusApp.pauseMonitoring()
        // Monitoring is resumed 500 ms later, but only when handler is set.
        handler?.postDelayed({ Baby2PlusApp.resumeMonitoring() }, 500)
    }

    private fun takeSnapshot2() {
        if (mActivity == null) return
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.tips_no_sdcard))
            return
        }
        btPicture!!.setImageResource(R.drawable.simcam_window_picture_press)
        val path = FilePathUtil.createPhotoFilePath(mActivity, camera?.deviceId)
        TencentIOT.Companion
            .getInstance()
            .snapShot(
                monitor!!, path!!
            ) { _, _ ->
                val messageExternal = Message()
                // The handler is told the snapshot finished, and the image is then added to the
                // media database from the same callback.
                messageExternal.what = 2
                handler?.sendMessage(messageExternal)
                MediaFileDBUtils.notifyImageChanged(path)
            }
        // Restores the unpressed image 200 ms after the tap, independent of when the snapshot
        // finishes.
        btPicture?.postDelayed({ btPicture!!.setImageResource(R.drawable.simcam_window_picture_nonpress) }, 200)
    }

    private fun hideFmTips() {
        // The helper is reset only when the FM button was visible, so repeated calls do nothing.
        if (flFmButton != null && flFmButton!!.visibility == View.VISIBLE) {
            flFmButton!!.visibility = View.GONE
            fmTipsText?.text = getText(R.string.baby_FM_tips)
            controlLayoutHelper.reset()
        }
    }

    private fun setFullscreen(landscape: Boolean) {
        isLandscape = landscape
        previewLayout!!.visibility = if (landscape) View.GONE else View.VISIBLE
        humidityText!!.visibility = if (landscape) View.GONE else View.VISIBLE

        landscapeTemperatureText!!.visibility = if (landscape) View.VISIBLE else View.GONE
        landscapeHumidityText!!.visibility = if (landscape) View.VISIBLE else View.GONE
        updateVoiceIcon(autoPlay)
        updateSpeakIcon(isMuted)

        if (landscape) {
            recordOverlay!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            floatWindowIcon!!.setImageResource(if (isRecording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable)
            liveControls!!.visibility = View.GONE
            tvLabelN!!.visibility = View.INVISIBLE
            micLayout!!.visibility = View.GONE

            bottomLayout!!.visibility = View.GONE
            landscapeBar!!.visibility = View.VISIBLE
            clFullscreenBottom!!.visibility = View.VISIBLE

            controlLayout!!.visibility = View.GONE
            scrollView!!.visibility = View.GONE
            drawerLayout!!.visibility = View.GONE
            // The landscape controls appear only for permission level 0 or a camera whose
            // permissionControl is "0". Otherwise controlView keeps its current visibility.
            if (permissionLevel == 0 || "0" == camera?.permissionControl) {
                controlView!!.visibility = View.VISIBLE
            }
        } else {
            liveControls!!.visibility = View.VISIBLE
            tvLabelN!!.visibility = View.VISIBLE
            micLayout!!.visibility = View.VISIBLE
            bottomLayout!!.visibility = View.VISIBLE

            landscapeBar!!.visibility = View.GONE
            clFullscreenBottom!!.visibility = View.GONE
            controlLayout!!.visibility = View.VISIBLE
            scrollView!!.visibility = View.VISIBLE

            controlView!!.visibility = View.GONE
            drawerLayout!!.visibility = View.VISIBLE
            recordLayout!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            // A density of 0 loads the drawable at the resources' default density.
            btVideoRecord!!.setImageDrawable(resources.getDrawableForDensity(if (isRecording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress, 0, null))
        }
    }

    private fun saveLastDevice() {
        val sharedPreferences = SPUtils.getInstance("BABY2")
        val deviceId = camera?.deviceId
        // The key embeds the device id, so a missing camera writes the key "BABY2_2K_null".
        sharedPreferences.put("BABY2_2K_$deviceId", true)
    }

    private fun speakEvent() {
        // The job stays active through the 1 s delay below, so taps within a second of the last
        // one are ignored.
        if (coroutineJob != null && coroutineJob!!.isActive) return
        coroutineJob = lifecycleScope.launch(Dispatchers.Main) {
            setVoiceMuted(this@Baby2PlusDeviceFragment, !isPlaying(this@Baby2PlusDeviceFragment))

            if (isPlaying(this@Baby2PlusDeviceFragment)) {
                activity?.let {
                    TencentIOT.Companion.getInstance().startSpeech(it, deviceKey ?: "", 0)
                }
                forwardCommand(this@Baby2PlusDeviceFragment, "intercom")
            } else {
                TencentIOT.getInstance().stopSpeech(deviceKey ?: "")
            }
            onScreenStateChanged(this@Baby2PlusDeviceFragment, isPlaying(this@Baby2PlusDeviceFragment))
            // Keeps the job active for one second before it ends itself, which is what the guard
            // above relies on.
            delay(1000)
            this.cancel()
        }
    }

    override fun onPause() {
        super.onPause()
        // Marks the baby state with -1003 while paused. Both callbacks are removed here and added
        // back in onResume, so they are registered only while resumed.
        camera?.setBabyState(-1003)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby2PlusApp.unregisterDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onResume() {
        super.onResume()
        TencentIOT.getInstance().registerCallback(commandCallback)
        Baby2PlusApp.registerDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A result without extras is ignored for every request code. -1 equals Activity.RESULT_OK.
        val extras = intent?.extras ?: return
        if (-1 == resultCode && requestCode == 1) {
            val value = extras.getString("deviceName")
            if (!TextUtils.isEmpty(value)) {
                deviceNameText!!.text = value
                deviceNameText!!.isSingleLine = true
                deviceNameText!!.isSelected = true
                deviceTitleView!!.text = value
                camera?.name = value.orEmpty()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        HappyMusicApp.stopMusic()
        // With no device key, an empty key is passed to stopService.
        TencentIOT.Companion.getInstance().stopService(deviceKey ?: "")
    }

    override fun destroy() {
        Baby2PlusApp.pauseMonitoring()
    }

    override fun onResult(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        // 0 opens the firmware update screen for this device. 1 re-checks the firmware only when
        // the state is "1" and the user has permission level 0.
        when (which) {
            0 -> {
                val bundle = Bundle().apply {
                    putString("deviceId", camera?.deviceId)
                    putString("BEAT", "")
                }
                ActivityNavigator.startActivity(mActivity, Baby2PlusFirmwareUpdateActivity::class.java, bundle)
            }
            1 -> {
                if (!TextUtils.isEmpty(firmwareState) && !TextUtils.isEmpty(latestVersion)) {
                    if ("1" == firmwareState && permissionLevel == 0) {
                        checkFirmwareUpdate(latestVersion ?: "")
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The age is stored under "babyAge" in the fragment arguments.
         */
        fun newInstance(babyAge: String): Baby2PlusDeviceFragment {
            val fragment = Baby2PlusDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }
}
