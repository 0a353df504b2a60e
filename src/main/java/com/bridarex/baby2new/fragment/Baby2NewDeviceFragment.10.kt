package com.bridarex.baby2new.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ActivityUtils
import com.bridarex.baby2new.R
import com.bridarex.baby2new.activity.Baby2NewFirmwareUpdateActivity
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.device.dialog.ResolutionPopupHelper
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.util.BabyIconUtil
import com.bridarex.device.util.BabyType
import com.bridarex.device.util.DeviceStatusUtil
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import dialog.FirmwareDialog
import app.dialog.NoticeDialog
import app.reminder.VibrateFlag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.libpag.PAGImageView
import org.greenrobot.eventbus.EventBus
import java.util.Collections

/**
 * Device screen for one camera; it handles its own clicks, notice and firmware dialog buttons, and
 * preview surface rendering.
 */
class Baby2NewDeviceFragment : BaseDialogFragment(), View.OnClickListener,
    NoticeDialog.ControlListener, FirmwareDialog.DeviceListener,
    TencentMonitor.OnSurfaceRenderListener {
    companion object {
        /**
         * The age goes into the arguments under "babyAge" so it is restored with the fragment.
         */
        fun newInstance(babyAge: String?): Baby2NewDeviceFragment {
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            val fragment = Baby2NewDeviceFragment()
            fragment.setArguments(bundle)
            return fragment
        }

        /**
         * Role 1 gets a permission toast. A sleeping baby returns without a message. Otherwise the
         * music player opens only once a baby state exists.
         */
        private fun openHappyMusic(fragment: Baby2NewDeviceFragment) {
            // 观察者权限无法操作
            if (fragment.shareRole == 1) {
                ToastUtil.showBottom2(
                    fragment.context,
                    fragment.getResources().getString(R.string.share_accout_no_permission)
                )
                return
            }
            if (fragment.isBabySleeping()) return
            if (fragment.hasBabyState()) {
                fragment.launchActivity(HappyMusicPlayActivity::class.java)
            } else {
                ToastUtil.showTop(
                    fragment.context,
                    fragment.getString(R.string.camera_connet)
                )
            }
        }
    }
    private var permissionStatus = 0
    private var babyAge4: String? = ""
    private var babyAge5: String? = ""
    private var mPreview: TencentMonitor? = null
    private var videoContainer: ConstraintLayout? = null
    private var controlLayout3: ConstraintLayout? = null
    private var mHandler: Handler? = null
    private var babyAge: String? = null
    private var bgImage: ImageView? = null
    private var controlIcon: AppCompatImageView? = null
    private var controlIcon2: AppCompatImageView? = null
    private var controlIcon3: AppCompatImageView? = null
    private var babyGuardLoadView: AppCompatImageView? = null
    private var babyGuardImage: PAGImageView? = null
    private var currentMusic: TextView? = null
    private var babyGuardText: TextView? = null
    private var babyGuardTextTop: TextView? = null
    private var babyGuardTitle: TextView? = null
    private var babyGuardState: TextView? = null
    private var fmParlorCheck: AppCompatImageView? = null
    private var bottomBar: RelativeLayout? = null
    private var autoPlay = true
    private var fmButtonLayout: RelativeLayout? = null
    private var bottomLayout: RelativeLayout? = null
    private var fmParlorLayout: LinearLayout? = null
    private var fullscreenImage: ImageView? = null
    private var clPreview: ConstraintLayout? = null
    /**
     * Image file paths that showWonderfulMoments turns into animation frames, in list order.
     */
    private val wonderfulMomentList = Collections.synchronizedList(ArrayList<String>())

    private val timer = TencentTimer()

    private var actionButton2: ButtonM? = null

    private val audioQueue: AudioPlayer = AudioPlayer()

    private var cameraIndex = 0
    private var videoScaleNames: Array<String?>? = null

    private var deviceId2: String? = null
    private var nameText: TextView? = null
    private var fullNameView: TextView? = null
    private var shareRole = 0
    private var dialogFragment: NoticeDialog? = null
    private var dialogShowing = false
    private var firmwareDialog: FirmwareDialog? = null
    private var camera: IOTCamera? = null
    private var firmwareVersion: String? = null
    private var firmwareFlag: String? = null
    private var animation: AnimationDrawable? = null
    private var babyType: BabyType? = null
    /**
     * Sent as the route string on reconnect; a failed route switch replaces it with 999 before
     * retrying.
     */
    private var connectRetryCount = 4

    private val countDownTimer: CountDownTimer
    private val deviceStatusCallback: TencentIOT.OnDeviceStatusCallback
    private val commandCallback: TencentIOT.OnCommandCallback


    /**
     * At most one notice dialog: while dialogFragment is set, later calls do nothing. The dialog
     * cannot be cancelled, so the user must press a button.
     */
    private fun showNoticeDialog(
        titleStr: String?, content: String?,
        leftBtn: String, rightBtn: String,
        singleBtn: String?, itemName: String?,
    ) {
        val activity = context
        if (activity == null) {
            return
        }
        if (ActivityUtils.isActivityAlive(activity) && dialogFragment == null) {
            dialogFragment = NoticeDialog.newInstance(
                titleStr,
                content,
                leftBtn,
                rightBtn,
                singleBtn,
                itemName, this
            )

            dialogFragment?.setCancelable(false)
            dialogFragment?.show(parentFragmentManager, "noticeDialog")
            dialogShowing = false
        }
    }

    // 释放资源
    fun releaseResources2() {
        releaseResources()
        HappyMusicApp.release()
        TencentIOT.instance.stopService(deviceId2 ?: "")
        val activity = context
        if (activity != null) {
            ResolutionDialog.getInstance(activity).dismiss()
            ResolutionPopupHelper.getOrCreate(context).dismiss()
        }
        // 对话框
        dialogFragment?.dismissAllowingStateLoss()
        firmwareDialog?.dismissAllowingStateLoss()
        cancelDialog()
        if (mHandler != null) {
            mHandler!!.removeMessages(91)
        }
        Baby2NewApp.currentData = null
        EventBus.getDefault().post(VibrateFlag(true))
        countDownTimer.cancel()
        EventBus.getDefault().unregister(this)
    }

    /**
     * 按 connectRetryCount 指定的线路重新连接设备，失败时改用线路 999 并重试
     */
    private fun reconnectDevice() {
        showDefaultDialog()
        val c = camera ?: return
        DeviceStatusUtil.changeOtaRoute(c.deviceName, c.productId, connectRetryCount.toString(), {
            lifecycleScope.launch(Dispatchers.Main) {
                refreshDeviceState()
            }
        }, {
            // Later reconnects use this route too, because the value is kept.
            connectRetryCount = 999
            retryConnect()
            cancelDialog()
        })
    }

    /**
     * Forces the progress to 100 and shows the video area in place of the controls. App state is
     * released 500 ms later, and only when a handler exists.
     */
    private fun showDeviceNotFound() {
        startProgress(100f)
        controlLayout3!!.visibility = View.GONE
        videoContainer!!.visibility = View.VISIBLE
        updateVoiceIcon(autoPlay)
        stopStreaming()
        Baby2NewApp.release()
        if (mHandler != null) {
            mHandler!!.postDelayed({
                Baby2NewApp.releaseAppState()
            }, 500)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) releaseResources()
        else {
            val state = camera?.babyState
            // -1003 is the state onAppForeground writes, so a fragment shown again after returning
            // to the foreground takes this branch.
            if (state == -1003) {
                showDeviceNotFound()
            } else {
                if (state == 0) {
                    showNoDeviceState()
                    return
                }
                refreshDeviceState()
            }
        }
        super.onHiddenChanged(hidden)
    }

    private fun startCountdown(count: Int) {
        // The timer starts only for counts below 30; 30 and above leave it idle.
        if (count<30){
            countDownTimer.start()
        }
    }

    /**
     * Each image stays 8000 ms with 1500 ms fades in and out, looping forever. For example, 3
     * images give a 24 s cycle. If a file fails to load, the loop stops, and frames added before
     * it stay in the animation.
     */
    private fun showWonderfulMoments() {
        clPreview!!.visibility = View.GONE
        animation = AnimationDrawable()
        try {
            // 设置每帧显示的时间间隔（毫秒）
            val frameDuration = 8000
            // 逐张加载图片并刷新动画
            for (imageF in wonderfulMomentList) {
                val bitmap: Bitmap = BitmapFactory.decodeFile(imageF)
                val drawable = BitmapDrawable(resources, bitmap)
                animation!!.addFrame(drawable, frameDuration)
                animation!!.isOneShot = false

                animation!!.setEnterFadeDuration(1500)
                animation!!.setExitFadeDuration(1500)
                controlIcon2!!.setImageDrawable(animation)
                // 启动动画
                animation!!.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * true picks the sleeping strings, false the loading strings. The loading indicator shown here
     * is hidden again by updateBabyStatus.
     */
    fun showLoadingState(isReconnecting: Boolean) {
        fmParlorCheck?.visibility = View.VISIBLE
        babyGuardImage?.visibility = View.GONE
        babyGuardTextTop?.apply {
            text = ""
            visibility = View.INVISIBLE
        }
        babyGuardText?.text = getString(if (isReconnecting) R.string.baby_sleeping else R.string.baby_loading)
        babyGuardTitle?.text = getString(if (isReconnecting) R.string.baby_sleeping2 else R.string.baby_loading_title)
        babyGuardState?.text = getString(if (isReconnecting) R.string.baby_sleeping else R.string.baby_loading)
    }

    private fun hideTips() {
        // Runs only while the FM layout is visible; hiding it also restores the tip text and stops
        // queued audio.
        if (fmButtonLayout != null && fmButtonLayout!!.visibility == View.VISIBLE) {
            fmButtonLayout!!.visibility = View.GONE
            if (currentMusic != null) currentMusic!!.text = getString(R.string.baby_FM_tips)
            audioQueue.stop()
        }
    }

    private fun takeSnapshot2() {
        if (context == null) return
        // 检查外部存储卡
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showBottom2(context, context.resources.getString(R.string.tips_no_sdcard))
            return
        }
        bgImage!!.setImageResource(R.drawable.simcam_window_picture_press)

        val imagePath = FilePathUtil.createPhotoFilePath(context, camera?.deviceId)

        // 截图
        val fragment = this
        TencentIOT.instance.snapShot(mPreview!!, imagePath!!) { path, uri ->
            onMediaScanned(fragment, imagePath, path, uri)
        }

        // The pressed camera icon is restored 200 ms later, whether or not the snapshot finished.
        if (bgImage != null) bgImage!!.postDelayed({ resetPictureIcon(fragment) }, 200)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (intent == null) return
        val extras = intent.extras ?: return
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 1) {
                val deviceName = extras.getString("deviceName")
                // An empty or missing name leaves the current name untouched. Single line plus
                // selected lets the TextView scroll a long name.
                if (!TextUtils.isEmpty(deviceName)) {
                    nameText!!.text = deviceName
                    nameText!!.setSingleLine(true)
                    nameText!!.setSelected(true)
                    fullNameView!!.text = deviceName
                    if (camera != null) {
                        camera!!.setName(deviceName ?: "")
                    }
                }
            }
        }
    }


    override fun onAppForeground() {
        super.onAppForeground()
        // Marks the camera as not found and drops both callbacks while in the foreground;
        // onAppBackground registers them again.
        camera?.setBabyState(-1003)
        TencentIOT.instance.unregisterCallback(commandCallback)
        Baby2NewApp.unregisterDeviceStatus(deviceStatusCallback)
    }

    override fun onAppBackground() {
        super.onAppBackground()
        TencentIOT.instance.registerCallback(commandCallback)
        Baby2NewApp.registerDeviceStatus(deviceStatusCallback)
    }

    override fun destroy() {
        Baby2NewApp.release()
    }

    /**
     * action "0", "1" or "2" sets the base state. In AI mode "0" with an empty state, faceFlag
     * refines it. A known state value overrides both. Example: action "1", state "", faceFlag "1"
     * gives GUARDING_FACE_1 with a #F2B511 top line. Action "1", state "cry" gives CRYING with the
     * top line hidden.
     */
    fun updateBabyStatus(action: String, state: String, faceFlag: String) {
        var newType = BabyType.MISSING
        var newBabyAge: String

        // 隐藏加载动画
        fmParlorCheck?.visibility = View.GONE
        babyGuardImage?.visibility = View.VISIBLE
        when(action) {
            "0" -> {
                newBabyAge = getString(R.string.baby_missing)
                babyGuardTitle?.text = getString(R.string.baby_missing_title)
                babyGuardState?.text = getString(R.string.baby_missing_tips)
            }
            "1" -> {
                newType = BabyType.GUARDING
                newBabyAge = getString(R.string.baby_guarding)
                babyGuardTitle?.text = getString(R.string.baby_guarding_title)
                babyGuardState?.text = getString(R.string.baby_guarding_tips)
            }
            "2" -> {
                newType = BabyType.SLEEPING
                newBabyAge = getString(R.string.baby_sleep)
                babyGuardTitle?.text = getString(R.string.baby_sleeping_title)
                babyGuardState?.text = getString(R.string.baby_sleeping_tips)
            }
            else -> newBabyAge = getString(R.string.baby_missing)
        }

        // AI模式判断
        val data = Baby2NewApp.currentData
        // With no current data this becomes the string "null", so the AI branch is skipped.
        val aiMode = data?.curAIMode.toString()
        var color: Int = Color.parseColor("#22D8D8") // 默认颜色
        var action1 = ""
        if("0" == aiMode && action.isNotEmpty() && state.isEmpty()){
            if ("1" == action) {
                if("0" == faceFlag){
                    newType = BabyType.GUARDING_FACE_0
                    newBabyAge = getString(R.string.baby_guarding_mouth_cover)
                    action1 = getString(R.string.baby_face_occlusion_unstart)
                    color = Color.parseColor("#22D8D8")
                } else if ("1" == faceFlag) {
                    newType = BabyType.GUARDING_FACE_1
                    newBabyAge = getString(R.string.baby_guarding)
                    action1 = getString(R.string.baby_face_occlusion_running)
                    color = Color.parseColor("#F2B511") // 设置特定颜色
                }
            } else if("2" == action){
                newBabyAge = getString(R.string.baby_sleep)
                if("0" == faceFlag){
                    newType = BabyType.SLEEPING_FACE_0
                    action1 = getString(R.string.baby_guarding_mouth_cover)
                    color = Color.parseColor("#22D8D8")
                } else if ("1" == faceFlag) {
                    newType = BabyType.SLEEPING_FACE_1
                    action1 = getString(R.string.baby_face_occlusion_running)
                    color = Color.parseColor("#F2B511") // 设置特定颜色
                }
            }
        }

        when(state) {
            "active" -> {
                newType = BabyType.ACTIVE
                newBabyAge = getString(R.string.baby_active)
            }
            "appear" -> {
                newType = BabyType.APPEARING
                newBabyAge = getString(R.string.baby_appearing)
            }
            "cry" -> {
                newType = BabyType.CRYING
                newBabyAge = getString(R.string.baby_crying)
            }
            "face" -> {
                newType = BabyType.FACE_COVER
                newBabyAge = getString(R.string.baby_face_cover)
            }
            "nose" -> {
                newType = BabyType.MOUTH_COVER
                newBabyAge = getString(R.string.baby_mouth_cover)
            }
            "awake" -> {
                newType = BabyType.AWAKE
                newBabyAge = getString(R.string.baby_awake)
            }
            "fence" -> {
                newType = BabyType.WARING
                newBabyAge = getString(R.string.baby_warning)
            }
        }

        // The icon is set only when the type changes, so repeated identical reports do not reload
        // it.
        if (newType != babyType) {
            babyType = newType
            val activity = getActivity()
            if (activity != null) {
                if (null != babyGuardImage) {
                    BabyIconUtil.setBabyIcon(babyGuardImage!!, activity, newType)
                }
            }
        }

        // 更新baby状态文本
        if (newBabyAge != babyAge) {
            babyGuardText?.text = newBabyAge
        }

        // An empty action1 hides the top line but keeps its space.
        babyGuardTextTop?.apply {
            setTextColor(color)
            text = action1
            visibility = if (action1.length > 0) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onDialogButtonClick(dialogFragment: DialogFragment, button: Int) {
        dialogFragment.dismiss()
        when(button){
            // Button 0 opens the firmware update screen for this camera.
            0->{
                val bundle = Bundle()
                bundle.putString("deviceId", camera?.deviceId)
                bundle.putString("BEAT", "")
                ActivityNavigator.start(context, Baby2NewFirmwareUpdateActivity::class.java, bundle)
            }
            1->{
                // Button 1 checks for an update only when the flag is "1", a version is known and
                // permissionStatus is 0.
                if (!TextUtils.isEmpty(firmwareFlag) &&
                    !TextUtils.isEmpty(firmwareVersion) &&
                    "1" == firmwareFlag && permissionStatus == 0
                ) {
                    checkFirmwareUpdate(firmwareVersion)
                }
            }
        }
    }

    /**
     * Stops the watch-time count and unsubscribes, so no device callbacks arrive while stopped.
     */
    override fun onStop() {
        super.onStop()
        WatchTimeUtils.stopWatchTime()
        releaseResources()
        // 取消消息订阅
        TencentIOT.instance.unregisterCallback(commandCallback)
        Baby2NewApp.unregisterDeviceStatus(deviceStatusCallback)
    }

}
