package com.bridarex.baby4.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby4.R
import com.bridarex.baby4.activity.Baby4SettingActivity
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.util.BabyPagUtil
import com.bridarex.device.util.BabyType
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import kotlinx.coroutines.l0_2
import kotlinx.coroutines.launch
import org.libpag.PAGImageView
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import config.AppConfig

class Baby4DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {


    companion object {
        fun newInstance(babyAge: String?): Baby4DeviceFragment =
            Baby4DeviceFragment().apply {
                // The "babyAge" key must match the one read in bindDeviceInfo.
                arguments = Bundle().apply { putString("babyAge", babyAge) }
            }
    }

    private var backgroundImage: ImageView? = null
    private var loadingLayout: LinearLayout? = null
    private var contentLayout: ConstraintLayout? = null
    private var loadingAnimation: AnimationDrawable? = null
    private var progressView: CricleProgressBarTextView? = null
    private var deviceConnectStateText: TextView? = null
    private var checkReasonText: TextView? = null
    private var deviceNameLabel: TextView? = null
    private var aiFunctionText: MarqueeTextView? = null
    private var fullscreenButton2: AppCompatImageView? = null
    private var settingsButton: AppCompatImageView? = null
    private var ownerOnlyText: TextView? = null
    private var cameraNameView: TextView? = null
    private var reviewTipsText: TextView? = null
    private var dividerView: View? = null
    private var sleepCard: CardView? = null
    private var alarmCard: CardView? = null
    private var alertTitleText: TextView? = null
    private var alertTipsText: TextView? = null
    private var babyGuardImage: PAGImageView? = null
    private var babyGuardLoadIcon: AppCompatImageView? = null
    private var babyGuardText: TextView? = null
    private var babyGuardTopText: TextView? = null
    private var aiModeIcon: AppCompatImageView? = null
    private var aiModeText: TextView? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var controlView: ControlView? = null
    private var controlBar: LinearLayout? = null
    private var cardElderlyFm: CardView? = null
    private var cardFmParlor: CardView? = null
    private var camera: IOTCamera? = null
    private var highQuality = true
    private var babyAge: String? = null
    private var cameraSettings: String? = null
    private var babyType: BabyType? = null
    private var deviceModel: String? = null
    private var deviceKey: String? = null
    /**
     * 0 grants settings access; any other level hides the owner-only views.
     */
    private var permissionLevel = 0
    private var babyVoicePermission = 0
    private var retryCount = 0
    private var isRetrying = false
    private var isSleeping = false
    private var mainResultLauncher: ActivityResultLauncher<Intent>? = null
    private val connectTimer = TencentTimer()
    private val retryTimer = TencentTimer()
    /**
     * -1 means the auto timer is disarmed; 0 arms it.
     */
    private var autoTimerCount = -1

    /**
     * Resolves the guard display from three inputs. s sets the base state ("0", "1" or "2"), s1 is
     * an event that overrides it, and s2 is a face-occlusion flag. Later steps win over earlier
     * ones. An unknown s with an empty s1 leaves the MISSING defaults.
     */
    private fun updateBabyStatus(s: String, s1: String, s2: String) {
        var locBabyType = BabyType.MISSING
        var locMessage = getString(R.string.baby_missing)
        babyGuardLoadIcon?.visibility = View.GONE
        babyGuardImage?.visibility = View.VISIBLE
        when (s) {
            "0" -> {
                locBabyType = BabyType.MISSING
                locMessage = getString(R.string.baby_missing)

                alertTitleText?.text = getString(R.string.baby_missing_title)
                alertTipsText?.text = getString(R.string.baby_missing_tips)
            }

            "1" -> {
                locBabyType = BabyType.GUARDING
                locMessage = getString(R.string.baby_guarding)

                alertTitleText?.text = getString(R.string.baby_guarding_title)
                alertTipsText?.text = getString(R.string.baby_guarding_tips)
            }

            "2" -> {
                locBabyType = BabyType.SLEEPING
                locMessage = getString(R.string.baby_sleep)

                alertTitleText?.text = getString(R.string.baby_sleeping_title)
                alertTipsText?.text = getString(R.string.baby_sleeping_tips)

            }
        }
        when (s1) {
            "active" -> {
                locBabyType = BabyType.ACTIVE
                locMessage = getString(R.string.baby_active)
            }

            "appear" -> {
                locBabyType = BabyType.APPEARING
                locMessage = getString(R.string.baby_appearing)
            }

            "cry" -> {
                locBabyType = BabyType.CRYING
                locMessage = getString(R.string.baby_crying)
            }

            "face" -> {
                locMessage = getString(R.string.baby_face_cover)
                locBabyType = BabyType.FACE_COVER
            }

            "nose" -> {
                locMessage = getString(R.string.baby_mouth_cover)
                locBabyType = BabyType.MOUTH_COVER
            }

            "awake" -> {
                locBabyType = BabyType.AWAKE
                locMessage = getString(R.string.baby_awake)
            }

            "fence" -> {
                locBabyType = BabyType.WARING
                locMessage = getString(R.string.baby_warning)
            }
        }
        var aiModeTipsText: String = ""
        var aiLineColor = Color.parseColor("#22D8D8")
        val device = Baby4App.getBabyData()
        // With no baby data, toString() on a null value gives "null", so the sleep-mode face
        // branch below is skipped.
        val curAIMode = device?.curAIMode.toString()

        // Face occlusion hints only apply in sleep AI mode without a current event
        if (curAIMode == "0" && s.isNotEmpty() && s1.isEmpty()) {
            // An s2 other than "0" or "1" keeps the values from the first when. For s "2" only the
            // message is still reset to the sleep text.
            if (s.equals("1")) {
                if (s2.equals("0")) {
                    locBabyType = BabyType.GUARDING_FACE_0
                    locMessage = getString(R.string.baby_guarding_mouth_cover)
                    aiModeTipsText = getString(R.string.baby_face_occlusion_unstart)
                    aiLineColor = Color.parseColor("#22D8D8")
                } else if (s2.equals("1")) {
                    locBabyType = BabyType.GUARDING_FACE_1
                    locMessage = getString(R.string.baby_guarding)
                    aiModeTipsText = getString(R.string.baby_face_occlusion_running)
                    aiLineColor = Color.parseColor("#F2B511")
                }
            } else if (s.equals("2")) {
                locMessage = getString(R.string.baby_sleep)
                if (s2.equals("0")) {
                    locBabyType = BabyType.SLEEPING_FACE_0
                    aiModeTipsText = getString(R.string.baby_guarding_mouth_cover)
                    aiLineColor = Color.parseColor("#22D8D8")
                } else if (s2.equals("1")) {
                    locBabyType = BabyType.SLEEPING_FACE_1
                    aiModeTipsText = getString(R.string.baby_face_occlusion_running)
                    aiLineColor = Color.parseColor("#F2B511")
                }
            }
        }

        // The PAG animation is reloaded only when the type changes, so repeated identical statuses
        // leave the running animation alone.
        if (locBabyType != this.babyType) {
            this.babyType = locBabyType
            activity?.let { activity ->
                babyGuardImage?.let { image ->
                    BabyPagUtil.showBabyType(image, activity, locBabyType)
                }
            }
        }

        if (locMessage != this.deviceModel) {
            babyGuardText?.text = locMessage
        }

        // INVISIBLE rather than GONE keeps the line's space in the layout when there is no tip.
        babyGuardTopText?.apply {
            setTextColor(aiLineColor)
            text = aiModeTipsText
            visibility = if (aiModeTipsText.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Ticks every 1000 ms starting at once. Counting happens only while armed (autoTimerCount not
     * -1) and not sleeping. Arming by setting it to 0 gives a refresh about five seconds later.
     * The test is exact equality, so ticks that land before the coroutine resets the count to -1
     * go past 5 and cannot fire a second refresh.
     */
    private fun startAutoTimer() {
        retryTimer.start(0L, 1000L) {
            if (!isSleeping && autoTimerCount != -1) {
                autoTimerCount++
                // After five ticks, refresh the AI mode state on the main thread
                if (autoTimerCount == 5) {
                    lifecycleScope.launch(l0_2.c()) {
                        autoTimerCount = -1
                        updateAiModeText()
                    }
                }
            }
        }
    }

    /**
     * Only permission level 0 reaches the settings screen. Other levels get the authorization
     * message, or nothing if mContext is null.
     */
    private fun openBabySetting() {
        if (permissionLevel != 0) {
            if (mContext == null) return
            showMessage(0, R.string.account_authorization)
            return
        }
        // Playback is disabled before the settings screen is launched. The thumbnail, sound and
        // drawer are adjusted after the launch call.
        setPlayEnabled(false)
        val bundle = Bundle().apply {
            putString("FLAG_AROUT", "BABYCAM")
            // A missing camera sends empty strings, never null.
            putString("deviceName", camera?.name ?: "")
            putString("deviceId", camera?.deviceId ?: "")
            putInt("permissionStatus", permissionLevel)
            putInt("babyVoicePermission", babyVoicePermission)
        }

        val intent = Intent().apply {
            setClass(mContext, Baby4SettingActivity::class.java)
            putExtras(bundle)
        }

        mainResultLauncher?.launch(intent)
        hideThumbnail()
        TencentIOT.getInstance().setSound(true)
        setDrawerState(false)
    }

    /**
     * Clearing the reference makes a second call a no-op.
     */
    private fun stopLoadingAnimation() {
        loadingAnimation?.stop()
        loadingAnimation = null
    }

    /**
     * Modes 0, 1 and 3 have labels. Any other value gets icon 0 and an empty feature list. A
     * missing baby data object leaves the views unchanged.
     */
    private fun updateAiModeText() {
        val data = Baby4App.getBabyData() ?: return
        val aiMode = data.curAIMode.toInt()
        val modeText = StringBuilder()
        modeText.append(getString(R.string.babypro2_setting_ai))
        modeText.append("\u00b7")
        val functionText = StringBuilder()
        val iconRes: Int
        when (aiMode) {
            // Sleep mode
            0 -> {
                iconRes = R.drawable.baby2_ic_sleep_mode
                modeText.append("\u7761\u7720")
                if ("1" == data.APPEASE) {
                    functionText.append("\u54ed\u58f0\u3001")
                }
                if ("1" == data.SLEEP_TRACKING) {
                    functionText.append("\u7761\u7720\u3001")
                }
                if ("1" == data.FENCE) {
                    functionText.append("\u56f4\u680f\u3001")
                }
                // With BLOCK_MODE "0" the face item needs only a BLOCK_TYPE that is non-empty and
                // not "0". In any other block mode it also requires SLEEP_TRACKING "1".
                if (data.BLOCK_MODE == "0") {
                    if (data.BLOCK_TYPE.length > 0 && "0" != data.BLOCK_TYPE) {
                        functionText.append("\u906e\u8138\u3001")
                    }
                } else if ("1" == data.SLEEP_TRACKING && data.BLOCK_TYPE.length > 0 && "0" != data.BLOCK_TYPE) {
                    functionText.append("\u906e\u8138\u3001")
                }
            }

            // Living room mode
            1 -> {
                iconRes = R.drawable.baby2_ic_parlor_mode
                modeText.append("\u5ba2\u5385")
                if ("1" == data.APPEASE) {
                    functionText.append("\u54ed\u58f0\u3001")
                }
                if ("1" == data.FENCE) {
                    functionText.append("\u56f4\u680f\u3001")
                }
                if ("1" == data.babyAppearNotify) {
                    functionText.append("\u6d3b\u52a8\u63d0\u9192\u3001")
                }
            }

            // Separate room mode
            3 -> {
                iconRes = R.drawable.baby2_ic_alone_mode
                modeText.append("\u5206\u623f")
                if ("1" == data.APPEASE) {
                    functionText.append("\u54ed\u58f0\u3001")
                }
                if ("1" == data.SLEEP_TRACKING) {
                    functionText.append("\u7761\u7720\u3001")
                }
            }

            else -> iconRes = 0
        }
        // Drop the trailing separator
        if (functionText.endsWith("\u3001")) {
            functionText.deleteCharAt(functionText.lastIndexOf("\u3001"))
        }
        aiModeIcon?.setImageResource(iconRes)
        aiModeText?.text = modeText
        val newFunctionText = functionText.toString()
        // The marquee restarts only when the feature text actually changes, so a refresh with the
        // same features does not reset the scroll.
        if (newFunctionText != aiFunctionText?.text?.toString()) {
            aiFunctionText?.text = functionText
            startMarquee(aiFunctionText)
        }
    }

    private fun checkOverlayPermission() {
        if (Settings.canDrawOverlays(activity)) {
            startFloatWindow()
        }
    }

    /**
     * Falls back to "productId/deviceName" when the app has no key, e.g. productId "P1" and
     * deviceName "cam" give "P1/cam". A null camera gives "null/null" through the string template.
     */
    private fun bindDeviceInfo() {
        var key = Baby4App.getDeviceKey()
        if (key.length == 0) {
            key = "${camera?.productId}/${camera?.deviceName}"
        }
        deviceKey = key
        // A missing camera counts as level 0, which here unlocks settings and drawer control.
        permissionLevel = camera?.permissionStatus ?: 0
        babyVoicePermission = camera?.babyVoicePermission ?: 0
        cameraNameView!!.text = camera?.name ?: getString(R.string.baby_monitor2)
        deviceNameLabel!!.text = camera?.name ?: getString(R.string.baby_monitor2)
        cameraSettings = camera?.settings
        cameraNameView!!.setSingleLine(true)
        cameraNameView!!.isSelected = true
        deviceNameLabel!!.setSingleLine(true)
        deviceNameLabel!!.isSelected = true
        val drawer = drawerLayout!!
        // The drawer is enabled for level 0, or when permissionControl is "0" for any level.
        drawer.setPermissionStatus(permissionLevel == 0 || "0" == camera?.permissionControl)
        if (permissionLevel != 0) {
            ownerOnlyText!!.visibility = View.GONE
            settingsButton!!.visibility = View.GONE
            dividerView!!.visibility = View.VISIBLE
            // The cast requires the divider's parent to be a RelativeLayout; any other parent
            // throws ClassCastException.
            val params = dividerView!!.layoutParams as RelativeLayout.LayoutParams
            params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
            dividerView!!.layoutParams = params
            reviewTipsText!!.visibility = if ("0" != camera?.permissionReview) View.GONE else View.VISIBLE
            if ("0" != camera?.permissionControl) {
                controlView!!.visibility = View.GONE
            }
            applySettings(cameraSettings)
        } else {
            // For level 0 these visibility changes apply 500 ms later, while the other branch
            // applies its changes immediately.
            ownerOnlyText?.postDelayed({ ownerOnlyText?.visibility = View.VISIBLE }, 500L)
            settingsButton?.postDelayed({ settingsButton?.visibility = View.VISIBLE }, 500L)
            dividerView?.postDelayed({ dividerView?.visibility = View.GONE }, 500L)
        }
        // Without arguments, babyAge keeps its current value.
        val bundle = arguments ?: return
        babyAge = bundle.getString("babyAge")
    }

    /**
     * The large-screen path only switches the layout mode and returns, leaving card visibility as
     * it was. Otherwise every card is first reset to the default and then babyMode overrides it.
     * Mode 3 keeps the alarm and sleep cards and only ever shows the elderly card.
     */
    private fun updateActivityUI() {
        if (AppConfig.isLargeScreen()) {
            applyLayoutMode(true)
            return
        } else {
            applyLayoutMode(false)
            controlBar!!.visibility = View.VISIBLE
            alarmCard!!.visibility = View.VISIBLE
            sleepCard!!.visibility = View.VISIBLE
            cardFmParlor!!.visibility = View.GONE
            updateVideoLayout(true)

            when (camera?.babyMode) {
                1 -> {
                    alarmCard!!.visibility = View.GONE
                    sleepCard!!.visibility = View.GONE
                    controlBar!!.visibility = View.GONE
                    cardFmParlor!!.visibility = View.VISIBLE
                    updateVideoLayout(false)
                }

                2 -> {
                    controlBar!!.visibility = View.GONE
                    alarmCard!!.visibility = View.GONE
                    sleepCard!!.visibility = View.GONE
                    updateVideoLayout(false)
                }

                3 -> {
                    controlBar!!.visibility = View.GONE
                    cardElderlyFm?.visibility = View.VISIBLE
                }

                else -> {}
            }
        }
    }

    /**
     * Re-entry is blocked while isRetrying is true. The flag is set here and must be cleared
     * before another call has any effect.
     */
    private fun startProgress(f1: Float) {
        if (this.isRetrying) return
        // Stops the running timer task before showing the loading layout.
        stopTimerTask()
        this.isRetrying = true

        fullscreenButton2!!.visibility = View.VISIBLE
        loadingLayout!!.visibility = View.VISIBLE
        contentLayout?.visibility = View.GONE
        deviceConnectStateText?.visibility = View.GONE
        checkReasonText?.visibility = View.GONE

        progressView!!.apply {
            maxNum = 100f
        }

        // Every 40 ms (25 times a second) the bar is set to the same value f1, against a maximum
        // of 100.
        connectTimer.start(0L, 40L) {
            progressView?.setProgress(f1)
        }
    }

}
