/*
 * Runs the live-view screen for one baby monitor camera. It connects the video stream through
 * TencentIOT, turns the device's replies into view updates, and sends text commands back when the
 * user taps controls. Replies arrive off the main thread, so they are either turned into Handler
 * messages (what codes 2, 4, 5, 6, 8, 9, 12, 91 and 661), which the companion's handleMessage
 * applies on the main looper, or run through lifecycleScope on Dispatchers.Main. Device state is
 * shared through Baby4App.data and the camera field. Most click paths check permissionLevel,
 * isSleeping and camera.babyState before calling sendCommand. getContentView must run first
 * because it creates the handler, finds every view and binds the listeners; onResume then
 * registers the callbacks and starts or restores the stream, and onPause and onHiddenChanged undo
 * that registration.
 */
package com.bridarex.baby4.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import com.blankj.utilcode.util.ClickUtils as DebounceClicks
import com.google.gson.Gson
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby4.R
import com.bridarex.baby4.activity.Baby4SettingSleepActivity
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baby4.data.LightData
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.activity.BabyAlbumActivity
import com.bridarex.device.util.BabyType
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.data.DeviceMsg
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import java.util.Collections
import org.json.JSONObject
import org.libpag.PAGImageView
import android.text.TextPaint
import android.text.style.ClickableSpan
import com.bridarex.baselib.util.ViewAnimUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ActivityUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.VitalRangeCheck
import com.bridarex.device.util.DeviceStatusHelper
import com.bridarex.device.widget.popupwindow.DevicePopupHelper
import app.reminder.KeyValueSlot
import audio.AudioState
import org.greenrobot.eventbus.EventBus
import com.bridarex.baby4.activity.Baby4VirtualFenceActivity
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.RequestParamBuilder
import app.config.ServerConfig
import listener.DialogActionListener
import java.io.IOException
import okhttp3.Call
import android.graphics.drawable.Drawable
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.util.DirectionCommandBuilder
import com.bridarex.baselib.util.SpUtils
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.happy_music.activity.HappyMusicDetailActivity
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import app.correction.CorrectionDialog
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.device.widget.popupwindow.BabyCheckConnectPopupView
import com.bridarex.device.util.DeviceStatusUtil
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.util.DeviceSDUtils
import com.tencent.mmkv.MMKV
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.WindowManager
import com.blankj.utilcode.util.SPUtils
import com.bridarex.baby2new.bean.UpdateContentBean
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.FilePathUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import android.graphics.Color
import android.provider.Settings
import com.bridarex.baby4.activity.Baby4SettingActivity
import com.bridarex.device.util.playBabyAnimation
import display.DisplayModeHelper
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.app.hubert.guide.model.RelativeGuide
import java.util.ArrayList
import com.bridarex.device.util.ViewAspectHelper
import androidx.activity.result.ActivityResult
import androidx.fragment.app.FragmentManager
import com.bridarex.baby4.activity.Baby4FirmwareUpdateActivity
import com.bridarex.baby2new.data.Baby2NewMarvellousBean
import com.bridarex.device.tencent.BabyTencentAISettingDialog
import com.bridarex.vip.manager.VipStatusHelper
import com.lxj.xpopup.XPopup
import com.bridarex.device.widget.popupwindow.BabyOfflineHelpPopupView
import android.content.res.Configuration
import com.bridarex.baby4.activity.Baby4PlayBackActivity
import com.bridarex.baby4.activity.Baby4SettingAloneActivity
import com.bridarex.baby4.activity.Baby4SettingParlorActivity
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.device.dialog.ResolutionPopupHelper
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.sleep_report.activity.SleepReportActivity
import app.reminder.VibrateFlag
import app.permission.PermissionHelper
import android.os.Looper
import android.view.Surface
import app.reminder.BabyRefreshEvent
import event.DeviceRenameEvent
import org.greenrobot.eventbus.ThreadMode
import tracker.DeviceTracker
import org.greenrobot.eventbus.Subscribe

/**
 * Fragment that owns one camera's live view in both portrait and landscape. It is its own click
 * listener for most buttons, receives results from the app-update and firmware-update dialogs, and
 * gets told through render when the monitor surface draws its first frame.
 */
class Baby4DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {
    /**
     * Helpers that take the fragment as an explicit argument. Lambdas, the Handler.Callback and
     * the drawer callback call into these, and most of them forward to a private member of the
     * fragment.
     */
    companion object {
        /**
         * Stores babyAge under the "babyAge" key. bindDeviceInfo reads it back into the babyAge
         * field, showPlayingStatus shows it, and showAiSettingDialog turns it into an age in
         * months.
         */
        fun newInstance(babyAge: String?): Baby4DeviceFragment {
            val fragment = Baby4DeviceFragment()
            val args = Bundle()
            args.putString("babyAge", babyAge)
            fragment.arguments = args
            return fragment
        }
        /**
         * Reached through togglePlayback, the second callback passed to deviceController.init.
         * When there is no device data it only re-queries the device states; shared accounts
         * (accountRole 1) get a toast; otherwise it pauses the current audio. The command depends
         * on CUR_ALBUM: "Music" gives "SET_LULLABY_PLAY,pause,<CUR_MUSIC>", and any other album
         * gives "SET_FM_PLAY,<album>,<playId>,pause", e.g. album "A" with play id "7" sends
         * "SET_FM_PLAY,A,7,pause".
         */
        private fun pausePlayback(fragment: Baby4DeviceFragment) {
            if (Baby4App.data == null) {
                fragment.loadBabyData()
                return
            }
            if (fragment.accountRole == 1) {
                ToastUtil.show(fragment.activity, fragment.resources.getString(R.string.share_accout_no_permission))
                return
            }
            // isCameraConnected is true only while camera.babyState is above zero. The status
            // callback sets it to 1004 on connect and to negative values otherwise.
            if (fragment.isCameraConnected()) {
                val curAlbum = Baby4App.data!!.CUR_ALBUM
                val curPlayId = Baby4App.data!!.CUR_PLAYID
                val curMusic = Baby4App.data!!.CUR_MUSIC
                fragment.sendCommand(
                    if ("Music" == curAlbum) "SET_LULLABY_PLAY,pause,$curMusic"
                    else "SET_FM_PLAY,$curAlbum,$curPlayId,pause"
                )
            } else {
                fragment.showMessage(2, R.string.camera_connet)
            }
        }

        /**
         * Runs after the storage permission request started by the record button. captureType, set
         * by onClick just before the request, picks snapshot or recording; any other value, or a
         * refusal, does nothing.
         */
        private fun onStoragePermissionResult(fragment: Baby4DeviceFragment, granted: Boolean) {
            if (!granted) return
            if ("picture" == fragment.captureType) {
                fragment.takeSnapshot()
            } else if ("videoRecord" == fragment.captureType) {
                fragment.toggleVideoRecord()
            }
        }

        /**
         * Same dispatch as onStoragePermissionResult, reached from the snapshot buttons'
         * permission request. Both look only at captureType, so the button that was tapped last
         * decides the action.
         */
        private fun onMediaPermissionResult(fragment: Baby4DeviceFragment, granted: Boolean) {
            if (!granted) return
            if ("picture" == fragment.captureType) {
                fragment.takeSnapshot()
            } else if ("videoRecord" == fragment.captureType) {
                fragment.toggleVideoRecord()
            }
        }

        /**
         * After microphone access is granted, waits one second before toggling the intercom
         * through startTalk. A refusal leaves the intercom as it was.
         */
        private fun onAudioPermissionResult(fragment: Baby4DeviceFragment, granted: Boolean) {
            if (!granted) return
            fragment.handler?.postDelayed({ fragment.startTalk() }, 1000L)
        }

        /**
         * Applies every message posted to the fragment's main-looper handler and always returns
         * true, so the Handler never falls back to its own handleMessage. Codes not listed here
         * are consumed silently.
         */
        private fun handleMessage(fragment: Baby4DeviceFragment, msg: Message): Boolean {
            when (msg.what) {
                // Posted from the takeSnapshot callback once the frame has been written. The
                // activity check skips the toast if the fragment has already detached.
                2 -> {
                    if (fragment.activity != null) {
                        fragment.showMessage(2, R.string.toast_snapshot_ok)
                    }
                }
                // Posted by updateDeviceState after each device data update. showAiSettingDialog
                // only opens for owners (permissionLevel 0) while the device is not sleeping.
                12 -> fragment.showAiSettingDialog()
                // Recording clock. arg1 holds the elapsed seconds. Each pass re-posts a new
                // message 91 with arg1 + 1 after 1000 ms, so the count keeps running until
                // toggleRecording or onDestroy removes the pending 91 messages.
                91 -> {
                    // Recording timer, re-posted every second
                    val currentSecond = msg.arg1
                    val stringForTime = DateTimeHelper.formatDuration(currentSecond)
                    val clockText = fragment.recordTimeText
                    if (clockText != null) {
                        val linearParams = clockText.layoutParams as RelativeLayout.LayoutParams
                        // The portrait label is 45dp wide below 3600 seconds and 70dp from 3600
                        // on. For example, 3599 keeps 45dp and 3600 widens it to 70dp. Comparing
                        // against the current width avoids resetting the layout params every
                        // second.
                        if (currentSecond < 3600 && clockText.width != ScreenUtils.dpToPx(fragment.activity, 45f)) {
                            linearParams.width = ScreenUtils.dpToPx(fragment.activity, 45f)
                            clockText.layoutParams = linearParams
                        } else if (currentSecond >= 3600 && clockText.width != ScreenUtils.dpToPx(fragment.activity, 70f)) {
                            linearParams.width = ScreenUtils.dpToPx(fragment.activity, 70f)
                            clockText.layoutParams = linearParams
                        }
                    }
                    (if (fragment.isLandscape) fragment.fullRecordTimeText else fragment.recordTimeText)?.text = stringForTime
                    // updateRecordingView disables the record buttons when recording starts. They
                    // are enabled again here at the third second, so a recording cannot be stopped
                    // in its first three seconds.
                    if (currentSecond == 3) {
                        fragment.recordButton!!.isEnabled = true
                        fragment.fullRecordButton!!.isEnabled = true
                        fragment.nightIcon!!.isEnabled = true
                    }
                    val cmdMsg = Message()
                    cmdMsg.what = 91
                    cmdMsg.arg1 = currentSecond + 1
                    fragment.handler?.sendMessageDelayed(cmdMsg, 1000L)
                }
                // Posted by render when the first frame arrives, and by setSleepViewState when
                // sleep ends. It hides the loading and offline layouts, shows the video, fills the
                // progress ring, and clears isConnecting and retryCount so a later failure starts
                // a fresh round of retries.
                661 -> {
                    fragment.loadingLayout!!.visibility = View.GONE
                    fragment.offlineLayout!!.visibility = View.GONE
                    fragment.videoLayout!!.visibility = View.VISIBLE
                    fragment.setViewsClickable(true)
                    fragment.progressView?.setProgressNum(100F)
                    fragment.hideThumbnail()
                    fragment.isConnecting = false
                    fragment.retryCount = 0
                }
                // Progress tick that connectTimer posts every 40 ms, with the target in obj.
                // progressCount rises by one per tick. With a target of 100, the ring follows the
                // count up to 99 and then waits for message 661. With any other target, 90 ticks
                // (about 3.6 s) switch to the slow-connection layout; showConnectSlow stops the
                // timer, so this happens once per attempt.
                4 -> {
                    val progress = msg.obj as Float
                    fragment.progressCount++
                    if (progress == 100.0f) {
                        if (fragment.progressCount < 100) {
                            fragment.progressView!!.setProgressNum(fragment.progressCount.toFloat())
                        }
                    } else if (fragment.progressCount < 90) {
                        fragment.progressView!!.setProgressNum(fragment.progressCount.toFloat())
                    } else {
                        fragment.showConnectSlow()
                    }
                }
                // Posted after commandRequest has merged a JSON reply into Baby4App.data.
                // Exceptions, such as a non-numeric curAIMode failing toInt, are printed and
                // dropped, so one bad reply does not crash the main thread.
                5 -> try {
                    fragment.updateDeviceState()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Baby state taken from SEI info. A missing field becomes "", which
                // updateBabyStatus treats as "no value" for that slot.
                6 -> {
                    val state = msg.data.getString("state")
                    val babyEvent = msg.data.getString("evt")
                    val faceInitComplete = msg.data.getString("faceinit")
                    fragment.updateBabyState(state ?: "", babyEvent ?: "", faceInitComplete ?: "")
                }
                8 -> {
                    // The DeviceMsg's first component is used as humidity and its second as
                    // temperature. A value that fails toFloat, or fails the range check, is shown
                    // as "--". For example, a temperature of "24.5" that passes the check shows
                    // "24.5℃", while "abc" throws, is caught and shows "--".
                    val (humidity, temperature) = msg.obj as DeviceMsg
                    var hasTemperature = false
                    try {
                        hasTemperature = VitalRangeCheck.isValidAmbientTemperature(temperature.toFloat())
                    } catch (ignored: Exception) {
                    }
                    var hasHumidity = false
                    try {
                        hasHumidity = VitalRangeCheck.isValidPercentage(humidity.toFloat())
                    } catch (ignored: Exception) {
                    }

                    val content1 = if (hasTemperature) "$temperature℃" else "--"
                    val content2 = if (hasHumidity) "$humidity%" else "--"

                    // Portrait labels show in portrait and the full-screen labels show in
                    // landscape. Both sets get the same text, so a rotation shows current values
                    // without waiting for the next reading.
                    fragment.temperatureText!!.visibility = if (fragment.isLandscape) View.GONE else View.VISIBLE
                    fragment.humidityText!!.visibility = if (fragment.isLandscape) View.GONE else View.VISIBLE

                    fragment.fullTemperatureText!!.visibility = if (fragment.isLandscape) View.VISIBLE else View.GONE
                    fragment.fullHumidityText!!.visibility = if (fragment.isLandscape) View.VISIBLE else View.GONE

                    fragment.temperatureText!!.text = content1
                    fragment.humidityText!!.text = content2

                    fragment.fullTemperatureText!!.text = content1
                    fragment.fullHumidityText!!.text = content2

                    // The first sensor reading also hides the loading layout if it is still
                    // showing.
                    val loadingLayout = fragment.loadingLayout
                    if (loadingLayout != null && loadingLayout.visibility == View.VISIBLE) {
                        fragment.loadingLayout!!.visibility = View.GONE
                    }
                }
                // Posted by updateDeviceState when the device reports a different AI mode. Hiding
                // the loading layout comes before bindDeviceInfo re-reads the camera's permissions
                // and name.
                9 -> {
                    fragment.hideLoading()
                    fragment.refreshDeviceInfo()
                }
            }
            return true
        }
        /**
         * controlsVisible records whether the intercom is on. stopPlayback, showSleepingState and
         * setFullscreen read it to stop speech or pick the speak icon. The private
         * setMonitoringFlag overload below also keeps isIntercomOn in step.
         */
        fun setMonitoringFlag(fragment: Baby4DeviceFragment, b: Boolean) {
            fragment.controlsVisible = b
        }

        fun getResolvedColor(fragment: Baby4DeviceFragment, res: Int): Int {
            return fragment.getColorCompat(res)
        }

        /**
         * When refresh is true, this calls sendRefreshEvent, which posts a NeedRefresh event and
         * finishes the host activity.
         */
        fun refreshIfVisible(fragment: Baby4DeviceFragment, refresh: Boolean) {
            if (refresh) fragment.sendRefreshEvent()
        }

        /**
         * The text is passed as the source argument of DeviceAccessUtils.accessDevice, so
         * toggleIntercom reports "intercom" as its source.
         */
        fun setDeviceStatusText(fragment: Baby4DeviceFragment, text: String) {
            fragment.accessDevice(text)
        }

        fun onSettingsChanged(fragment: Baby4DeviceFragment) {
            fragment.show4kDialog()
        }

        fun setDialog(fragment: Baby4DeviceFragment, dialog: Dialog?) {
            fragment.loadingDialog = dialog
        }

        /**
         * True while the fragment shows the landscape layout. The drawer callback ignores drags
         * then, and checkFirmwareUpdate withholds its notice dialog.
         */
        fun isNewSpeakLayout(fragment: Baby4DeviceFragment): Boolean = fragment.isLandscape

        /**
         * autoPlay is true while the control drawer is closed; setDrawerState and the drawer drag
         * callback both keep that meaning.
         */
        fun setAutoPlay(fragment: Baby4DeviceFragment, autoPlay: Boolean) {
            fragment.autoPlay = autoPlay
        }

        /**
         * controlButton2 is set to the same view as controlButton (bt_control) in initViewState.
         * The drawer callback swaps its menu icon.
         */
        fun getSnapshotView(fragment: Baby4DeviceFragment): ImageView? = fragment.controlButton2

        fun getProgressLayout(fragment: Baby4DeviceFragment): LinearLayout? = fragment.bottomBarLayout

        fun loadDrawable(fragment: Baby4DeviceFragment, res: Int): Drawable? = fragment.getDrawableCompat(res)

        /**
         * Success callback of DeviceStatusUtil.changeOtaRoute in checkNetworkLine. It restarts the
         * live view on the main thread on the new route.
         */
        fun onLineCheckSuccess(fragment: Baby4DeviceFragment) {
            fragment.lifecycleScope.launch(Dispatchers.Main) { fragment.startLive() }
        }

        /**
         * Failure callback of the route change. Setting networkLine to 999 makes showConnectSlow
         * leave out the change-route link, which needs a value of 11 or less, before another
         * connect attempt.
         */
        fun onLineCheckFailed(fragment: Baby4DeviceFragment) {
            fragment.networkLine = 999
            fragment.retryConnect()
        }

        fun setQualityFromIndex(fragment: Baby4DeviceFragment, index: Int) = fragment.setQuality(index)

        fun getMediaLayout(fragment: Baby4DeviceFragment): ConstraintLayout? = fragment.leftPanel

        fun getControlButton(fragment: Baby4DeviceFragment): AppCompatImageView? = fragment.controlButton

        fun invokeFilterWonderData(fragment: Baby4DeviceFragment, list: List<Baby2NewMarvellousBean.DataBeanX.DataBean>) =
            fragment.filterWonderData(list)

        /**
         * Result callback of mainResultLauncher, which openBabySetting uses to open the settings
         * page.
         */
        fun applyDeviceNameResult(fragment: Baby4DeviceFragment, result: ActivityResult) = fragment.onDeviceSettingResult(result)

        /**
         * Result of the overlay-permission settings screen opened through albumLauncher. The
         * float-window receiver is registered only if the permission is now granted.
         */
        fun onSettingsResult(fragment: Baby4DeviceFragment, result: ActivityResult) {
            if (Settings.canDrawOverlays(fragment.activity)) fragment.registerFloatReceiver()
        }

        /**
         * Used one second after a successful command. checkWatchPermission re-registers the
         * command callback and restarts the stream with the saved quality.
         */
        fun refreshStatus(fragment: Baby4DeviceFragment) {
            fragment.checkWatchPermission()
        }
    }

    /**
     * Landscape recording-time label; updateRecordingView writes the elapsed time here when
     * isLandscape is set.
     */
    private var errorText: TextView? = null

    /**
     * Chooses which view set each update touches. setFullscreen writes it, and onClick sets it
     * early when entering full screen.
     */
    private var isLandscape: Boolean = false

    private var checkReasonText: TextView? = null

    private var leftTextView: TextView? = null

    /**
     * Passed to the album and music pages in their bundles. The permission gates in this class
     * read permissionLevel instead.
     */
    private var permissionStatus: Int = 0

    private var batteryLevelText: TextView? = null

    // 横屏顶部控制项
    private var controlLayout2: RelativeLayout? = null

    private var musicCheckText: TextView? = null

    private var pendingIndex: Int = 0

    private var elderlyMusicCheckText: TextView? = null

    private var sleepCard: CardView? = null

    private var helpText: TextView? = null

    private var cardFm: CardView? = null

    private var bottomBar: LinearLayout? = null

    private var alertTitleText: TextView? = null

    private var cardFmParlor: CardView? = null

    private var babyGuardLoadIcon: AppCompatImageView? = null

    private var deviceNameText: MarqueeTextView? = null

    private var cardElderlyFm: CardView? = null

    private var deviceStateIcon: AppCompatImageView? = null

    private var cameraIcon: AppCompatImageView? = null

    private var lullabyCard: CardView? = null

    private var babyGuardImage: PAGImageView? = null

    private var albumCard: CardView? = null

    private var fmParlorCheckIcon: AppCompatImageView? = null

    private var babyGuardTopText: TextView? = null

    private var alertTipsText: TextView? = null

    private var loadingLayout: LinearLayout? = null

    private var babyGuardTextView: TextView? = null

    private var deviceConnectStateText: TextView? = null

    private var momentCard: CardView? = null

    private var babyType: BabyType? = null

    private var deviceStateText: TextView? = null

    private var dividerView: View? = null

    private var deviceModel: String? = null

    private var deviceStateSubText: TextView? = null

    private var confirmDialog: AppUpdateDialog? = null

    private var batteryText2: TextView? = null

    /**
     * Must be true, together with matching babyAge2 and babyAge4, for enterFullscreen to show the
     * update notice. showNoticeDialog clears it, so the notice appears at most once per setting.
     */
    private var hasPendingUpdate: Boolean = false

    /**
     * Part of the device's VER before "/". checkFirmwareUpdate is asked for OTA content only once
     * this is known, and its value is compared against the server version.
     */
    private var deviceAlias: String? = null

    //  标题设备名
    private var deviceNameLabel: TextView? = null

    /**
     * Registered in getContentView before the view exists, as the activity-result API requires.
     * openBabySetting launches through it, and its result renames the device.
     */
    private var mainResultLauncher: androidx.activity.result.ActivityResultLauncher<android.content.Intent>? = null

    private var playLayout: RelativeLayout? = null

    private var babyStateLayout: ConstraintLayout? = null

    private var anchorLayout: RelativeLayout? = null

    private var controlLayout: RelativeLayout? = null

    /**
     * Masking flag from SEI info. canUseHighQuality returns its negation, so while masking is on,
     * choosing 4K opens the 4K dialog instead of switching.
     */
    private var isMasking: Boolean = false

    private var fullRecordLayout: RelativeLayout? = null

    private var bottomBarLayout: LinearLayout? = null

    /**
     * Set from YSGN in raw device messages and from the "privete" SEI key.
     */
    private var isPrivacyMode: Boolean = false

    private var bottomLayout: RelativeLayout? = null

    private var scrollView: ScrollView? = null

    private var alarmCard: CardView? = null

    private var overlayLayout: RelativeLayout? = null

    /**
     * Holds the OTA content text stored by setDeviceName; getCurrentVersion and enterFullscreen
     * read it as the notice dialog's second argument.
     */
    private var currentCmd: String? = null

    private var batteryViewLand: TextView? = null

    private var contentLayout: ConstraintLayout? = null

    private var controlBar: LinearLayout? = null

    private var fullTemperature: TextView? = null

    // 横屏底部控制栏
    private var bottomControlLayout: ConstraintLayout? = null

    private var progressView: CricleProgressBarTextView? = null

    // UI组件
    private var monitorView: TencentMonitor? = null

    private var durationText: TextView? = null

    /**
     * loadMarvellousInfo skips its request while this is 1.
     */
    private var connectionState: Int = 0

    private var modeText: TextView? = null

    private var controlView: ControlView? = null

    //竖屏
    private var backIcon: AppCompatImageView? = null

    private var fullscreenButton: AppCompatImageView? = null

    private var drawerLayout: VerticalDrawerControlLayout? = null

    /**
     * Only declared here; coroutine work in this class runs through lifecycleScope and loadJob.
     */
    private var job: kotlinx.coroutines.Job? = null

    private var fullFloatWindowButton: AppCompatImageView? = null

    private var controlMenu: ControlMenuView? = null

    // UI 与引用
    private var rootView: View? = null

    /**
     * The bt_control view. Besides opening the drawer it displays the wonderful-moments animation,
     * and loadMarvellousInfo clears its image when the list is empty.
     */
    private var controlButton: AppCompatImageView? = null

    private var faceCard: CardView? = null

    private var batteryIcon: AppCompatImageView? = null

    private var fenceMenuButton: AppCompatTextView? = null

    private var recordButton: AppCompatImageView? = null

    private var drawMaskIcon: AppCompatImageView? = null

    private var resetMenuButton: AppCompatTextView? = null

    private var voiceButtonFull: AppCompatImageView? = null

    /**
     * Shown by updateDeviceState while SD_STATE is "1" or "2".
     */
    var coverImage: AppCompatImageView? = null

    /**
     * Non-null while the WiFi status dialog from countDownTimer is showing, which stops a second
     * one from opening on the next tick.
     */
    private var countDownDialog: Dialog? = null

    private var speakButtonFull: AppCompatImageView? = null

    private var fmButtonLayout: RelativeLayout? = null

    private var loadingDialog: android.app.Dialog? = null

    private var faceButtonFull: AppCompatImageView? = null

    private var aiModeText: TextView? = null

    /**
     * Portrait record button (bt_videoRecord). It is disabled for the first three seconds of each
     * recording and switches icons with the recording state.
     */
    private var nightIcon: ImageView? = null

    private var qualityButton: ButtonM? = null

    private var loadingAnimation: AnimationDrawable? = null

    private var voiceButton: ImageView? = null

    private var videoScaleButton: ButtonM? = null

    private var babyVoicePermission: Int = 0

    private var lightIcon: ImageView? = null

    private var deviceNameView: TextView? = null

    /**
     * clickListener refuses the album page with a toast when this is 1.
     */
    private var shareStatus: Int = 0

    //按钮
    private var sleepIcon: AppCompatImageView? = null

    private var cameraNameView: TextView? = null

    private var collectStatus: Int = 0

    private var aiModeIcon: AppCompatImageView? = null

    /**
     * Reported by the device either in a command reply or in SEI info; updateResolutionView copies
     * it into highQuality.
     */
    private var is4KEnabled: Boolean = false

    /**
     * A value of 1 blocks music playback and pausing with a "share account" toast.
     */
    private var accountRole: Int = 0

    /**
     * Either Baby4App's device key or "<productId>/<deviceName>" (see bindDeviceInfo). It is used
     * as the uid for speech start and stop and for stopService.
     */
    private var deviceKey: String? = null

    private var scaleLabels: Array<String>? = null

    /**
     * Registered only when the overlay permission was missing in getContentView, and exposed as
     * overlayPermissionLauncher for the permission dialog.
     */
    private var albumLauncher: androidx.activity.result.ActivityResultLauncher<android.content.Intent>? = null

    // 设备与会话信息
    private var camera: IOTCamera? = null

    /**
     * Firmware flag from the device's FIRMWARE field. A value of "1" for an owner shows
     * backgroundImage and requests OTA content.
     */
    private var cameraTag: String? = null

    private var controlButton2: ImageView? = null

    private var modeButton: ButtonM? = null

    /**
     * Non-null while the firmware dialog exists; showFirmwareDialog returns early in that case, so
     * only one is shown.
     */
    private var firmwareDialog: FirmwareUpdateDialog? = null

    private var backButton2: ImageView? = null

    private var leftPanel: ConstraintLayout? = null

    private var deviceName: String? = null

    private var fullLightIcon: AppCompatImageView? = null

    private var controlLayout3: ConstraintLayout? = null

    // 弹窗相关
    private var popupView: BasePopupView? = null

    private var ivSpeakLegacy: ImageView? = null

    private var versionName: String? = null

    private var fullSnapshotButton: AppCompatImageView? = null

    private var isTalking: Boolean = false

    /**
     * Main-looper handler built in getContentView with uiCallback. It is null before then, which
     * is why posts go through handler?.
     */
    private var handler: Handler? = null

    private var backgroundImage: ImageView? = null

    /**
     * Actual sound state passed to TencentIOT; setSoundEnabled forces it true whenever
     * forceSoundMode is not 0, whatever soundEnabled says.
     */
    private var audioOn: Boolean = false

    private var fullSpeakButton: AppCompatImageView? = null

    /**
     * True between a successful startRecord and stopRecord. Quality changes are refused and
     * rotation shows the recording layout while it is set.
     */
    private var recording: Boolean = false

    private var batteryText: TextView? = null

    /**
     * Last light state from the device. The light button sends the opposite value.
     */
    private var lightOn: Boolean = false

    private var connectRetryCount: Int = 0

    private var clockText: TextView? = null

    private var isFirmwareChecked: Boolean = false

    private var durationText2: TextView? = null

    private val resolutionLabels = intArrayOf(
        R.string.baby_monitor_resolution_4k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    private var deviceUid: String = ""

    /**
     * Saved stream quality index: 0 is 4K ("super/4k"), 1 is high and 2 is standard. It indexes
     * qualityTextIds, so only 0..2 are valid.
     */
    private var qualityIndex = 1

    private var babyAge: String? = null

    /**
     * Drives the loading ring: startProgress runs it every 40 ms and stopTimerTask stops it.
     */
    private val connectTimer: TencentTimer = TencentTimer()

    /**
     * True while the control drawer is closed. The reset and fence menu buttons do nothing while
     * it is true.
     */
    private var autoPlay: Boolean = true

    /**
     * The user's sound choice, toggled by the voice buttons; it is passed to startStream and sent
     * as isVolumeMute to the float window.
     */
    private var soundEnabled: Boolean = true

    /**
     * Synchronized list so it can be cleared from any thread; loadMarvellousInfo and
     * releaseResources clear it.
     */
    private val pendingCommands: MutableList<String> =
        Collections.synchronizedList(ArrayList<String>())

    private val autoTimer: TencentTimer = TencentTimer()

    /**
     * -1 means the AI-mode refresh countdown is idle. render sets it to 0, and startAutoTimer
     * counts it up to 5 before refreshing.
     */
    private var autoTimerCount: Int = -1

    private var babyAge4: String? = ""

    /**
     * Handles FM playback state. findViews initializes it with the drawer, the FM button layout
     * and the two callbacks below.
     */
    private val deviceController = AudioPlayer()

    /**
     * Set to "picture" or "videoRecord" by onClick before asking for storage access. The
     * permission results read it to choose the action.
     */
    private var captureType: String = ""

    private val intentContract = StartActivityForResult()

    /**
     * Whether 4K may be offered. It mirrors is4KEnabled and is passed to both resolution menus as
     * the availability flag.
     */
    private var highQuality: Boolean = true

    private var resolution: Int = 4

    /**
     * Success callback handed to deviceController; it runs the same checks as a music tap.
     */
    private val onSuccessCallback: (() -> Unit) = { onMusicClick() }

    /**
     * Second callback handed to deviceController; it pauses playback through pausePlayback.
     */
    private val onFailureCallback: (() -> Unit) = { togglePlayback() }

    /**
     * Multi-click listener with a limit of 10. The actions run in onBeforeTriggerClick and only
     * when count is 1, so repeated taps within the click window only bump the count.
     * onTriggerClick does nothing.
     */
    private val clickListener = object : DebounceClicks.OnMultiClickListener(10) {
        override fun onBeforeTriggerClick(v: View, count: Int) {
            // Album path: shared accounts (shareStatus 1) are refused. Otherwise the intercom and
            // audio flags are cleared before the album page opens with device type 30.
            if (v.id == R.id.rl_picture) {
                if (shareStatus == 1) {
                    showTip(0, R.string.share_accout_no_permission)
                    return
                }
                if (1 == count) {
                    isTalking = false
                    audioOn = false
                    val bundle = Bundle()
                    bundle.putString("deviceId", camera?.deviceId)
                    bundle.putInt("permissionStatus", permissionStatus)
                    bundle.putInt("collect", collectStatus)
                    bundle.putInt("deviceType", 30)
                    bundle.putString("flag", "baby4-tencent")
                    startPage(BabyAlbumActivity::class.java, bundle)
                }
            } else if (v.id == R.id.rl_setting) {
                if (permissionStatus != 0) return
                if (hostActivity == null) return
                if (1 != count) return
                if (Baby4App.getAccount() == null) {
                    stopStreaming2()
                    return
                }
                if (isCameraConnected()) {
                    if (!checkRecordState()) {
                        resetStream()
                    }
                } else {
                    showTip(2, R.string.camera_connet)
                }
            }
        }

        override fun onTriggerClick(v: View) {
        }
    }

    /**
     * Direction callback shared by the landscape pad and the drawer menu; it sends a PTZ command
     * for 0..3.
     */
    private val onControlCallback: ((Int) -> Unit) = {
        sendPtzCommand(it)
    }

    private val uiCallback = Handler.Callback { msg -> handleUiMessage(msg) }

    // Shows a dialog while counting down and dismisses it once the time is up
    private val countDownTimer: CountDownTimer = object : CountDownTimer(5000L, 1000L) {
        override fun onFinish() {
            countDownDialog?.dismiss()
        }

        override fun onTick(millisUntilFinished: Long) {
            if (countDownDialog != null) {
                return
            }
            countDownDialog = CommonDialog.showWiFiStatusDialog(hostActivity, object : DialogActionListener { override fun onCancel(dialog: Dialog) { countDownDialog = null } })
        }
    }

    /**
     * Maps connection status to camera.babyState: disconnected or failed sets -1003 and shows the
     * offline layout, connected sets 1004 and restarts the live view, and any other status sets
     * -1004. isBabyDetected treats only positive values as online, so only the connected state
     * enables the controls.
     */
    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        override fun status(state: Int) {
            when (state) {
                TencentIOT.DISCONNECTED, TencentIOT.CONNECTED_FAILED -> {
                    camera?.babyState = -1003
                    lifecycleScope.launch(Dispatchers.Main) { showDeviceOffline() }
                }
                TencentIOT.CONNECTED -> {
                    camera?.babyState = 1004
                    refreshDeviceState()
                }
                else -> {
                    camera?.babyState = -1004
                    lifecycleScope.launch(Dispatchers.Main) { showDeviceDisconnected() }
                }
            }
        }
    }

    /**
     * Command replies from TencentIOT, registered in checkWatchPermission and onResume. These
     * callbacks may run off the main thread, so view work is sent to the handler or to
     * Dispatchers.Main.
     */
    private val onCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {}

        // Checked in order. A reply containing "4K_Enable" only sets is4KEnabled. LED replies
        // (GET_PWM_LED or SET_PWM_LED) are parsed into LightData for the light icons. SET_BABY_LOC
        // replies report whether the correction found a target. Any other JSON reply is merged
        // into Baby4App.data and followed by message 5.
        override fun commandRequest(id: String, requestCmd: String) {
            if (requestCmd.contains("4K_Enable")) {
                is4KEnabled = JSONObject(requestCmd).getInt("4K_Enable") == 1
            } else if (!requestCmd.contains("GET_PWM_LED") && !requestCmd.contains("SET_PWM_LED")) {
                if (requestCmd.contains("SET_BABY_LOC")) {
                    val status = JSONObject(requestCmd).getString("STATUS")
                    lifecycleScope.launch(Dispatchers.Main) { updateBabyLocation(status) }
                } else if (JsonUtil.isJsonString(requestCmd)) {
                    Baby4App.updateDeviceData(requestCmd)
                    handler?.sendEmptyMessage(5)
                }
            } else {
                val data = Gson().fromJson(requestCmd, LightData::class.java)
                lifecycleScope.launch(Dispatchers.Main) { updateLightView(data) }
            }
        }

        // Raw device messages are read as UTF-8 text. Only the YSGN field is used, and "1" turns
        // privacy mode on.
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
            if (data != null) {
                val text = String(data, Charsets.UTF_8)
                if (text.contains("YSGN")) {
                    isPrivacyMode = "1" == JSONObject(text).getString("YSGN")
                }
            }
        }

        // The keys are matched by substring and handled independently, so a single SEI string can
        // update masking, 4K, privacy, baby state, sensors and play info together. A parse failure
        // ends the remaining checks for that string, because the catch covers them all.
        override fun onInfoSEI(info: String?) {
            if (info != null && info.length != 0) {
                try {
                    if (info.contains("masking")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        isMasking = msg.masking == "1"
                        updateMaskView()
                    }
                    if (info.contains("4K_Enable")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        is4KEnabled = msg.`4K_Enable` == 1
                        // The resolution flag is refreshed only in portrait; in landscape
                        // highQuality keeps its earlier value until the next report.
                        if (!isLandscape) {
                            updateResolutionView()
                        }
                    }
                    if (info.contains("privete")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        isPrivacyMode = msg.privete == "1"
                    }
                    // State and the sensor readings go through the handler because this callback
                    // may not be on the main thread.
                    if (info.contains("state")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        val message = Message()
                        val bundle = Bundle()
                        bundle.putString("state", msg.state)
                        bundle.putString("evt", msg.evt)
                        bundle.putString("faceinit", msg.faceinit)
                        message.what = 6
                        message.data = bundle
                        handler?.sendMessage(message)
                    }
                    if (info.contains("hum") && info.contains("tmp")) {
                        val msg = Gson().fromJson(info, DeviceMsg::class.java)
                        val message = Message()
                        message.what = 8
                        message.obj = msg
                        handler?.sendMessage(message)
                    }
                    // The whole string must also parse as a JSONObject; if it does not, the catch
                    // ends processing, after the earlier branches have already run.
                    val jsonObject = JSONObject(info)
                    if (jsonObject.has("REQUEST_CMD") && jsonObject.getString("REQUEST_CMD") == "GET_MP3_PLAYINFO") {
                        Baby4App.updateDeviceData(info)
                        lifecycleScope.launch(Dispatchers.Main) { updatePlayInfo() }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Compares serverVersion with the value SPUtils.getInstance("BABY2") returns for "BABY2_VER_" plus the
     * device id. TextUtils.equals treats two nulls as equal. With no camera the key ends in
     * "null".
     */
    private fun isVersionChanged(serverVersion: String?): Boolean {
        val spUtils: SPUtils = SPUtils.getInstance("BABY2")
        return !TextUtils.equals(serverVersion, spUtils.getString("BABY2_VER_" + camera?.deviceId))
    }

    private fun openSleepSettings() {
        startPage(Baby4SettingSleepActivity::class.java)
    }

    /**
     * All page starts go through ActivityNavigator with hostActivity; the aliases startActivity
     * and openPage forward here.
     */
    private fun startPage(cls: Class<*>, bundle: Bundle? = null) {
        ActivityNavigator.startActivity(hostActivity, cls, bundle)
    }

    /**
     * Closes the drawer and connects HappyMusicApp to this camera. It also starts a session with
     * the camera's original uid before opening the music page, so that page has a connected
     * camera. The activity must be an AppCompatActivity.
     */
    private fun openMusicPage(cls: Class<*>) {
        showControlPanel(false)
        val bundle = Bundle()
        bundle.putInt("permissionStatus", permissionStatus)
        HappyMusicApp.connectCamera(listOf(camera?.deviceId ?: ""), camera)
        val appCompatActivity = activity as AppCompatActivity
        HappyMusicApp.startSession(appCompatActivity, camera?.originalUid)
        startPage(cls, bundle)
    }

    /**
     * Read by showDeviceOffline to stop recording. Recording itself is tracked by the recording
     * field.
     */
    var isRecording = false

    var connectHelpText: TextView? = null

    private var permissionLevel = 0

    var offlineTipText: TextView? = null

    var liveStatusText: TextView? = null

    var fullBottomLayout: ConstraintLayout? = null

    var fullTopLayout: RelativeLayout? = null

    var topLayout: RelativeLayout? = null

    var connectSlowLayout: LinearLayout? = null

    var temperatureText: TextView? = null

    /**
     * Ticks counted since the last resetProgress. Message 4 compares it with 90 and 100.
     */
    var progressCount = 0

    var humidityText: TextView? = null

    var fullRecordButton: AppCompatImageView? = null

    var fullVoiceButton: AppCompatImageView? = null

    // 横屏录像与状态
    private var fullRecordTimeText: TextView? = null

    var fullTemperatureText: TextView? = null

    var fullHumidityText: TextView? = null

    var videoLayout: ConstraintLayout? = null

    var deviceVersion: String? = null

    var offlineLayout: ConstraintLayout? = null

    var offlinePopup: BasePopupView? = null

    var deviceStateImage: AppCompatImageView? = null

    /**
     * Cleared by retryConnect when a new attempt starts.
     */
    var isConnected = false

    var isConnecting = false

    /**
     * Connect attempts made since the last success; retryConnect allows three, and message 661
     * resets it to 0.
     */
    private var retryCount = 0

    var recordTimeText: TextView? = null

    var hasStarted = false

    var connectSlowText: TextView? = null

    var isMute = true

    /**
     * Current network route number sent to changeOtaRoute. The default 4 is restored by
     * resetRoute; 999 marks a failed change, and values above 11 hide the change-route link.
     */
    var networkLine = 4

    /**
     * Stops the progress ticks and swaps the loading layout for the slow-connection layout.
     * Controls stay disabled until a connection succeeds, and the help text opens the connection
     * check popup for the current Baby4App camera.
     */
    private fun showConnectSlow() {
        stopProgress()
        connectSlowLayout!!.visibility = View.VISIBLE
        loadingLayout!!.visibility = View.GONE
        connectSlowText?.visibility = View.VISIBLE
        connectHelpText?.visibility = View.VISIBLE
        connectHelpText?.setOnClickListener {
            val activity = getActivity()
            val camera = Baby4App.camera
            XPopup.Builder(activity).asCustom(BabyCheckConnectPopupView(requireActivity(), 37, camera?.productId)).show()
        }
        setViewsClickable(false)
        if (networkLine <= 11) {
            // Slow-connection tip followed by a clickable "change route" link
            SpanUtils.with(connectSlowText).append(resources.getString(R.string.device_connect_slow))
                .setForegroundColor(resources.getColor(R.color.white, null))
                .append(resources.getString(R.string.change_route)).setClickSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        changeRoute()
                    }

                    override fun updateDrawState(paint: TextPaint) {
                        paint.color = resources.getColor(R.color.growth_tips_color, null)
                        paint.isUnderlineText = true
                    }
                }).create()
        } else {
            val text = resources.getString(R.string.device_connect_slow).replace("\uff0c", "")
            SpanUtils.with(connectSlowText).append(text).setForegroundColor(resources.getColor(R.color.white, null)).create()
        }
    }

    /**
     * Used by the back icon and by checkWatchPermission. Other screens that subscribe to
     * KeyValueSlot get "NeedRefresh" before the host activity finishes.
     */
    private fun notifyRefreshAndFinish() {
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
        ActivityNavigator.finishActivity(getActivity())
    }

    /**
     * Shows the firmware dialog only when the activity is alive and no firmware dialog exists. It
     * cannot be cancelled by touch, and it reports back through onResult and onNegative.
     */
    private fun showFirmwareDialog(
        productId: String?,
        deviceName: String?,
        status: Int,
        firmwareVersion: String?
    ) {
        val mContext = activity ?: return
        if (!ActivityUtils.isActivityAlive(mContext)) return
        if (firmwareDialog != null) return
        firmwareDialog = FirmwareUpdateDialog.newInstance(productId, deviceName, status, firmwareVersion, 30, this)
        firmwareDialog?.setCancelable(false)
        firmwareDialog?.show(parentFragmentManager, "firmwareDialog")
    }

    /**
     * The confirm button opens the system overlay permission screen through
     * overlayPermissionLauncher, whose result reaches onSettingsResult.
     */
    private fun showOverlayPermissionDialog() {
        CommonDialog.getOrCreate(getActivity())
            .setTitleAndColor(resources.getString(R.string.float_window_permission), getColorCompat(R.color.basis_black))
            .setContentAndColor(resources.getString(R.string.float_window_permission_tips), getColorCompat(R.color.basis_black))
            .setCancelText(getString(R.string.Cancel))
            .setConfirmTextAndColor(getString(R.string.dialog_permission_confirm), getColorCompat(R.color.growth_tips_color))
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    overlayPermissionLauncher!!.launch(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"))
                }
            }).show()
    }

    /**
     * Allows three attempts. With retryCount at 0, 1 and 2 it increments and reconnects; the next
     * call, at 3, shows the slow-connection layout instead. Each attempt disconnects, resets the
     * ring, and calls initDevice 500 ms later so the disconnect can finish first.
     */
    private fun retryConnect() {
        if (retryCount > 2) {
            showConnectSlow()
        } else {
            retryCount++
            isConnected = false
            isConnecting = true
            loadingLayout!!.visibility = View.VISIBLE
            connectSlowLayout!!.visibility = View.GONE
            updateVoiceIcon(isMute)
            resetProgress()
            Baby4App.disconnect()
            handler?.postDelayed({ Baby4App.initDevice() }, 500L)
        }
    }

    /**
     * Progress with a target of 90, which message 4 turns into the slow-connection layout after 90
     * ticks unless a frame arrives first.
     */
    private fun startPreviewProgress() {
        hideThumbnail()
        hideLoading()
        startProgress(90.0f)
    }

    /**
     * Tapping the video hides the visible overlay bars or shows the hidden ones. In landscape the
     * direction pad only comes back for owners or when permissionControl is "0".
     */
    private fun updateControlVisibility() {
        if (!isLandscape) {
            if (topLayout!!.visibility == View.VISIBLE) {
                ViewAnimUtils.hideWithAnim(topLayout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
                ViewAnimUtils.hideWithAnim(bottomLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
            } else {
                ViewAnimUtils.showWithAnim(topLayout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
                ViewAnimUtils.showWithAnim(bottomLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
            }
        } else {
            if (fullTopLayout!!.visibility == View.VISIBLE) {
                ViewAnimUtils.hideWithAnim(fullTopLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
                ViewAnimUtils.hideWithAnim(fullBottomLayout, ViewAnimUtils.Anim.RIGHT_TO_LEFT, 300L)
                ViewAnimUtils.hideWithAnim(controlView, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
            } else {
                ViewAnimUtils.showWithAnim(fullTopLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, 300L)
                ViewAnimUtils.showWithAnim(fullBottomLayout, ViewAnimUtils.Anim.RIGHT_TO_LEFT, 300L)
                if (permissionLevel == 0 || TextUtils.equals("0", camera?.permissionControl)) {
                    ViewAnimUtils.showWithAnim(controlView, ViewAnimUtils.Anim.BOTTOM_TO_TOP, 300L)
                }
            }
        }
    }

    /**
     * The icon follows the current orientation. AudioState.voiceMode records 6 for muted and 5 for
     * unmuted.
     */
    private fun updateVoiceIcon(mute: Boolean) {
        if (isLandscape) {
            fullVoiceButton!!.setImageResource(if (mute) R.drawable.live_view_iv_voice_disable else R.drawable.live_view_iv_voice_enable)
        } else {
            voiceButton!!.setImageResource(if (mute) R.drawable.simcam_window_voice_nonpress else R.drawable.simcam_window_voice_press)
        }
        AudioState.voiceMode = if (mute) 6 else 5
    }

    /**
     * Asks the server to move the device to route networkLine. The two callbacks either restart
     * the live view or mark the route failed and retry. Without a camera only the loading layout
     * is shown.
     */
    private fun checkNetworkLine() {
        showLoading()
        camera?.let {
            DeviceStatusUtil.changeOtaRoute(
                it.deviceName, it.productId, networkLine.toString(),
                { onLineCheckSuccess(this@Baby4DeviceFragment) }, { onLineCheckFailed(this@Baby4DeviceFragment) }
            )
        }
    }

    /**
     * Shows the offline layout with a clickable help span that opens or closes the offline help
     * popup on each tap. A recording in progress is stopped when isRecording is set.
     */
    private fun showDeviceOffline() {
        hideLoading()
        liveStatusText!!.visibility = View.GONE
        videoLayout!!.visibility = View.INVISIBLE
        deviceStateText!!.visibility = View.GONE
        offlineLayout!!.visibility = View.VISIBLE
        deviceStateImage!!.setImageResource(R.drawable.device_offline)
        deviceStateImage!!.isEnabled = false
        if (activity != null) {
            SpanUtils.with(offlineTipText).append(activity!!.resources.getString(R.string.baby_device_offline_1))
                .setForegroundColor(getColorCompat(R.color.white)).append(" ")
                .append(activity!!.resources.getString(R.string.baby_device_offline_2))
                .setForegroundColor(getColorCompat(R.color.app_color))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        val popup = offlinePopup
                        if (popup != null && popup.isShow) {
                            offlinePopup!!.dismiss()
                        } else {
                            offlinePopup = XPopup.Builder(activity).asCustom(BabyOfflineHelpPopupView(activity)).show()
                        }
                    }
                })
                .create()
        }
        if (isRecording) {
            toggleVideoRecord()
        }
    }

    private var controlsVisible = false

    private var batteryView: TextView? = null

    private var confirmDialog2: Dialog? = null

    private fun launchRouteChange() {
        lifecycleScope.launch(Dispatchers.Main) {
        }
    }

    /**
     * 999 is stored in resolution and the route goes back to the default 4 before the dialog is
     * cancelled.
     */
    private fun cancelRouteChange() {
        resolution = 999
        resetRoute()
        cancelDialog()
    }

    // Refresh one second after a successful command
    private fun onCommandResult(success: Boolean) {
        if (!success) {
            return
        }
        handler?.postDelayed({ refreshStatus() }, 1000L)
    }

    private fun onItemSelected(index: Int) {
        updateSelection(index)
    }

    private fun onItemApplied(index: Int) {
        applySelection(index)
    }

    /**
     * Asks the OTA server for the newest version for this device type. If it is newer than the
     * device's version, the device is told to update with "CHECK_UPDATE,<version>" and speaking is
     * set.
     */
    private fun checkFirmware() {
        val url =
            ServerConfig.getServerPath("ota/ota/app/getNewVersion", 0)
        val deviceType = camera?.getDeviceType() ?: 30
        val body: Map<String, String> =
            UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(deviceType))

        OkHttp3Utils.getInstance().post(url, body, object : JsonCallback<FirmwareVersionBean>() {
            override fun onSuccess(baby4: FirmwareVersionBean?) {
                baby4?.let {
                    val bean = it
                    if (Baby4App.data == null) return
                    if (bean.getIs_success() != 1) return
                    val data = bean.getData()
                    // The version number sits between the first '.' and ".zip" of the file name
                    if (data.contains(".zip")) {
                        val str = bean.getData()
                        val substring = str.substring(
                            str.indexOf(".") + 1,
                            bean.getData().indexOf(".zip")
                        )
                        // titleValue keeps its earlier value when the file name has no ".zip". For
                        // example, "fw.106.zip" gives "106".
                        titleValue = substring
                    }
                    // The device's version is the part of VER after the last "/", e.g.
                    // "20230101/105" gives "105". A VER without "/" is used whole.
                    val currentVer = Baby4App.data!!.VER
                    var result =
                        if (!currentVer.contains("/")) currentVer else currentVer.substringAfterLast(
                            "/"
                        )
                    if (!TextUtils.isEmpty(titleValue) && !TextUtils.isEmpty(
                            result
                        )
                    ) {
                        // Both sides must parse as integers; if either is non-numeric, no update
                        // command is sent. For example, server 106 against device 105 sends
                        // "CHECK_UPDATE,106".
                        val serverNum = titleValue.toIntOrNull()
                        val currentNum = result.toIntOrNull()
                        if (
                            serverNum != null && currentNum != null && serverNum > currentNum
                        ) {
                            sendCommand("CHECK_UPDATE," + titleValue)
                            speaking = true
                        }
                    }
                }
            }

            override fun onError(call: Call, e: IOException) {
            }
        })
    }

    //虚拟围栏
    private fun showVirtualFenceDialog() {
        // The confirm button closes the drawer, then refuses AI mode "3" with a toast. Otherwise
        // it opens the fence page with the current mode; without device data it only re-queries
        // the device states.
        val context = context ?: return
        val fenceText1 = context.resources.getString(R.string.fence_dialog_tips01)
        val cancelText = context.resources.getString(R.string.Cancel)
        val confirmText = context.resources.getString(R.string.fence_dialog_tips_set)

        CommonDialog
            .getOrCreate(context)
            .setContentAndColor(
                fenceText1,
                getColorCompat(R.color.basis_black)
            )
            .setCancelTextAndColor(cancelText, getColorCompat(R.color.basis_gray))
            .setConfirmTextAndColor(confirmText, getColorCompat(R.color.app_color))
            .setPersistent(false)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    setMode(false)
                    dialog.dismiss()

                    if (Baby4App.data == null) {
                        stopStreaming2()
                        return
                    }

                    val data = Baby4App.data!!
                    if (TextUtils.equals(data.curAIMode, "3")) {
                        ToastUtil.showDefault(this@Baby4DeviceFragment.context, "该模式下无法设置虚拟围栏 ")
                        return
                    }

                    openPage(
                        Baby4VirtualFenceActivity::class.java,
                        Bundle().apply {
                            putString("mode", Baby4App.data!!.curAIMode)
                        }
                    )
                }
            })
            .show()
    }

    /**
     * stateOpen true sets autoPlay false and opens the drawer with a white bar; false closes it
     * and restores the rounded bar background. The drawer is only moved when its state differs,
     * and nothing happens before the views exist.
     */
    private fun setDrawerState(stateOpen: Boolean) {
        autoPlay = !stateOpen
        if (context != null && this.drawerLayout != null) {
            if (autoPlay) {
                if (this.drawerLayout!!.isOpen()) {
                    this.bottomBarLayout!!.background =
                        getDrawableCompat(R.drawable.shape_ractangle_bottom_witer_rad15)
                    this.drawerLayout!!.close()
                }
            } else {
                if (!this.drawerLayout!!.isOpen()) {
                    this.bottomBarLayout!!.setBackgroundColor(getColorCompat(R.color.white))
                    this.drawerLayout!!.open()
                }
            }
        }
    }

    /**
     * Switches every view between the portrait and landscape sets. isLandscape is set first, so
     * the voice and speak icon updates target the right buttons. The record layout and icon of the
     * new set reflect a recording that is still running.
     */
    private fun setFullscreen(state: Boolean) {
        this.isLandscape = state
        durationText!!.visibility = if (state) View.GONE else View.VISIBLE
        batteryView!!.visibility = if (state) View.GONE else View.VISIBLE
        fullTemperature!!.visibility = if (state) View.VISIBLE else View.GONE
        batteryViewLand!!.visibility = if (state) View.VISIBLE else View.GONE
        updateVoiceIcon(!this.soundEnabled)
        updateSpeakIcon(this.controlsVisible)
        if (state) {
            fullRecordLayout!!.visibility = if (recording) View.VISIBLE else View.GONE
            recordButton!!.setImageResource(
                if (recording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable
            )
            leftTextView!!.visibility = View.GONE
            modeText!!.visibility = View.INVISIBLE
            anchorLayout!!.visibility = View.GONE
            bottomLayout!!.visibility = View.GONE
            controlLayout2!!.visibility = View.VISIBLE
            bottomControlLayout!!.visibility = View.VISIBLE
            bottomBarLayout!!.visibility = View.GONE
            scrollView!!.visibility = View.GONE
            drawerLayout!!.visibility = View.GONE
            // Without permission the direction controls stay hidden
            if (permissionLevel != 0 && "0" != camera?.getPermissionControl()) {
                return
            }
            controlView!!.visibility = View.VISIBLE
        } else {
            leftTextView!!.visibility = View.VISIBLE
            modeText!!.visibility = View.VISIBLE
            anchorLayout!!.visibility = View.VISIBLE
            bottomLayout!!.visibility = View.VISIBLE
            controlLayout2!!.visibility = View.GONE
            bottomControlLayout!!.visibility = View.GONE
            bottomBarLayout!!.visibility = View.VISIBLE
            scrollView!!.visibility = View.VISIBLE
            controlView!!.visibility = View.GONE
            drawerLayout!!.visibility = View.VISIBLE
            playLayout!!.visibility = if (recording) View.VISIBLE else View.GONE
            nightIcon!!.setImageDrawable(
                getDrawableCompat(
                    if (recording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress
                )
            )
        }
    }

    /**
     * When the device reports DRAW_MASK "1", masking is turned off at once. Turning it on needs
     * the confirm button. 8388611 is the value of Gravity.START.
     */
    private fun showPrivacyDialog() {
        val device = Baby4App.data
        if ("1" == device?.DRAW_MASK) {
            sendCommand("SET_DRAW_MASK,0")
            return
        }

        val title = getString(R.string.baby4_open_privacy)
        val content = getString(R.string.baby4_open_privacy_tips)
        val cancel = getString(R.string.common_dialog_cancel)
        val confirm = getString(R.string.baby4_confirm_open)

        CommonDialog
            .getOrCreate(getActivity())
            .setTitle(title)
            .setContentFull(
                content,
                getColorCompat(R.color.basis_gray),
                8388611,
                13F,
                40F,
                10F
            )
            .setCancelTextAndColor(cancel, getColorCompat(R.color.basis_gray))
            .setConfirmTextAndColor(confirm, getColorCompat(R.color.growth_tips_color))
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog?) {
                    dialog?.dismiss()
                }

                override fun onConfirm(dialog: Dialog?) {
                    dialog?.dismiss()
                    sendCommand("SET_DRAW_MASK,1")
                }
            })
            .show()
    }

    /**
     * Shows the SD status dialog while SD_STATE is "1" or "2", with the "1" case passed as a flag.
     * Any other state dismisses and forgets the dialog.
     */
    private fun checkSdCardDialog() {
        val device = Baby4App.data ?: return

        if ("1" != device.SD_STATE && "2" != device.SD_STATE) {
            confirmDialog2?.dismiss()
            confirmDialog2 = null
            return
        }

        // The progress dialog is created once and reused until the state turns normal.
        if (confirmDialog2 == null) {
            confirmDialog2 = DeviceSDUtils.createSdStatusDialog(requireContext(), "1" == device.SD_STATE)
        }
    }

    private var babyGuardText: TextView? = null

    private var fullscreenButton2: AppCompatImageView? = null

    /**
     * The same object is registered and unregistered in several places, so the callback is always
     * the same instance and unregisterCallback can find it.
     */
    private val commandCallback = onCommandCallback

    private var babyAge3: String? = null

    // Checks the shared watch-time permission, then always connects and starts the stream.
    private fun checkWatchPermission() {
        try {
            // cameraSettings is JSON for SetPermissionBean. A null or unparsable value skips this
            // check, and the finally block still connects.
            val permissionBean = Gson().fromJson(cameraSettings, SetPermissionBean::class.java)
            val watchTimeUtils = WatchTimeUtils
            if (permissionBean != null && permissionBean.isPrivate == 0 &&
                watchTimeUtils.isInWatchTime(watchTimeUtils.getServerTime(), permissionBean.watchtime)
            ) {
                sendRefreshEvent()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        } finally {
            // Whatever the check did, the callback is registered, the share push and device access
            // are reported, the saved quality is applied to the labels, and the stream starts with
            // the saved stream key. The device states are queried last.
            TencentIOT.Companion.getInstance().registerCallback(commandCallback)
            PushManager.pushNoticeShare(
                SpUtils.getString(
                    activity,
                    "USERUID"
                ),
                camera?.getDeviceId(),
                camera?.getShareName()
            )
            accessDevice()
            getSaveQuality().let { data ->
                val qualityIndex = data.first
                val streamKey = data.second
                lifecycleScope.launch(Dispatchers.Main) {
                    setQualityFromIndex(

                                qualityIndex
                            )
                }
                TencentIOT.Companion.getInstance().startStream(monitorView, streamKey, 0, soundEnabled)
            }
            queryDeviceStates()
        }
    }

    // Directions 0..3 map to UP, LEFT, RIGHT, DOWN.
    private fun sendPtzCommand(direction: Int) {
        // Stops early for shared accounts without control permission, while sleeping, without
        // device data, without a saved phone, or for directions outside 0..3. The command is built
        // from the direction word, the phone and the device's FH value, and the non-null assertion
        // means a null result throws.
        if (permissionLevel != 0 && "0" != camera?.getPermissionControl()) {
            return
        }
        if (handleSleepingState()) {
            return
        }
        if (Baby4App.data == null) {
            return
        }
        val phone = SpUtils.getString(activity, "PHONE")
        if (TextUtils.isEmpty(phone)) {
            return
        }
        if (direction < 0 || direction >= 4) {
            return
        }
        val data = Baby4App.data!!
        val command = when (direction) {
            0 -> "UP"
            1 -> "LEFT"
            2 -> "RIGHT"
            3 -> "DOWN"
            else -> "UP"
        }
        val baseCommand = DirectionCommandBuilder.buildDirectionCommand("37", command, phone, data.FH)!!
        sendCommand(baseCommand)
    }

    /**
     * sleepOn true asks to turn the camera off and sends "SET_SLEEP_MODE,1"; false sends 0. After
     * confirming, the states are re-queried and sound is switched on through
     * setSoundEnabled(true).
     */
    private fun showSleepModeDialog(sleepOn: Boolean) {
        val context = activity ?: return
        val message =
            context.resources.getString(if (sleepOn) R.string.camera_turn_off else R.string.camera_turn_on)
        CommonDialog.getOrCreate(activity).setContentAndColor(
            message,
            getColorCompat(
                        R.color.basis_black
                    )
        ).setCancelTextAndColor(
                resources.getString(R.string.Cancel),
                getColorCompat(R.color.basis_gray)
            ).setConfirmTextAndColor(
                resources.getString(R.string.confirm),
                getColorCompat(R.color.app_color)
            ).setListener(object : DialogActionListener {

                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    sendCommand(
                                "SET_SLEEP_MODE," + if (sleepOn) 1 else 0
                            )
                    queryDeviceStates()
                    applySound(true)
                }
            }).show()
    }

    private fun getColorCompat(colorRes: Int): Int {
        return activity.resources.getColor(colorRes, null)
    }

    /**
     * Shared accounts are refused. While sleeping, handleSleepingState shows its toast and nothing
     * else happens. Otherwise the music player opens if the camera is online.
     */
    private fun onMusicClick() {
        if (accountRole == 1) {
            showMessage(0, R.string.share_accout_no_permission)
        } else if (!handleSleepingState()) {
            if (isBabyStateOn()) {
                openMusicPlayer(HappyMusicPlayActivity::class.java)
            } else {
                showMessage(2, R.string.camera_connet)
            }
        }
    }

    /**
     * Shows the sleeping overlay and stops a running recording and intercom. Sound goes through
     * setSound3(true), and the controls become clickable again.
     */
    private fun showSleepingState() {
        hideThumbnail()
        babyStateLayout!!.visibility = View.VISIBLE
        controlLayout3!!.visibility = View.INVISIBLE
        deviceStateIcon!!.setImageResource(R.drawable.baby_device_sleeping_new)
        deviceStateIcon!!.isEnabled = false
        // Only owners see the sub-text that lets them wake the camera through
        // showSleepModeDialog(false).
        if (permissionLevel == 0) {
            deviceStateSubText!!.visibility = View.VISIBLE
            deviceStateText!!.text = resources.getString(R.string.baby_sleeping)
        } else {
            deviceStateText!!.text = resources.getString(R.string.baby_sleeping)
            deviceStateSubText!!.visibility = View.GONE
        }
        if (recording) {
            toggleRecording()
        }
        if (controlsVisible) {
            toggleIntercom()
        }
        hideFmTips()
        setSound3(true)
        setViewsClickable(true)
        updateLoadingViews(true)
    }

    /**
     * Reports device access with a source label, "accessDevice" by default. It does nothing
     * without a camera and needs an AppCompatActivity host.
     */
    private fun accessDevice(source: String = "accessDevice") {
        camera?.let { camera ->
            DeviceAccessUtils.accessDevice(activity as AppCompatActivity, camera.getDeviceId(), camera.getDeviceType(), camera.getOriginalUid(), source)
        }
    }

    /**
     * Starts the ring toward 100 and hides the baby-state overlay. It stops the current stream
     * through stopPlayback, then notifies Baby4App at once and again 500 ms later.
     */
    private fun showLiveView() {
        startProgress(100.0f)
        babyStateLayout!!.visibility = View.GONE
        controlLayout3!!.visibility = View.VISIBLE
        applySoundState(soundEnabled)
        stopPlayback()
        Baby4App.onLiveViewShown()
        handler?.postDelayed({ Baby4App.onLiveViewReady() }, 500L)
    }

    /**
     * In portrait a true argument shows the "press" speak icon; in landscape it shows the disabled
     * icon.
     */
    private fun updateSpeakIcon(muted: Boolean) {
        if (isLandscape) {
            fullSpeakButton!!.setImageResource(if (muted) R.drawable.live_view_iv_speak_disable else R.drawable.live_view_iv_speak_enable)
        } else {
            ivSpeakLegacy!!.setImageResource(if (muted) R.drawable.babypro_speak_press else R.drawable.babypro_speak_nonpress)
        }
    }

    /**
     * Density 0 asks Resources for the current configuration's density.
     */
    private fun getDrawableCompat(drawableRes: Int): Drawable? {
        return resources.getDrawableForDensity(drawableRes, 0, null)
    }

    /**
     * Only acts while the FM bar is visible. It resets both track labels to the FM tip and clears
     * the player's play info.
     */
    private fun hideFmTips() {
        if (fmButtonLayout?.visibility != View.VISIBLE) {
            return
        }
        fmButtonLayout!!.visibility = View.GONE
        batteryText?.setText(getString(R.string.baby_FM_tips))
        batteryLevelText?.setText(getString(R.string.baby_FM_tips))
        deviceController.clearPlayInfo()
    }

    /**
     * Only one notice dialog may exist; confirmDialog is never cleared here, so later calls return
     * early while it is set. The dialog cannot be cancelled by touch and reports through onResult.
     */
    private fun showNoticeDialog(
        title: String,
        description: String,
        cancelText: String,
        confirmText: String,
        url: String,
        md5: String
    ) {
        if (activity == null || !ActivityUtils.isActivityAlive(activity) || confirmDialog != null) {
            return
        }
        val dialog =
                AppUpdateDialog.newInstance(
                    title, description, cancelText, confirmText, url, md5,
                    this
                )
        confirmDialog = dialog
        dialog?.setCancelable(false)
        confirmDialog?.show(parentFragmentManager, "noticeDialog")
        hasPendingUpdate = false
    }

    /**
     * Stretches the control layer, the thumbnail and the monitor to fill the screen. It reloads
     * the thumbnail, switches views to landscape, and forces landscape and full-screen flags on
     * the activity. Update dialogs are dismissed, and the saved VideoScale (default 0) is applied
     * again.
     */
    private fun setFullScreen() {
        val dialog4 = controlLayout3!!.layoutParams
        dialog4.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog4.height = ViewGroup.LayoutParams.MATCH_PARENT
        controlLayout3!!.layoutParams = dialog4
        val dialog3 = fullscreenButton2!!.layoutParams
        dialog3.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog3.height = ViewGroup.LayoutParams.MATCH_PARENT
        fullscreenButton2!!.layoutParams = dialog3
        val dialog2 = monitorView!!.layoutParams
        dialog2.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog2.height = ViewGroup.LayoutParams.MATCH_PARENT
        monitorView!!.layoutParams = dialog2
        loadThumbnail()
        setFullscreen(true)
        getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        getActivity()?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        confirmDialog?.dismiss()
        firmwareDialog?.dismiss()
        applyVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0))
    }

    /**
     * Resets the guard card to its loading or sleeping text and hides the top line until
     * updateBabyStatus shows it again.
     */
    private fun updateLoadingViews(sleeping: Boolean) {
        babyGuardLoadIcon?.visibility = View.VISIBLE
        babyGuardImage?.visibility = View.GONE
        babyGuardTopText?.let { view ->
            view.text = ""
            view.visibility = View.INVISIBLE
        }
        babyGuardText?.text = getString(if (sleeping) R.string.baby_sleeping else R.string.baby_loading)
        alertTitleText?.text = getString(if (sleeping) R.string.baby_sleeping2 else R.string.baby_loading_title)
        alertTipsText?.text = getString(if (sleeping) R.string.baby_sleeping else R.string.baby_loading)
    }

    /**
     * The five-second WiFi dialog countdown is only started for counts below 30.
     */
    private fun startCountDown(retryCount: Int) {
        if (retryCount < 30) {
            countDownTimer.start()
        }
    }

    private var fullspeakButton: AppCompatImageView? = null

    private val wonderfulMomentList: MutableList<String> = Collections.synchronizedList(
        ArrayList()
    )

    private var isIntercomOn = false

    private var babyAge2: String? = null

    private var loadJob: Job? = null

    /**
     * Returns to portrait: closes the drawer and sizes the video to the screen width at 16:9, e.g.
     * a 1080 px width gives 607.5, stored as 607. The views are switched back, and the update
     * notice is shown if one is pending for an unseen version.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun enterFullscreen() {
        setDrawerState(false)
        val cfg = controlLayout3!!.layoutParams
        val scr = monitorView!!.layoutParams
        val w = resources.displayMetrics.widthPixels.toFloat()
        val h = w * 9f / 16f
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        cfg.width = w.toInt()
        cfg.height = h.toInt()
        scr.width = w.toInt()
        scr.height = h.toInt()
        controlLayout3!!.layoutParams = cfg
        monitorView!!.layoutParams = scr
        setFullscreen(false)
        val firmwareUrl: String? = babyAge2
        val previewUrl: String? = babyAge4
        if (hasPendingUpdate && !TextUtils.isEmpty(previewUrl) && !TextUtils.isEmpty(firmwareUrl)
            && !isLandscape && TextUtils.equals(firmwareUrl, previewUrl)
            && isVersionChanged(firmwareUrl)
        ) {
            val discoverText: String? = getString(com.bridarex.baby4.R.string.firmware_update_discover_new_version)
            showNoticeDialog(discoverText.orEmpty(), currentCmd.orEmpty(), babyAge4.orEmpty(), getString(com.bridarex.baby4.R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately), getString(com.bridarex.baby4.R.string.splash_screen_update_vertion_dialog_negative_button_later), getString(com.bridarex.baby4.R.string.firmware_version_no))
        }
    }

    /**
     * Marks the 4K tips as not to be shown again for this device; is4kTipsDisabled only checks
     * that the key exists.
     */
    private fun saveDeviceFlag() {
        val key = "BABY2_2K_" + camera?.deviceId
        SPUtils.getInstance("BABY2").put(key, true)
    }

    /**
     * Builds a looping slideshow from the saved image paths, 8000 ms per frame with 1500 ms fades,
     * on controlButton, and hides leftPanel.
     */
    private fun playWonderfulMoments() {
        leftPanel!!.visibility = View.GONE
        loadingAnimation = AnimationDrawable()
        try {
            for (imagePath in wonderfulMomentList) {
                // an unreadable file fails here and ends the loop in the catch below
                val bitmap: Bitmap = BitmapFactory.decodeFile(imagePath)
                loadingAnimation!!.addFrame(BitmapDrawable(
                    resources,
                    bitmap
                ), 8000)
                loadingAnimation!!.isOneShot = false
                loadingAnimation!!.setEnterFadeDuration(1500)
                loadingAnimation!!.setExitFadeDuration(1500)
                controlButton!!.setImageDrawable(loadingAnimation)
                loadingAnimation!!.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the version under the key that isVersionChanged compares against, so that version's
     * notice is not shown again.
     */
    private fun saveFirmwareVersion(version: String?) {
        val key = "BABY2_VER_" + camera?.deviceId
        SPUtils.getInstance("BABY2").put(key, version)
    }

    /**
     * Needs mounted external storage. The full-screen button flashes the highlight tint for 200
     * ms. The frame is saved to a new photo path, and the callback posts message 2 and tells the
     * media database about the file.
     */
    private fun takeSnapshot() {
        if (activity == null) return
        if (!ScreenUtils.isExternalStorageMounted()) {
            showMessage(0, com.bridarex.baby4.R.string.tips_no_sdcard)
            return
        }
        fullscreenButton?.imageTintList =
            ColorStateList.valueOf(activity.resources.getColor(com.bridarex.baby4.R.color.growth_tips_color, null))
        val snapPath = FilePathUtil.createPhotoFilePath(activity, camera?.deviceId)
        TencentIOT.getInstance().snapShot(
            monitorView!!, snapPath!!
        ) { _, _ ->
            val message = Message()
            message.what = 2
            handler?.sendMessage(message)
            MediaFileDBUtils.notifyImageChanged(snapPath)
        }
        fullscreenButton?.postDelayed({
            fullscreenButton?.imageTintList =
                    ColorStateList.valueOf(activity.resources.getColor(com.bridarex.baby4.R.color.white, null))
        }, 200)
    }

    private fun showShareDialog(deviceId: String?, nickname: String?) {
        activity?.let { activity ->
            accessDevice(deviceId ?: "")
        }
    }

    /**
     * Finishes the activity and sends an ordered broadcast to the float-window action within this
     * package. It carries the camera, the sound flag, the settings JSON and the device type.
     */
    private fun startFloatWindow() {
        activity?.finish()
        val intent = Intent()
        intent.action = "com.bridarex.cn.aiothd.action.FLOATWINDOW"
        intent.setPackage(activity?.packageName)
        val bundle = Bundle()
        bundle.putString("IOT-CAMERA", java.lang.String.valueOf(camera))
        bundle.putString("type", "tencent")
        bundle.putBoolean("isVolumeMute", soundEnabled)
        bundle.putString("settings", babyAge3)
        bundle.putString("deviceType", "baby4-tencent")
        intent.putExtras(bundle)
        activity?.sendOrderedBroadcast(intent, null)
        // The receiver unregisters itself once the broadcast reaches it.
        floatReceiverRegistered = false
    }

    /**
     * Every device command goes through this helper, addressed by Baby4App's productId and
     * deviceName, with useCache true unless a caller passes false.
     */
    private fun sendCommand(cmd: String?, useCache: Boolean = true) {
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId, Baby4App.deviceName,
            cmd, 0, useCache
        )
    }

    /**
     * Maps the saved index to a stream key: 0 gives "super/4k", 1 gives "high", 2 gives
     * "standard", and any other value gives "high" with the index unchanged. A missing value
     * counts as 1.
     */
    private fun getSaveQuality(): Pair<Int, String> {
        val mode: Int = MMKV.defaultMMKV().decodeInt("baby2_save_quality", 1)
        return when (mode) {
            0 -> Pair(mode, "super/4k")
            1 -> Pair(mode, "high")
            2 -> Pair(mode, "standard")
            else -> Pair(mode, "high")
        }
    }

    /**
     * Starting speech uses deviceKey as the uid and reports "intercom" as the access source;
     * stopping only stops speech. The speak icon is updated from the new state.
     */
    private fun toggleIntercom() {
        if (loadJob?.isActive == true) return
        // flip two-way audio, then keep the job alive for a second so repeated taps are ignored
        loadJob = lifecycleScope.launch(Dispatchers.Main) {
            setMonitoringFlag(!isIntercomOn)

            if (isIntercomOn) {
                activity?.let {
                    TencentIOT.getInstance()
                        .startSpeech(it, getUidValue() ?: "", 0)
                }
                setDeviceStatusText("intercom")
            } else {
                TencentIOT.getInstance()
                    .stopSpeech(getUidValue() ?: "")
            }

            invokeSetSleep(isIntercomOn)
            delay(1000L)
            cancel()
        }
    }

    /**
     * Asks for OTA content for the camera's device type. Code 500713 sends the user to login. On
     * success it keeps the version from versionNum and stores the content with each "｜" turned
     * into a line break.
     */
    private fun checkFirmwareUpdate(deviceTypeId: String?) {
        if (activity == null) return

        val API: String = ServerConfig.getServerPath("ota/ota/getOtaContent", 0)

        val params = UrlParamUtil.toDataMap(
            DeviceRequestParams.signDeviceType("" + camera?.deviceType))
        OkHttp3Utils.getInstance().post(API,
            params, object : JsonCallback<UpdateContentBean?>() {
                var version: String? = null

                override fun onError(call: Call, e: IOException) {
                }

                override fun onSuccess(bean: UpdateContentBean?) {
                    if (bean == null) {
                        return
                    }
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(activity, true, true)
                    } else if (1 == bean.is_success) {
                        bean.data
                            ?.let {
                                // the version is the part between the first '.' and ".zip"
                                if (it.versionNum.contains(".zip")) {
                                    version = it.versionNum.substring(
                                        it.versionNum.indexOf(".") + 1,
                                        it.versionNum.indexOf(".zip"))
                                }
                                if (it.content.isNotEmpty()) {
                                    setDeviceName(it.content.replace(
                                        "｜", "\n", false))
                                    // The notice is shown only in portrait, when the device alias
                                    // equals the server version and that version differs from the
                                    // one stored by saveFirmwareVersion. Otherwise sound is
                                    // switched on.
                                    if (!isNewSpeakLayout()
                                        && !TextUtils.isEmpty(deviceTypeId)
                                        && !TextUtils.isEmpty(version)
                                        && TextUtils.equals(deviceTypeId, version)
                                        && isVersionChanged(deviceTypeId)
                                    ) {
                                        showNoticeDialog(
                                            activity.getString(com.bridarex.baby4.R.string.firmware_update_discover_new_version),
                                            getCurrentVersion(), version.orEmpty(), activity.getString(com.bridarex.baby4.R.string.firmware_download_final), activity.getString(com.bridarex.baby4.R.string.dialog_permission_cancel), activity.getString(com.bridarex.baby4.R.string.firmware_version_no))
                                    } else {
                                        setSoundEnabled2(true)
                                    }
                                }
                            }
                    }
                }
            })
    }

    private var aiFunctionText: MarqueeTextView? = null

    private var settingsButton: AppCompatImageView? = null

    private var ownerOnlyText: TextView? = null

    private var reviewTipsText: TextView? = null

    /**
     * Permission JSON copied from the camera; it feeds checkWatchPermission, applyPermission and
     * the float-window bundle.
     */
    private var cameraSettings: String? = null

    // 初始状态标记
    private var isRetrying = false   // 重连标记

    /**
     * Set from YSGN in updateDeviceState; every action guarded by handleSleepingState is refused
     * while it is true.
     */
    private var isSleeping = false

    private val retryTimer = TencentTimer()

    /**
     * s is the state ("0", "1", "2"), s1 the event and s2 the face-init flag. The event, when
     * known, overrides the state's type and message. In AI mode "0", with a state and no event,
     * the face-init flag picks a face variant, e.g. s "1", s1 "", s2 "1" gives GUARDING_FACE_1
     * with the running tip in the second color.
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
        val device = Baby4App.data
        val curAIMode = device?.curAIMode.toString()

        // Face occlusion hints only apply in sleep AI mode without a current event
        if (curAIMode == "0" && s.isNotEmpty() && s1.isEmpty()) {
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

        // The animation only restarts when the type changes, so repeated SEI reports of the same
        // state do not restart it.
        if (locBabyType != this.babyType) {
            this.babyType = locBabyType
            activity?.let { activity ->
                babyGuardImage?.let { image ->
                    image.playBabyAnimation(activity, locBabyType)
                }
            }
        }

        if (locMessage != this.deviceModel) {
            babyGuardText?.text = locMessage
        }

        // The top line is hidden whenever no tip text was chosen.
        babyGuardTopText?.apply {
            setTextColor(aiLineColor)
            text = aiModeTipsText
            visibility = if (aiModeTipsText.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Ticks every second. While awake and with the countdown armed by render, five ticks refresh
     * the AI mode text on the main thread and disarm the countdown by setting -1.
     */
    private fun startAutoTimer() {
        retryTimer.start(0L, 1000L) {
            if (!isSleeping && autoTimerCount != -1) {
                autoTimerCount++
                // After five ticks, refresh the AI mode state on the main thread
                if (autoTimerCount == 5) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        autoTimerCount = -1
                        updateAiModeText()
                    }
                }
            }
        }
    }

    /**
     * Owners only. It disables the FM card and opens the settings page through mainResultLauncher
     * so a rename comes back. It also hides the thumbnail, turns sound on and closes the drawer.
     */
    private fun openBabySetting() {
        if (permissionLevel != 0) {
            if (mContext == null) return
            showMessage(0, R.string.account_authorization)
            return
        }
        setPlayEnabled(false)
        val bundle = Bundle().apply {
            putString("FLAG_AROUT", "BABYCAM")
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

    private fun stopLoadingAnimation() {
        loadingAnimation?.stop()
        loadingAnimation = null
    }

    /**
     * Builds the AI mode label and a list of enabled features for modes 0, 1 and 3, each feature
     * followed by the separator that is trimmed at the end. An unknown mode clears the icon.
     * curAIMode must be numeric, because toInt throws otherwise.
     */
    private fun updateAiModeText() {
        val data = Baby4App.data ?: return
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
                // With BLOCK_MODE "0", the face item needs only a non-empty BLOCK_TYPE other than
                // "0"; any other block mode also needs SLEEP_TRACKING "1".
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
        // Setting the text again would restart the marquee, so the text is only replaced when it
        // changed.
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
     * Builds the device key, with "<productId>/<deviceName>" as the fallback, copies the
     * permission values, and shows the camera name or the default title. Shared accounts lose the
     * owner-only views and the direction pad unless permissionControl is "0", and their
     * permissions come from cameraSettings. Owners get the owner views after 500 ms.
     */
    private fun bindDeviceInfo() {
        var key = Baby4App.getDeviceKey()
        if (key.length == 0) {
            key = "${camera?.productId}/${camera?.deviceName}"
        }
        deviceKey = key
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
        // The drawer's direction controls are allowed for owners, or for shared accounts whose
        // permissionControl is "0".
        drawer.permissionStatus = permissionLevel == 0 || "0" == camera?.permissionControl
        if (permissionLevel != 0) {
            ownerOnlyText!!.visibility = View.GONE
            settingsButton!!.visibility = View.GONE
            dividerView!!.visibility = View.VISIBLE
            val params = dividerView!!.layoutParams as RelativeLayout.LayoutParams
            params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
            dividerView!!.layoutParams = params
            reviewTipsText!!.visibility = if ("0" != camera?.permissionReview) View.GONE else View.VISIBLE
            if ("0" != camera?.permissionControl) {
                controlView!!.visibility = View.GONE
            }
            applySettings(cameraSettings)
        } else {
            ownerOnlyText?.postDelayed({ ownerOnlyText?.visibility = View.VISIBLE }, 500L)
            settingsButton?.postDelayed({ settingsButton?.visibility = View.VISIBLE }, 500L)
            dividerView?.postDelayed({ dividerView?.visibility = View.GONE }, 500L)
        }
        val bundle = arguments ?: return
        babyAge = bundle.getString("babyAge")
    }

    /**
     * Elderly mode switches the layout and skips the mode-specific cards. Otherwise the defaults
     * are restored first and babyMode 1, 2 or 3 hides or shows cards on top of them, with modes 1
     * and 2 using the compact video card.
     */
    private fun updateActivityUI() {
        if (DisplayModeHelper.isElderlyMode()) {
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
     * The first call shows the thumbnail and the loading ring and starts the ticks; later calls
     * return until hideThumbnail clears isRetrying.
     */
    private fun startProgress(f1: Float) {
        if (this.isRetrying) return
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

        // Every 40 ms (25 times a second) message 4 is posted with the target f1, against a
        // maximum of 100.
        connectTimer.start(0L, 40L) {
            sendProgressMessage(f1)
        }
    }

    private var backButton: AppCompatImageView? = null

    private var localVoiceButton: AppCompatImageView? = null

    private var isCameraOn = false

    // Text resources for the quality options, indexed by the saved quality value
    private val qualityTextIds = intArrayOf(
        R.string.baby_monitor_resolution_4k, R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    /**
     * Saves the index, so the next getSaveQuality and checkWatchPermission use it, and relabels
     * both quality buttons. Indices outside 0..2 fail on the array lookup.
     */
    private fun setQuality(i2: Int) {
        MMKV.defaultMMKV().encode("baby2_save_quality", i2)
        qualityIndex = i2
        modeButton!!.setText(qualityTextIds[i2])
        qualityButton!!.setText(qualityTextIds[i2])
    }

    private fun sendProgressMessage(progress: Float) {
        val message = Message()
        message.what = 4
        message.obj = progress
        handler?.sendMessage(message)
    }

    private fun refreshSleepIconVisibility() {
        sleepIcon?.visibility = if (DisplayModeHelper.isElderlyMode()) View.GONE else View.VISIBLE
    }

    /**
     * Applies the latest Baby4App.data to the views. It updates the AI mode, sleep state, firmware
     * checks and stored version, the SD card views and dialog, the mask icon, the WiFi signal, FM
     * timing and the music switch.
     */
    private fun updateDeviceState() {
        val data = Baby4App.data ?: return
        // Mode changes, and every GetAIMode reply, store the new mode on the camera and post
        // message 9 to rebind the device info.
        if ("GetAIMode" == data.REQUEST_CMD || camera == null || camera!!.babyMode != data.curAIMode.toInt()) {
            camera?.setBabyMode(data.curAIMode.toInt())
            handler?.sendEmptyMessage(9)
        }
        updateAiModeText()
        setSleepViewState("1" == data.YSGN)
        handler?.sendEmptyMessage(12)
        // Only CHECK_UPDATE and CHECK_ONLINE replies carry firmware data. Owners with FIRMWARE "1"
        // get the update marker and an OTA content request; anyone else runs the version check
        // once isFirmwareChecked is false.
        if ("CHECK_UPDATE" == data.REQUEST_CMD || "CHECK_ONLINE" == data.REQUEST_CMD) {
            cameraTag = data.FIRMWARE
            if ("1" == cameraTag && permissionLevel == 0) {
                backgroundImage!!.visibility = View.VISIBLE
                if (!deviceAlias.isNullOrEmpty()) checkFirmwareUpdate(deviceAlias)
            } else {
                backgroundImage!!.visibility = View.GONE
                if (!isFirmwareChecked) checkAppUpdate()
            }

            if (data.VER.isNotEmpty()) {
                val currentCamera = Baby4App.camera
                val key = "baby_firmware_version_30_" + currentCamera?.deviceId
                val version: String
                // VER like "20230101/105" gives the alias "20230101" and the version "105";
                // without "/" the whole VER is the version. The version is saved in MMKV under a
                // per-device key.
                if (data.VER.contains("/")) {
                    deviceAlias = data.VER.substringBefore("/")
                    version = data.VER.substringAfterLast("/")
                } else {
                    version = data.VER
                }
                MMKV.defaultMMKV().encode(key, version)
                if (TextUtils.isEmpty(SpUtils.getString(activity, camera?.deviceId)))
                    showShareDialog(data.VER, data.DEVID)
            }
        }

        // Without an SD problem the cover is hidden and the divider is sized for shared accounts.
        // With SD_STATE "1" or "2" the cover shows and either the divider or the name margin
        // shrinks to 20dp.
        if ("1" != data.SD_STATE && "2" != data.SD_STATE) {
            coverImage!!.visibility = View.GONE
            if (permissionLevel != 0) {
                dividerView!!.visibility = View.VISIBLE
                var layoutParams = dividerView!!.layoutParams as RelativeLayout.LayoutParams
                layoutParams.width = resources.getDimensionPixelSize(R.dimen.dp_45)
                dividerView!!.layoutParams = layoutParams
            } else dividerView!!.visibility = View.GONE
        } else {
            coverImage!!.visibility = View.VISIBLE
            dividerView!!.visibility = View.VISIBLE
            var layoutParams2: RelativeLayout.LayoutParams? = null
            if (permissionLevel != 0) {
                layoutParams2 = dividerView!!.layoutParams as RelativeLayout.LayoutParams
                layoutParams2.width = resources.getDimensionPixelSize(R.dimen.dp_20)
                dividerView!!.layoutParams = layoutParams2
            } else {
                layoutParams2 = cameraNameView!!.layoutParams as RelativeLayout.LayoutParams
                layoutParams2.leftMargin = resources.getDimensionPixelSize(R.dimen.dp_20)
                cameraNameView!!.layoutParams = layoutParams2
            }
        }

        if (data.DRAW_MASK.isNotEmpty()) {
            val drawableId = if ("1" == data.DRAW_MASK) R.drawable.set_open_icon
            else R.drawable.set_shut_icon
            drawMaskIcon?.background = resources.getDrawableForDensity(drawableId, 0, null)
        }

        checkSdCardDialog()
        updateSignalFromState(data.WIFI_SIGNAL)
        deviceController.fmMode = data.FM_MODE
        deviceController.endPlayTime = data.END_PLAYTIME
        updateMusicState(data.MUSIC_APPEASING, data.APPEASE)
    }

    /**
     * Starts the AI-mode countdown timer. Without a network it only shows a toast. Otherwise it
     * shows the ring, loads the wonderful moments, connects and starts the stream through
     * checkWatchPermission, and restores the sound and speak state.
     */
    private fun startLive() {
        audioOn = false
        startAutoTimer()
        val fragmentActivity = activity ?: return
        if (!ScreenUtils.isNetworkConnected(fragmentActivity)) {
            showMessage(0, R.string.no_net)
            return
        }
        startProgress(100.0f)
        loadMarvellousInfo()
        checkWatchPermission()
        setSound3(soundEnabled)
        updateSpeakIcon(controlsVisible)
        setPlayEnabled(true)
    }

    private fun hideDividerView() {
        dividerView?.visibility = View.GONE
    }

    /**
     * The argument is true in elderly mode. Most controls are hidden, the face card grows from
     * 103dp to 200dp, and the voice, speak and menu buttons are moved into the bottom bar.
     */
    private fun applyLayoutMode(isNight: Boolean) {
        controlBar?.visibility = if (isNight) View.GONE else View.VISIBLE
        cardElderlyFm?.visibility = if (isNight) View.VISIBLE else View.GONE
        controlLayout?.visibility = if (isNight) View.INVISIBLE else View.VISIBLE
        lullabyCard?.visibility = if (isNight) View.GONE else View.VISIBLE
        rootView?.findViewById<LinearLayout?>(R.id.secondLayout)?.visibility =
            if (isNight) View.GONE else View.VISIBLE
        recordButton?.visibility = if (isNight) View.GONE else View.VISIBLE
        fullSnapshotButton?.visibility = if (isNight) View.GONE else View.VISIBLE
        nightIcon?.visibility = if (isNight) View.GONE else View.VISIBLE
        fullscreenButton?.visibility = if (isNight) View.GONE else View.VISIBLE
        lightIcon?.visibility = if (isNight) View.GONE else View.VISIBLE
        localVoiceButton?.visibility = if (isNight) View.GONE else View.VISIBLE
        musicCheckText?.visibility = if (isNight) View.GONE else View.VISIBLE
        elderlyMusicCheckText?.visibility = if (isNight) View.GONE else View.VISIBLE
        rootView?.findViewById<View?>(R.id.musicLine)?.visibility =
            if (isNight) View.GONE else View.VISIBLE
        rootView?.findViewById<View?>(R.id.musicElderlyLine)?.visibility =
            if (isNight) View.GONE else View.VISIBLE
        scrollView?.setPadding(0, 0, 0, if (isNight) 100 else 0)
        val layoutParams = faceCard?.layoutParams as ConstraintLayout.LayoutParams?
        if (layoutParams != null) {
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                layoutParams.height = ScreenUtils.dpToPx(fragmentActivity, (if (isNight) 200 else 103).toFloat())
                faceCard?.layoutParams = layoutParams
            }
        }
        if (isNight) {
            bottomBarLayout?.removeAllViews()
            bottomBarLayout?.addView(voiceButton)
            bottomBarLayout?.addView(ivSpeakLegacy)
            bottomBarLayout?.addView(controlButton2)
            sleepIcon?.visibility = View.GONE
        }
    }

    /**
     * Stops the one-second AI-mode timer and disarms its countdown.
     */
    private fun resetTimer() {
        retryTimer.stop()
        autoTimerCount = -1
        isCameraOn = false
    }

    /**
     * Synchronized so that calls from different threads send their six queries as one batch. The
     * mode comes from the device data, then from the camera, then defaults to 0.
     */
    @Synchronized
    private fun queryDeviceStates() {
        sendCommand("GET_4K_Enable")
        sendCommand("CHECK_ONLINE")
        val data = Baby4App.data
        val mode = data?.curAIMode ?: camera?.babyMode ?: 0
        sendCommand("AIModePage,$mode")
        sendCommand("GetAIMode")
        sendCommand("GET_MP3_PLAYINFO")
        sendCommand("GET_PWM_LED")
    }

    /**
     * Only the parlor FM card is switched; it is turned off while another page opens and on again
     * when the live view starts.
     */
    private fun setPlayEnabled(e: Boolean) {
        cardFmParlor!!.apply {
            isEnabled = e
            isClickable = e
            isFocusable = e
        }
    }

    private fun stopTimerTask() = connectTimer.stop()

    /**
     * faceCard first gets the fragment as its listener and then clickListener; a View keeps only
     * its last click listener, so clickListener handles faceCard taps. Controls start unclickable
     * until a frame arrives.
     */
    private fun bindClickListeners() {
        backIcon!!.visibility = View.VISIBLE
        fullLightIcon!!.visibility = View.VISIBLE
        backButton!!.setOnClickListener(this)
        backIcon!!.setOnClickListener(this)
        fullLightIcon!!.setOnClickListener(this)
        modeButton!!.setOnClickListener(this)
        nightIcon!!.setOnClickListener(this)
        ivSpeakLegacy!!.setOnClickListener(this)
        voiceButton!!.setOnClickListener(this)
        monitorView!!.setOnSurfaceRenderListener(this)
        fullscreenButton!!.setOnClickListener(this)
        musicCheckText!!.setOnClickListener(this)
        elderlyMusicCheckText!!.setOnClickListener(this)
        controlButton2!!.setOnClickListener(this)
        backButton2!!.setOnClickListener(this)
        deviceStateIcon!!.setOnClickListener(this)
        faceCard!!.setOnClickListener(this)
        sleepIcon!!.setOnClickListener(this)
        batteryText2!!.setOnClickListener(this)
        setViewsClickable(false)
        cameraIcon!!.setOnClickListener(this)
        recordButton!!.setOnClickListener(this)
        fullFloatWindowButton!!.setOnClickListener(this)
        fullSpeakButton!!.setOnClickListener(this)
        qualityButton!!.setOnClickListener(this)
        videoScaleButton!!.setOnClickListener(this)
        fullSnapshotButton!!.setOnClickListener(this)
        cardFmParlor!!.setOnClickListener(this)
        alarmCard!!.setOnClickListener(this)
        cardElderlyFm!!.setOnClickListener(this)
        sleepCard!!.setOnClickListener(this)
        controlLayout2!!.setOnClickListener(this)
        bottomControlLayout!!.setOnClickListener(this)
        bottomBarLayout!!.isFocusable = false
        resetMenuButton!!.setOnClickListener(this)
        fenceMenuButton!!.setOnClickListener(this)
        deviceStateSubText!!.setOnClickListener(this)
        lullabyCard!!.setOnClickListener(this)
        cardFm!!.setOnClickListener(this)
        bottomBar!!.setOnClickListener(this)
        albumCard!!.setOnClickListener(this)
        lightIcon!!.setOnClickListener(this)
        localVoiceButton!!.setOnClickListener(this)
        faceCard!!.setOnClickListener(clickListener)
        controlLayout!!.setOnClickListener(clickListener)
        setupDrawerCallback()
        setupControlListeners()
        monitorView!!.setOnClickListener { onCloseClick(it) }
        monitorView?.setOnLongClick { x, y -> onDragged(x, y) }
        helpText!!.setOnClickListener { onHelpClick(it) }
    }

    //功能卡片
    private var videoCard: CardView? = null

    private var fullBackButton: AppCompatImageView? = null

    private var fullHumidity: TextView? = null

    private var watchTimeId: String? = null

    private var isOnline = false

    private var surfaceRendered = false

    private var forceSoundMode = 0

    // 权限（1=允许 0=不允许）
    private var musicPermission = 0

    private var marvellousPermission = 0

    private var collectPermission = 0

    private var allowSpeakPermission: Int = 0

    /**
     * Enables or disables taps on every live control in both orientations together; message 661
     * and showSleepingState turn them on.
     */
    private fun setViewsClickable(isClickable: Boolean) {
        sleepIcon?.isClickable = isClickable
        nightIcon?.isClickable = isClickable
        fullscreenButton?.isClickable = isClickable
        ivSpeakLegacy?.isClickable = isClickable
        voiceButton?.isClickable = isClickable
        lightIcon?.isClickable = isClickable
        controlButton2?.isClickable = isClickable
        backButton?.isClickable = isClickable
        modeButton?.isClickable = isClickable
        backIcon?.isClickable = isClickable
        fullSnapshotButton?.isClickable = isClickable
        fullSpeakButton?.isClickable = isClickable
        recordButton?.isClickable = isClickable
        fullLightIcon?.isClickable = isClickable
        localVoiceButton?.isClickable = isClickable
        fullFloatWindowButton?.isClickable = isClickable
        qualityButton?.isClickable = isClickable
    }

    /**
     * A running recording and intercom are stopped before the stream, so the recording is
     * finalized and speech is released.
     */
    private fun stopPlayback() {
        if (recording) toggleRecording()
        if (controlsVisible) {
            updateSpeakIcon(false)
            TencentIOT.getInstance().stopSpeech(deviceKey ?: "")
            controlsVisible = false
        }
        TencentIOT.getInstance().stopStream()
    }

    /**
     * Loads the saved thumbnail for this device into the background view if the file checks out. A
     * failure while setting the bitmap is swallowed by runCatching.
     */
    private fun loadThumbnail() {
        val context = hostActivity
        val thumbPath = SimThumbnailUtils.getThumbnailFilePath(
            context,
            camera?.deviceType ?: 30,
            camera?.getDeviceId() ?: ""
        )
        SimThumbnailUtils.checkThumbnailFile(thumbPath) { valid ->
            if (valid) {
                SimThumbnailUtils.getThumbnail(thumbPath) { bitmap ->
                    runCatching {
                        fullscreenButton2?.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    /** 隐藏缩略图与加载布局 */
    private fun hideThumbnail() {
        // The thumbnail stays for one more second so the first frame can appear behind it. The
        // loading state ends at once.
        fullscreenButton2?.postDelayed({
            fullscreenButton2?.visibility = View.GONE
        }, 1000)
        isRetrying = false
        loadingLayout!!.visibility = View.GONE

        stopTimerTask()
    }

    /**
     * Runs when the fragment is hidden. Unless sleeping, it saves a thumbnail before stopping the
     * stream, then clears pending work, the drawer, the animation and handler messages, and
     * detaches the monitor.
     */
    private fun releaseResources() {
        resetTimer()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        if (!isSleeping) takeSnapshot2()
        stopPlayback()
        pendingCommands.clear()
        hideThumbnail()
        contentLayout!!.visibility = View.GONE
        setDrawerState(false)
        setViewsClickable(false)
        stopLoadingAnimation()
        handler?.removeCallbacksAndMessages(null)
        hostActivity?.let { fullscreenButton2?.setImageDrawable(null) }
        monitorView?.detach()
    }

    /**
     * Keeps the receiver from being registered twice and lets onDestroy unregister only what was
     * registered.
     */
    private var floatReceiverRegistered = false

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerFloatReceiver() {
        if (floatReceiverRegistered) return
        val filter = IntentFilter().apply {
            addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW")
        }
        // From Android 13 the register call takes an explicit export flag, and RECEIVER_NOT_EXPORTED
        // keeps other apps' broadcasts from the receiver. Older versions use the two-argument
        // form, which the lint suppression covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity()?.registerReceiver(
                FloatWindowReceiver.getInstance(),
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            getActivity()?.registerReceiver(FloatWindowReceiver.getInstance(), filter)
        }
        floatReceiverRegistered = getActivity() != null
    }

    /**
     * 更新哭声安抚音乐开关状态 UI，两项均为 "1" 时显示为开
     */
    private fun updateMusicState(collectStatus: String?, isMarvellousStatus: String?) {
        // Both the MUSIC_APPEASING and APPEASE values must be "1" for the switch to show as on;
        // any other mix, including null, shows off.
        if (collectStatus == "1" && isMarvellousStatus == "1") {
            musicCheckText?.setTextColor(getColorCompat(R.color.personal_text_green_color))
            elderlyMusicCheckText?.setTextColor(getColorCompat(R.color.personal_text_green_color))
            musicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getDrawableCompat(R.drawable.baby2_ic_music_open),
                null,
                null
            )
            elderlyMusicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getDrawableCompat(R.drawable.baby2_ic_music_open),
                null,
                null
            )
            musicCheckText?.text = (getString(R.string.cry_music_appeasing) + "\n" + "开")
            elderlyMusicCheckText?.text = (getString(R.string.cry_music_appeasing) + "·" + "开")
            fmParlorCheckIcon?.background = getDrawableCompat(R.drawable.set_open_icon)
        } else {
            musicCheckText?.setTextColor(getColorCompat(R.color.personal_text_gray_color))
            musicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getDrawableCompat(R.drawable.baby2_ic_music_close),
                null,
                null
            )
            musicCheckText?.text = (getString(R.string.cry_music_appeasing) + "\n" + "关")
            elderlyMusicCheckText?.setTextColor(getColorCompat(R.color.personal_text_gray_color))
            elderlyMusicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getDrawableCompat(R.drawable.baby2_ic_music_close),
                null,
                null
            )
            elderlyMusicCheckText?.text = (getString(R.string.cry_music_appeasing) + "·" + "关")
            fmParlorCheckIcon?.background = getDrawableCompat(R.drawable.set_shut_icon)
        }
    }

    /** 绑定横屏控件 */
    private fun bindFullscreenViews() {
        fullFloatWindowButton = rootView?.findViewById(R.id.full_float_window)
        bottomControlLayout = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        controlLayout2 = rootView?.findViewById(R.id.rl_fullscreen_title)
        fullSnapshotButton = rootView?.findViewById(R.id.btn_full_snapshot)
        recordButton = rootView?.findViewById(R.id.btn_full_videoRecord)
        fullLightIcon = rootView?.findViewById(R.id.fullLightView)
        fullSpeakButton = rootView?.findViewById(R.id.btn_full_speak)
        localVoiceButton = rootView?.findViewById(R.id.btn_local_voice)
        qualityButton = rootView?.findViewById(R.id.qualitychange_bt)
        videoScaleButton = rootView?.findViewById(R.id.videoScale)
        fullRecordTimeText = rootView?.findViewById(R.id.fullRecord_time)
        fullRecordLayout = rootView?.findViewById(R.id.fullRecord_layout)
        fullBackButton = rootView?.findViewById(R.id.fullback_video)
        controlView = rootView?.findViewById(R.id.landscapeControl)
        fullTemperature = rootView?.findViewById(R.id.fullTemperature)
        fullHumidity = rootView?.findViewById(R.id.fullHumidity)
        videoScaleButton?.visibility = View.VISIBLE
    }

    /** 设置声音开关，forceSoundMode 非 0 时始终打开声音 */
    private fun setSoundEnabled(enable: Boolean) {
        // The icon follows the requested value even when forceSoundMode keeps audio on.
        if (forceSoundMode != 0) {
            audioOn = true
        } else {
            audioOn = enable
        }
        TencentIOT.getInstance().setSound(audioOn)
        updateSoundIcon(enable)
    }

    /** 切换清晰度，录像中不允许切换 */
    private fun changeQuality(quality: Int) {
        if (recording && hostActivity != null) {
            showTip(2, R.string.live_view_record_resolution_block)
            return
        }
        // Choosing 4K opens the 4K dialog when 4K isn't available or masking is on; otherwise
        // every index switches at once. Changes are refused during a recording.
        if (quality == 0) {
            if (!highQuality) {
                showQualityLimitTip()
            } else if (!canUseHighQuality()) {
                showQualityUpgradeDialog()
            } else {
                switchQuality(0)
            }
        } else {
            switchQuality(quality)
        }
    }

    /**
     * Guide pages are shown at most once under the "Baby4DeviceGuide" label. The sleep card page
     * is only added outside elderly mode for babyMode 0 or 3.
     */
    private fun showGuide() {
        if (isHidden) return
        val shape = HighLight.Shape.ROUND_RECTANGLE
        val sleepPage = GuidePage.newInstance()
            .addHighLight(sleepCard, shape, 35, 0, RelativeGuide(R.layout.baby4_view_guide_sleep, Gravity.TOP))
        val momentPage = GuidePage.newInstance()
            .addHighLight(momentCard, shape, 35, 0, RelativeGuide(R.layout.baby4_view_guide_moment, Gravity.TOP))
        val activity = getActivity()
        if (activity != null && !activity.isFinishing) {
            val builder = NewbieGuide.with(getActivity())
            builder.setLabel("Baby4DeviceGuide")
            builder.alwaysShow(false)
            // 睡眠卡片引导只在模式 0 或 3 下显示
            if (!DisplayModeHelper.isElderlyMode()) {
                if (camera?.babyMode == 0 || camera?.babyMode == 3) {
                    builder.addGuidePage(sleepPage)
                }
            }
            builder.addGuidePage(momentPage)
            builder.show()
        }
    }

    /**
     * Each permission becomes 1 when its bean value is non-zero and 0 otherwise; empty JSON sets
     * all four to 0. onClick refuses speaking whenever allowSpeakPermission is not 0.
     */
    private fun applyPermission(json: String?) {
        if (!TextUtils.isEmpty(json)) {
            val bean = Gson().fromJson(json, SetPermissionBean::class.java)
            musicPermission = if (bean.music != 0) 1 else 0
            marvellousPermission = if (bean.marvellous != 0) 1 else 0
            allowSpeakPermission = if (bean.allowSpeak != 0) 1 else 0
            collectPermission = if (bean.collect != 0) 1 else 0
        } else {
            musicPermission = 0
            marvellousPermission = 0
            allowSpeakPermission = 0
            collectPermission = 0
        }
    }

    /** 截取当前画面作为设备缩略图 */
    private fun takeSnapshot2() {
        // Saved on hide so loadThumbnail can show the last frame next time. It needs mounted
        // external storage and an attached activity.
        if (ScreenUtils.isExternalStorageMounted()) {
            hostActivity?.let { context ->
                val thumbPath = SimThumbnailUtils.getThumbnailFilePath(
                    context,
                    camera?.deviceType ?: 30,
                    camera?.getDeviceId() ?: ""
                )
                TencentIOT.getInstance().snapShot(monitorView!!, thumbPath) { _, _ ->
                    SimThumbnailUtils.saveThumbnail(thumbPath)
                }
            }
        }
    }

    private fun updateLightState(data: LightData?) {
        if (data != null && 1 == data.enable) {
            lightOn = true
            lightIcon?.setImageResource(R.drawable.baby4_icon_light_on)
            fullLightIcon?.setImageResource(R.drawable.baby4_fullscreen_icon_light_on)
        } else {
            lightOn = false
            lightIcon?.setImageResource(R.drawable.baby4_icon_light_off)
            fullLightIcon?.setImageResource(R.drawable.baby4_fullscreen_icon_light_off)
        }
    }

    /** 调整视频卡片尺寸：紧凑时固定高度，否则按 16:9 */
    private fun adjustVideoCardLayout(compact: Boolean) {
        // In 16:9 mode the height is 0 and the dimension ratio lets ConstraintLayout derive the
        // height from the width.
        val params = videoCard!!.layoutParams as ConstraintLayout.LayoutParams
        val iconParams = cameraIcon!!.layoutParams as ConstraintLayout.LayoutParams
        if (compact) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ScreenUtils.dpToPx(getActivity(), 103f)
            iconParams.topMargin = ScreenUtils.dpToPx(getActivity(), 10f)
            iconParams.bottomMargin = ScreenUtils.dpToPx(getActivity(), 10f)
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = 0
            params.dimensionRatio = "h,16:9"
            iconParams.topMargin = ScreenUtils.dpToPx(getActivity(), 25f)
            iconParams.bottomMargin = ScreenUtils.dpToPx(getActivity(), 25f)
        }
        videoCard!!.layoutParams = params
        cameraIcon!!.layoutParams = iconParams
    }

    /**
     * An expired watch time finishes the host activity.
     */
    private fun checkWatchTime() {
        WatchTimeUtils.checkWatchTime(watchTimeId) { onWatchTimeChecked(it) }
    }

    val controlListener: Function1<Int, Unit> = onControlCallback

    private fun setupDrawerCallback() {
        drawerLayout!!.setOnDragCallback(object : VerticalDrawerControlLayout.DragCallback {
            // An offset of 0 means the drawer is closed: autoPlay goes back to true and the menu
            // icon and bar background return to the closed look; any other offset shows the open
            // look. Drags are ignored in landscape.
            override fun onProgress(slideOffset: Float) {
                if (isNewSpeakLayout(this@Baby4DeviceFragment)) return
                if (context == null) return
                if (slideOffset == 0.0f) {
                    setAutoPlay(this@Baby4DeviceFragment, true)
                    getSnapshotView(this@Baby4DeviceFragment)!!.setImageResource(R.drawable.babypro_menu_unselect)
                    getProgressLayout(this@Baby4DeviceFragment)!!.background =
                        loadDrawable(this@Baby4DeviceFragment, R.drawable.shape_ractangle_bottom_witer_rad15)
                } else {
                    setAutoPlay(this@Baby4DeviceFragment, false)
                    getSnapshotView(this@Baby4DeviceFragment)!!.setImageResource(R.drawable.babypro_menu_select)
                    getProgressLayout(this@Baby4DeviceFragment)!!
                        .setBackgroundColor(getResolvedColor(this@Baby4DeviceFragment, R.color.white))
                }
            }
        })
    }

    /**
     * Shows the FM bar and "playing" text with babyAge as the item name in both labels, then
     * starts the player. The text is skipped when babyAge is empty.
     */
    private fun showPlayingStatus() {
        sendCommand("CHECK_ONLINE")
        fmButtonLayout?.visibility = View.VISIBLE
        if (!babyAge.isNullOrEmpty()) {
            batteryText?.text = resources.getString(R.string.device_playing) + babyAge
            marqueeText(batteryText)
            batteryLevelText?.text = resources.getString(R.string.device_playing) + babyAge
            marqueeText(batteryLevelText)
        }
        deviceController.play(babyAge)
    }

    /**
     * Both record buttons are disabled while recording; message 91 enables them again at the third
     * second. The time goes to errorText in landscape and to clockText in portrait.
     */
    private fun updateRecordingView(isRecording: Boolean, timeText: String) {
        nightIcon!!.setEnabled(!isRecording)
        recordButton!!.setEnabled(!isRecording)
        if (isLandscape) {
            errorText!!.text = timeText
            fullRecordLayout!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            recordButton!!.setImageResource(if (isRecording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable)
        } else {
            clockText!!.text = timeText
            playLayout!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            nightIcon!!.setImageResource(if (isRecording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress)
        }
    }

    private fun setupControlListeners() {
        controlView?.setOnControlListener(controlListener)
        controlMenu?.setOnControlListener(controlListener)
    }

    /**
     * Looks up the portrait views by id. deviceController.init and initViewState run last because
     * they use the drawer, the FM layout and these views.
     */
    private fun findViews() {
        portraitTopLayout = rootView?.findViewById(R.id.portraitTopLayout)
        portraitTitleLayout = rootView?.findViewById(R.id.rl_portrait_title)
        bottomLayout = rootView?.findViewById(R.id.bottomLayout)
        pictureLayout = rootView?.findViewById(R.id.rl_picture)
        pictureCard = rootView?.findViewById(R.id.card_picture)
        settingLayout = rootView?.findViewById(R.id.rl_setting)
        titleText = rootView?.findViewById(R.id.tv_title)
        firmwareUpdateTips = rootView?.findViewById(R.id.update_firmware_tips)
        backButton = rootView?.findViewById(R.id.iv_back)
        coverImage = rootView?.findViewById(R.id.iv_cover)
        monitorView = rootView?.findViewById(R.id.tv_monitor)
        fullscreenButton = rootView?.findViewById(R.id.full_screen)
        floatWindowButton = rootView?.findViewById(R.id.float_window)
        nightIcon = rootView?.findViewById(R.id.bt_videoRecord)
        clockText = rootView?.findViewById(R.id.tv_record_time)
        speakButton = rootView?.findViewById(R.id.bt_speak)
        voiceButton = rootView?.findViewById(R.id.bt_voice)
        playLayout = rootView?.findViewById(R.id.rlayout_reconding)
        qualityButton = rootView?.findViewById(R.id.quality_change)
        pictureButton = rootView?.findViewById(R.id.bt_picture)
        monitorTopLayout = rootView?.findViewById(R.id.monitor_top)
        noPictureIcon = rootView?.findViewById(R.id.iv_no_picture)
        noPictureLayout = rootView?.findViewById(R.id.noPictureLayout)
        controlButton = rootView?.findViewById(R.id.bt_control)
        lightIcon = rootView?.findViewById(R.id.bt_light)
        fullscreenButton2 = rootView?.findViewById(R.id.iv_monitor_background)
        babyStateLayout = rootView?.findViewById(R.id.cl_baby_state)
        deviceStateIcon = rootView?.findViewById(R.id.iv_device_state)
        deviceStateText = rootView?.findViewById(R.id.tv_device_state)
        deviceStateSubText = rootView?.findViewById(R.id.tv_device_state01)
        sleepIcon = rootView?.findViewById(R.id.iv_sleep)
        sleepCard = rootView?.findViewById(R.id.card_sleep)
        babyGuardCard = rootView?.findViewById(R.id.card_baby_guard)
        cardFm = rootView?.findViewById(R.id.card_fm)
        cardElderlyFm = rootView?.findViewById(R.id.cardElderlyFm)
        privacyCard = rootView?.findViewById(R.id.cardPrivacy)
        privacySongLayout = rootView?.findViewById(R.id.privacySongLayout)
        privacyToggle = rootView?.findViewById(R.id.switchPrivacy)
        sdcardIcon = rootView?.findViewById(R.id.iv_sdcard)
        settingText = rootView?.findViewById(R.id.tv_setting)
        spaceView = rootView?.findViewById(R.id.view_space)
        monitorControlLayout = rootView?.findViewById(R.id.monitor_control)
        scrollView = rootView?.findViewById(R.id.scrollView)
        loadingLayout = rootView?.findViewById(R.id.proLoadingLayout)
        progressView = rootView?.findViewById(R.id.proLoadingView)
        drawerLayout = rootView?.findViewById(R.id.vertical_drawer_control_layout)
        controlMenu = rootView?.findViewById(R.id.controlMenuView)
        resetMenuButton = rootView?.findViewById(R.id.btn_menu_reset)
        fenceMenuButton = rootView?.findViewById(R.id.btn_menu_fence)
        fullTitleText = rootView?.findViewById(R.id.tv_title_full)
        playbackSettingText = rootView?.findViewById(R.id.tv_playback_setting)
        batteryText = rootView?.findViewById(R.id.tv_cur_music)
        batteryLevelText = rootView?.findViewById(R.id.tv_elderly_cur_music)
        musicCheckText = rootView?.findViewById(R.id.musicCheck)
        elderlyMusicCheckText = rootView?.findViewById(R.id.musicElderlyCheck)
        modeTitleText = rootView?.findViewById(R.id.modeTitleTv)
        modeDetailText = rootView?.findViewById(R.id.modeDetailTv)
        modeIcon = rootView?.findViewById(R.id.modeIcon)
        modeCard = rootView?.findViewById(R.id.card_mode)
        wifiOfflineSizeText = rootView?.findViewById(R.id.tv_wifi_offline_size)
        wifiSizeText = rootView?.findViewById(R.id.tv_wifi_size)
        temperatureText = rootView?.findViewById(R.id.unFullTemperature)
        humidityText = rootView?.findViewById(R.id.unFullHumidity)
        babyGuardStateText = rootView?.findViewById(R.id.baby_guard_state)
        babyGuardTitleText = rootView?.findViewById(R.id.baby_guard_title)
        babyGuardImage = rootView?.findViewById(R.id.babyGuardImage)
        babyGuardLoadIcon = rootView?.findViewById(R.id.babyGuardLoadView)
        babyGuardText = rootView?.findViewById(R.id.babyGuardText)
        babyGuardTopText = rootView?.findViewById(R.id.babyGuardTextTop)
        helpText = rootView?.findViewById(R.id.usingTutorial)
        deviceConnectStateText = rootView?.findViewById(R.id.deviceConnectState)
        checkReasonText = rootView?.findViewById(R.id.checkReasonView)
        fmButtonLayout = rootView?.findViewById(R.id.fl_fm_button)
        cardFmParlor = rootView?.findViewById(R.id.cardFmParlor)
        fmParlorLayout = rootView?.findViewById(R.id.fmParlorLayout)
        fmParlorCheckIcon = rootView?.findViewById(R.id.fmParlorCheck)
        deviceController.init(getActivity(), drawerLayout, fmButtonLayout, onSuccessCallback, onFailureCallback)
        initViewState()
    }

    /**
     * Saves the choice and relabels the button, where 0 uses the full-screen label and 1 is
     * "16:9". The ratio is applied to the thumbnail and the monitor, and the side margins become
     * 10dp for 1 and 48dp otherwise. Reassigning layoutParams makes the view lay out again.
     */
    private fun applyVideoScale(scaleType: Int) {
        MMKV.defaultMMKV().encode("VideoScale", scaleType)
        videoScaleButton!!.text = scaleLabels!![scaleType]
        fullscreenButton2?.let {
            ViewAspectHelper.applyAspectRatio(
                requireContext(),
                it, R.id.monitor_top,
                scaleType
            )
        }
        monitorView?.let {
            ViewAspectHelper.applyAspectRatio(
                requireContext(),
                it,
                R.id.monitor_top,
                scaleType
            )
        }
        bottomControlLayout?.let {
            (it.layoutParams as ConstraintLayout.LayoutParams).marginEnd =
                ScreenUtils.dpToPx(context, if (scaleType == 1) 10.0f else 48.0f)
            it.layoutParams = it.layoutParams
        }
        controlView?.let {
            (it.layoutParams as ConstraintLayout.LayoutParams).marginStart =
                ScreenUtils.dpToPx(context, if (scaleType == 1) 10.0f else 48.0f)
            it.layoutParams = it.layoutParams
        }
    }

    /**
     * True, with a toast while attached, when the device is sleeping; callers return on true.
     */
    private fun handleSleepingState(): Boolean {
        if (isSleeping) {
            if (context != null) {
                showMessage(2, R.string.baby_sleeping)
            }
            return true
        }
        return false
    }

    private var fmParlorLayout: LinearLayout? = null

    var portraitTopLayout: RelativeLayout? = null

    var portraitTitleLayout: RelativeLayout? = null

    var settingLayout: RelativeLayout? = null

    var pictureLayout: CardView? = null

    var pictureCard: CardView? = null

    var babyGuardCard: CardView? = null

    var privacyCard: CardView? = null

    var privacySongLayout: LinearLayout? = null

    var monitorControlLayout: LinearLayout? = null

    var privacyToggle: AppCompatImageView? = null

    var monitorTopLayout: ConstraintLayout? = null

    var noPictureLayout: ConstraintLayout? = null

    var speakButton: ImageView? = null

    var titleText: TextView? = null

    var fullTitleText: TextView? = null

    var settingText: TextView? = null

    var firmwareUpdateTips: ImageView? = null

    var sdcardIcon: ImageView? = null

    var spaceView: View? = null

    var floatWindowButton: AppCompatImageView? = null

    var pictureButton: AppCompatImageView? = null

    var noPictureIcon: AppCompatImageView? = null

    var modeTitleText: TextView? = null

    var modeDetailText: MarqueeTextView? = null

    var modeIcon: AppCompatImageView? = null

    var modeCard: CardView? = null

    var playbackSettingText: TextView? = null

    var wifiOfflineSizeText: TextView? = null

    var wifiSizeText: TextView? = null

    var babyGuardStateText: TextView? = null

    var babyGuardTitleText: TextView? = null

    private var wifiSignalView: TextView? = null

    // 当前录像文件路径
    private var recordPath: String = ""

    // 取值为“1”时才升级固件
    private var updateFlag: String? = null

    private var updateVersion: String? = null

    /**
     * Gates the correction dialog and guide; both return at once while it is false.
     */
    private var isCorrectionEnabled = false

    private var settingsLauncher: ActivityResultLauncher<Intent>? = null

    // 设备设置页返回后更新设备名
    private fun onDeviceSettingResult(result: ActivityResult) {
        // A non-empty "deviceName" extra renames the title, the landscape title and the camera;
        // empty or missing extras change nothing.
        val intent = result.data
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                val deviceName = extras.getString("deviceName", "")
                if (deviceName.isNotEmpty()) {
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

    /**
     * Sleeping turns the light icon off, marks mp3_state 0 so updatePlayInfo hides the FM bar, and
     * blocks guarded actions. Waking while the baby-state overlay is visible posts message 661 to
     * show video again.
     */
    private fun setSleepViewState(sleeping: Boolean) {
        isSleeping = sleeping
        if (sleeping) {
            updateLightView(null)
            Baby4App.data?.mp3_state = 0
            lifecycleScope.launch(Dispatchers.Main) {
                updateMusicViews()
            }
        } else {
            if (babyStateLayout != null && babyStateLayout!!.visibility == View.VISIBLE) {
                handler?.sendEmptyMessage(661)
            }
        }
    }

    /**
     * Needs an attached context and external storage. Starting creates the file and shows the
     * recording view; if startRecord does not return 0, the file is deleted and the view reset.
     * Stopping removes the clock messages, reports the file to the media database, and deletes it
     * if stopRecord failed.
     */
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
            FileUtils.createOrExistsFile(recordPath)
            recording = true
            updateRecordingView(true, "00:00")
            if (TencentIOT.getInstance().startRecord(recordPath) != 0) {
                showTips(1, R.string.toast_record_error)
                FileUtils.delete(recordPath)
                recording = false
                updateRecordingView(false, "")
            } else {
                // The clock starts at 0 seconds; message 91 then keeps re-posting itself every
                // second.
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
            handler?.removeMessages(91)
            MediaFileDBUtils.notifyImageChanged(recordPath)
            if (stopRecord == 0) {
                showTips(2, R.string.toast_record_ok)
            } else {
                FileUtils.delete(recordPath)
                showTips(2, R.string.toast_record_fail)
            }
            updateRecordingView(false, "")
        }
    }

    /**
     * Marquee only scrolls while the view is single-line, selected and focusable, so all five
     * settings are set together.
     */
    private fun marqueeText(view: TextView?) {
        view?.ellipsize = TextUtils.TruncateAt.MARQUEE
        view?.isSingleLine = true
        view?.isSelected = true
        view?.isFocusable = true
        view?.isFocusableInTouchMode = true
    }

    /**
     * Below 30 shows the weakest icon, below 60 the middle one, and anything else the strongest;
     * e.g. 45 shows the middle icon.
     */
    private fun updateWifiIcon(signal: Int) {
        val drawable: Drawable? = if (signal < 30) getDrawableCompat(R.drawable.ic_wifi_state01)
        else if (signal < 60) getDrawableCompat(R.drawable.ic_wifi_state02) else getDrawableCompat(R.drawable.ic_wifi_state03)
        wifiSignalView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
    }

    /**
     * VIP icons are shown only for device types in ServerConfig.deviceTypes, and the query result
     * sets all three icons to the VIP or non-VIP drawable.
     */
    private fun initVipStatusViews() {
        val vipStatusView = rootView?.findViewById<AppCompatImageView>(R.id.vipStatusView)
        val vipElderlyStatusView = rootView?.findViewById<AppCompatImageView>(R.id.vipElderlyStatusView)
        val vipStatusViewParlor = rootView?.findViewById<AppCompatImageView>(R.id.vipStatusViewParlor)
        if (ServerConfig.deviceTypes.contains(camera?.deviceType ?: 0)) {
            vipStatusView?.visibility = View.VISIBLE
            vipStatusViewParlor?.visibility = View.VISIBLE
            vipElderlyStatusView?.visibility = View.VISIBLE
            VipStatusHelper().queryVipStatus(activity as AppCompatActivity, camera?.originalUid ?: "") { isVip, _, _, _ ->
                arrayOf(vipStatusView, vipStatusViewParlor, vipElderlyStatusView).forEach { it?.setImageResource(if (isVip) R.drawable.vip_1 else R.drawable.vip_0) }
            }
        } else {
            vipStatusView?.visibility = View.GONE
            vipStatusViewParlor?.visibility = View.GONE
            vipElderlyStatusView?.visibility = View.GONE
        }
    }

    /**
     * Takes the part after the first "_" and strips "%", e.g. "2_75%" gives 75, which shows "75%"
     * and the strongest icon. A non-numeric value makes toInt throw; message 5's catch handles it
     * when called from updateDeviceState.
     */
    private fun updateSignalFromState(state: String) {
        var signal = state
        if (signal.contains("_")) {
            signal = signal.split("_")[1]
        }
        wifiSignalView!!.visibility = if (isLandscape) View.INVISIBLE else View.VISIBLE
        if (signal.isNotEmpty()) {
            val value = (if (signal.contains("_")) signal.substringAfter("_") else signal).replace("%", "")
            updateSignalValue(value.toInt())
            updateWifiIcon(value.toInt())
        }
    }

    /**
     * Online means a camera exists and its babyState is above 0; the status callback sets 1004 on
     * connect.
     */
    private fun isBabyDetected(): Boolean {
        return camera != null && camera!!.babyState > 0
    }

    /**
     * Both buttons switch the stream to 4K. "Not remind" also stores the per-device flag that
     * makes showSuperDialog skip this dialog. In landscape the dialog is half the screen width and
     * immersive.
     */
    private fun show4kTipsDialog() {
        if (context == null) {
            return
        }
        val content = resources.getString(R.string.baby_4k_content)
        val notRemind = resources.getString(R.string.baby_2k_not_reminder)
        val confirm = resources.getString(R.string.confirm)
        val appColor = getColorCompat(R.color.app_color)
        val dialog = CommonDialog.getOrCreate(context)
        dialog.setContentWithGravity(content, getColorCompat(R.color.black), Gravity.START)
        dialog.setCancelTextAndColor(notRemind, getColorCompat(R.color.basis_gray))
        dialog.setConfirmTextAndColor(confirm, appColor)
        if (isLandscape) {
            dialog.setDialogWidth((ScreenUtils.getScreenWidth(context) * 0.5).toInt())
            dialog.setImmersive(true)
        }
        dialog.setDialogGravity(Gravity.CENTER)
        dialog.setListener(object : DialogActionListener {
            override fun onCancel(dialog: Dialog) {
                dialog.dismiss()
                disable4kTips()
                setResolution(0)
            }

            override fun onConfirm(dialog: Dialog) {
                dialog.dismiss()
                setResolution(0)
            }
        }).show()
    }

    private fun is4kTipsDisabled(): Boolean {
        val key = "BABY2_2K_" + camera?.deviceId
        return SPUtils.getInstance("BABY2").contains(key)
    }

    /**
     * Owners only, and not while sleeping. The AI settings dialog gets the age in months from
     * babyAge and, when changed, refreshes the AI mode text.
     */
    private fun showAiSettingDialog() {
        if (permissionLevel == 0 && !isSleeping) {
            val manager: FragmentManager = childFragmentManager
            val age = ScreenUtils.getAgeInMonths(babyAge)
            val deviceId = camera?.deviceId
            BabyTencentAISettingDialog.show(manager, age, deviceId) { onAiSettingChanged() }
        }
    }

    /**
     * Sends the long-pressed point in the monitor view's coordinates as "SET_BABY_LOC,x,y". The
     * reply comes back through commandRequest to checkCorrectionTarget.
     */
    fun showCorrectionDialog(x: Float, y: Float) {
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
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog?) {
                    dialog?.dismiss()
                }

                override fun onConfirm(dialog: Dialog?) {
                    dialog?.dismiss()
                    sendCommand("SET_BABY_LOC,$x,$y")
                }
            }).show()
    }

    /**
     * babyState -1003 makes the next onResume go through showLiveView. Both callbacks are removed
     * so no device updates reach the paused fragment.
     */
    override fun onPause() {
        super.onPause()
        camera?.setBabyState(-1003)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        Baby4App.removeDeviceStatusCallback(deviceStatusCallback)
    }

    fun showCorrectionGuide() {
        if (!isCorrectionEnabled) {
            return
        }
        lifecycleScope.launch(Dispatchers.Main) {
            CorrectionDialog.show(requireContext())
        }
    }

    /**
     * Shared accounts only get a notice with a single button. For owners, confirming turns masking
     * off and then shows the 4K tips, or switches to 4K at once if the tips were turned off.
     */
    fun showSuperDialog() {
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
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog?) {
                    dialog?.dismiss()
                }

                override fun onConfirm(dialog: Dialog?) {
                    dialog?.dismiss()
                    sendCommand("SET_DRAW_MASK,0")
                    if (!is4kTipsDisabled()) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            show4kTipsDialog()
                        }
                    } else {
                        setResolution(0)
                    }
                }
            }).show()
    }

    /**
     * Keeps at most five items, e.g. a list of 8 gives a count of 5, and continues on
     * Dispatchers.IO.
     */
    fun filterWonderData(list: List<Baby2NewMarvellousBean.DataBeanX.DataBean>) {
        // 最多取 5 条
        val count = list.size.coerceAtMost(5)
        lifecycleScope.launch(Dispatchers.IO) {
            updateWonderData(count, list)
        }
    }

    /**
     * Shows a toast only when the correction found no target.
     */
    fun checkCorrectionTarget(hasTarget: Boolean) {
        if (hasTarget) {
            return
        }
        ToastUtil.showCenter(context, getString(R.string.baby4_correction_no_target))
    }

    /**
     * Stops the music session and the TencentIOT service for deviceKey, or for "" when no key has
     * been built.
     */
    override fun onStop() {
        super.onStop()
        HappyMusicApp.reset()
        TencentIOT.getInstance().stopService(deviceKey ?: "")
    }

    override fun destroy() {
        Baby4App.release()
    }

    /**
     * Result 0 opens the firmware update page with an empty "BEAT"; result 1 starts an upgrade
     * only under the updateFlag, updateVersion and owner conditions. The dialog is dismissed first
     * in both cases.
     */
    override fun onResult(dialogFragment: androidx.fragment.app.DialogFragment, result: Int) {
        dialogFragment.dismiss()
        when (result) {
            0 -> {
                val bundle = Bundle()
                bundle.putString("deviceId", camera?.deviceId)
                bundle.putString("BEAT", "")
                startActivity(Baby4FirmwareUpdateActivity::class.java, bundle)
            }
            1 -> {
                if (!TextUtils.isEmpty(updateFlag) && !TextUtils.isEmpty(updateVersion) && "1" == updateFlag
                    && permissionLevel == 0
                ) {
                    upgradeFirmware(updateVersion)
                }
            }
        }
    }

    /**
     * Dismisses the resolution menus and update dialogs, and stops the timers and the recording
     * clock. It clears Baby4App's current device, posts VibrateFlag(true), and unregisters the
     * float receiver and EventBus before the superclass runs.
     */
    override fun onDestroy() {
        hostActivity?.let {
            ResolutionDialog.getInstance(it).dismiss()
            ResolutionPopupHelper.getInstance(it).dismiss()
        }
        confirmDialog?.dismissAllowingStateLoss()
        firmwareDialog?.dismissAllowingStateLoss()
        cancelTimers()

        handler?.removeMessages(91)
        Baby4App.setCurrentDevice(null)
        EventBus.getDefault().post(VibrateFlag(true))
        countDownTimer.cancel()
        if (floatReceiverRegistered) {
            getActivity()?.unregisterReceiver(FloatWindowReceiver.getInstance())
            floatReceiverRegistered = false
        }
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Hidden releases the stream and timers. Shown again, babyState -1003 restores the live view,
     * 0 shows the offline layout, and any other value starts the live view.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            releaseResources()
        } else {
            when (camera?.babyState) {
                -1003 -> showLiveView()
                0 -> showOfflineState()
                else -> startLive()
            }
        }
        super.onHiddenChanged(hidden)
    }

    // 0 = 4K, 2 = standard, anything else = high
    fun switchQuality(index: Int) {
        // The stream is stopped and restarted with the new key and the current sound flag, then
        // the labels and saved index are updated and a switching toast is shown.
        val (quality, tipRes) = when (index) {
            0 -> "super/4k" to R.string.live_view_switching_to_fhd_please_wait
            2 -> "standard" to R.string.live_view_switching_to_sd_please_wait
            else -> "high" to R.string.live_view_switching_to_hd_please_wait
        }
        TencentIOT.getInstance().stopStream()
        TencentIOT.getInstance().startStream(monitorView, quality, 0, soundEnabled)
        updateQualityView(index)
        if (hostActivity != null) {
            showMessage(2, tipRes)
        }
    }

    /**
     * Clicks are ignored once the host activity is gone. Each case checks permission, sleep and
     * online state in its own order before sending a command or opening a page.
     */
    override fun onClick(v: View) {
        if (hostActivity == null) return

        when (v.id) {
            // The drawer closes and the menu icon resets before switching to landscape.
            R.id.full_screen -> {
                controlButton2!!.setImageResource(R.drawable.babypro_menu_unselect)
                isLandscape = true
                setDrawerState(false)
                setFullScreen()
            }

            // Without overlay permission the user is asked for it; with it, the fragment hands
            // over to the float window.
            R.id.float_window, R.id.full_float_window ->     //悬浮窗
                if (!Settings.canDrawOverlays(attachedActivity())) {
                    showOverlayPermissionDialog()
                } else {
                    checkOverlayPermission()
                }

            // Needs the camera online and no recording, and toggles the portrait resolution popup.
            // Its choice goes through changeQuality.
            R.id.quality_change             //清晰度切换
            -> {
                if (!isBabyStateOn()) return
                if (recording) {
                    showMessage(2, R.string.live_view_record_resolution_block)
                    return
                }

                attachedActivity()?.let { if (it.isFinishing) return }
                if (ResolutionPopupHelper.getInstance(requireContext()).isShowing()) {
                    ResolutionPopupHelper.getInstance(requireContext()).dismiss()
                } else {
                    ResolutionPopupHelper.getInstance(requireContext()).show(("37"), anchorLayout, controlLayout3, qualityIndex, highQuality
                    ) { mode: Int -> this@Baby4DeviceFragment.handleStatus(mode) }.hideDelayed(200)
                }
            }


            // The actual start or stop happens in the storage permission result, which reads
            // captureType.
            R.id.bt_videoRecord, R.id.btn_full_videoRecord         //录像
            -> if (!handleSleepingState()) {
                captureType = ("videoRecord")
                PermissionHelper.requestStorage(hostActivity) { createVideo: Boolean -> this.onPermissionResult(createVideo) }
            }

            R.id.bt_picture, R.id.btn_full_snapshot             //拍照
            ->
                if (!handleSleepingState()) {
                    captureType = ("picture")
                    PermissionHelper.requestStorage(hostActivity) { createImage: Boolean -> this.onVideoPermissionGranted(createImage) }
                }

            // Offline cameras are refused. Shared accounts other than accountRole 1 go straight to
            // the music player, and owners toggle soothing in the device.
            R.id.musicCheck, R.id.musicElderlyCheck, R.id.fmParlorLayout    //音乐安抚
            -> {
                if (camera == null || !isBabyStateOn()) {
                    showMessage(0, R.string.baby_offline)
                    return
                }
                if (permissionLevel != 0) {
                    if (accountRole == 1) {
                        showMessage(0, R.string.share_accout_no_permission)
                        return
                    }

                    openMusicPlayer(HappyMusicPlayActivity::class.java)
                    return
                }
                if (handleSleepingState()) return
                Baby4App.data?.let {
                    // When both flags are "1", music soothing is turned off. Otherwise cry
                    // soothing is sent first and then music is turned on. An empty or blank
                    // CRY_APPEASE is sent as "0", for example "BABY_CRY_APPEASE,1,0".
                    if ("1" == it.APPEASE && "1" == it.MUSIC_APPEASING) {
                        sendCommand("MUSIC_APPEASING,0")
                    } else {
                        sendCommand(
                            "BABY_CRY_APPEASE,1," + if (!it.CRY_APPEASE.isNullOrBlank())
                                it.CRY_APPEASE
                            else "0"
                        )
                        sendCommand("MUSIC_APPEASING,1")
                    }
                }
            }

            // Speaking is refused whenever allowSpeakPermission is not 0, and while sleeping.
            // Without microphone permission the intercom starts one second after the grant.
            R.id.bt_speak             //说话
            -> if (allowSpeakPermission != 0) {
                showMessage(0, R.string.account_authorization)
            } else if (!handleSleepingState()) {
                if (PermissionHelper.hasMicrophonePermission(hostActivity)) {
                    toggleIntercom()
                } else {
                    PermissionHelper.requestMicrophone(hostActivity) { recordAudio: Boolean -> this.scheduleResume(recordAudio) }
                }
            }

            // Needs the camera online and voice permission; it flips soundEnabled and applies it.
            R.id.bt_voice             //声音
            -> {
                if (!isBabyStateOn()) return
                if (babyVoicePermission != 0) {
                    showMessage(0, R.string.account_authorization)
                    return
                }

                if (!handleSleepingState()) {
                    soundEnabled = !soundEnabled
                    setSound3(soundEnabled)
                }
            }

            // setDrawerState(autoPlay) opens the drawer when it is closed (autoPlay true) and
            // closes it otherwise. Without device data it only queries the states.
            R.id.bt_control             //控制
            -> {
                if (permissionLevel != 0 && "0" != camera?.permissionControl) {
                    showMessage(0, R.string.account_authorization)
                    return
                }
                if (camera == null || !isBabyStateOn()) {
                    showMessage(0, R.string.baby_offline)
                    return
                }

                if (Baby4App.data == null) {
                    queryDeviceStates()
                    return
                }

                setDrawerState(autoPlay)
            }

            R.id.iv_back            //返回
            -> sendRefreshEvent()

            // Opens the dialog that turns the camera off (sleep mode on).
            R.id.iv_sleep               //睡眠模式
            -> if (isBabyStateOn()) {
                showSleepModeDialog(true)
            }

            // Opens the dialog that turns the camera back on.
            R.id.tv_device_state01      //设备状态
            -> if (isBabyStateOn()) {
                showSleepModeDialog(false)
            }

            R.id.fullback_video         //退出全屏
            -> enterFullscreen()

            // Landscape voice button: unlike the portrait one, it doesn't check the online or
            // sleeping state.
            R.id.btn_local_voice        //声音
            -> {
                if (babyVoicePermission != 0) {
                    showMessage(0, R.string.account_authorization)
                    return
                }

                soundEnabled = !soundEnabled
                setSound3(soundEnabled)
            }

            R.id.btn_full_speak        //全屏说话
            -> if (allowSpeakPermission != 0) {
                showMessage(0, R.string.account_authorization)
            } else if (!handleSleepingState()) {
                if (PermissionHelper.hasMicrophonePermission(hostActivity)) {
                    toggleIntercom()
                } else {
                    PermissionHelper.requestMicrophone(hostActivity) { recordAudio: Boolean -> this.postRefresh(recordAudio) }
                }
            }

            // Landscape resolution menu, refused during a recording and only opened while the
            // activity is neither finishing nor destroyed.
            R.id.qualitychange_bt       //全屏清晰度切换
            -> if (recording) {
                showMessage(2, R.string.live_view_record_resolution_block)
            } else {
                attachedActivity()?.let { if (it.isFinishing) return }

                if (ResolutionDialog.getInstance(requireContext()).isShowing()) {
                    ResolutionDialog.getInstance(requireContext()).dismiss()
                } else if (attachedActivity() != null && !attachedActivity()!!.isFinishing
                    && attachedActivity() != null && !attachedActivity()!!.isDestroyed
                ) {
                    ResolutionDialog.getInstance(requireContext()).setConfig(qualityIndex, "37").setAvailable(highQuality)
                        .setListener { state: Int -> applyState(state) }.showResolutionMenu()
                }
            }

            // The slow fast-click check stops the report page from opening twice.
            R.id.card_sleep             //睡眠报告
            -> {
                if (ClickUtils.isFastClickSlow(sleepCard!!, true)) return
                setPlayEnabled(false)
                val bundle = Bundle()
                bundle.putString("deviceId", camera?.deviceId)
                bundle.putInt("deviceType", 37)

                startActivity(SleepReportActivity::class.java, bundle)
            }

            // A fast click on any of the three cards cancels the tap. Shared accounts with
            // accountRole 1 and sleeping devices are refused.
            R.id.card_fm, R.id.cardElderlyFm, R.id.cardFmParlor             //音乐
            -> {
                if (accountRole == 1) {
                    showMessage(0, R.string.share_accout_no_permission)
                    return
                }

                if (handleSleepingState()) return
                if (ClickUtils.isFastClickSlow(cardFm!!, true) || ClickUtils.isFastClickSlow(cardElderlyFm!!, true) || ClickUtils.isFastClickSlow(
                        cardFmParlor!!,
                        true
                    )
                ) return

                if (isBabyStateOn()) {
                    openMusicPlayer(HappyMusicDetailActivity::class.java)
                } else {
                    showMessage(2, R.string.camera_connet)
                }
            }

            // Owners only, awake and online. Without device data it also re-queries the states.
            R.id.cardPrivacy             //隐私模式
            -> {
                if (permissionLevel != 0) {
                    showMessage(0, R.string.account_authorization)
                    return
                }
                if (handleSleepingState()) return
                if (Baby4App.data == null) {
                    showMessage(0, R.string.camera_connet)
                    queryDeviceStates()
                    return
                }
                if (!isBabyStateOn()) {
                    showMessage(0, R.string.camera_connet)
                    return
                }
                showPrivacyDialog()
            }

            // Only while the drawer is open; it asks the device to reset the motor.
            R.id.btn_menu_reset             //摇篮复位
            -> {
                if (autoPlay) return
                if (handleSleepingState()) return
                if (!isBabyStateOn()) {
                    showMessage(0, R.string.baby_offline)
                    return
                }
                sendCommand("SET_MOTOR_RESET")
                showMessage(2, R.string.baby_menu_reset_tips)
            }

            // Only for owners with the drawer open. FENCE_ACTIVITY "0" offers to set a fence; any
            // other value sends "SET_MOTOR_BACK".
            R.id.btn_menu_fence             //围栏
            -> {
                if (permissionLevel != 0) {
                    showMessage(0, R.string.account_authorization)
                    return
                }
                if (autoPlay) return
                if (handleSleepingState()) return
                if (!isBabyStateOn()) {
                    showMessage(0, R.string.baby_offline)
                    return
                }
                if (Baby4App.data == null) {
                    queryDeviceStates()
                    return
                }

                if ("0" == Baby4App.data!!.FENCE_ACTIVITY) {
                    showVirtualFenceDialog()
                } else {
                    sendCommand("SET_MOTOR_BACK")
                    showMessage(2, R.string.baby_menu_fence_tips)
                }
            }

            // SD_STATE "1" blocks playback. Otherwise the thumbnail is hidden and the intercom
            // stopped before the playback page opens.
            R.id.tv_playback_setting     //宝宝回看
            -> {
                if (handleSleepingState()) return
                if (Baby4App.data == null) {
                    queryDeviceStates()
                    return
                }
                if ("1" == Baby4App.data!!.SD_STATE) {
                    showMessage(0, R.string.playback_no_sdcard)
                } else {
                    hideThumbnail()
                    if (
                        controlsVisible
                    ) {
                        toggleIntercom()
                    }
                    startActivity(Baby4PlayBackActivity::class.java)
                }
            }

            // Opens the scale menu with the saved VideoScale and the two scale labels; the choice
            // is applied through applyVideoScale.
            R.id.videoScale             //缩放模式
            -> {
                if (ResolutionDialog.getInstance(requireContext()).isShowing()) {
                    ResolutionDialog.getInstance(requireContext()).dismiss()
                }
                ResolutionDialog.getInstance(requireContext())
                    .setConfig(MMKV.defaultMMKV().decodeInt("VideoScale", 0), "")
                    .setListener { state: Int -> applyMode(state) }
                    .showResolutionTexts(scaleLabels!![0], scaleLabels!![1], "")
            }

            // Owners only. It opens the settings page for babyMode 0, 1 or 3; other modes open
            // nothing.
            R.id.card_mode             //模式设置
            -> {
                if (permissionLevel != 0) {
                    showMessage(0, R.string.account_authorization)
                    return
                }

                if (ClickUtils.isFastClickSlow(albumCard!!, true)) return
                if (handleSleepingState()) return
                if (isBabyStateOn()) {
                    when (camera?.babyMode) {
                        0 -> startActivity(Baby4SettingSleepActivity::class.java)
                        1 -> startActivity(Baby4SettingParlorActivity::class.java)
                        3 -> startActivity(Baby4SettingAloneActivity::class.java)
                    }
                } else {
                    showMessage(2, R.string.camera_connet)
                }
            }

            // Sends the opposite of the last light state, e.g. with lightOn false it sends
            // "SET_PWM_LED,{\"enable\": 1}". The LED reply updates the icons.
            R.id.bt_light, R.id.fullLightView             //探照灯
            -> {
                if (handleSleepingState()) return
                if (Baby4App.data == null) {
                    queryDeviceStates()
                    return
                }
                if (ClickUtils.isFastClickSlow(fullLightIcon!!, true)) return
                if (!isBabyStateOn()) {
                    showMessage(0, R.string.camera_connet)
                    return
                }
                sendCommand("SET_PWM_LED,{\"enable\": " + (if (!lightOn) 1 else 0) + "}")
            }
        }
    }

    /**
     * A rotation to landscape applies the full-screen layout; any other orientation returns to
     * portrait.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreen()
        } else {
            enterFullscreen()
        }

    }

    private val resolutionNames = intArrayOf(
        R.string.baby_monitor_resolution_4k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    private val tencentTimer = TencentTimer()

    /**
     * Requests the first page of five wonderful moments for this device and user, unless there is
     * no device id or connectionState is 1. An empty list shows leftPanel and clears
     * controlButton's image, an error or failed reply shows leftPanel, and 500713 goes to login.
     */
    fun loadMarvellousInfo() {
        val mContext = context ?: return
        pendingCommands.clear()
        if (!TextUtils.isEmpty(camera?.getDeviceId()) && connectionState != 1) {
            val userUid = SpUtils.getString(mContext, "USERUID")
            val deviceId = camera?.getDeviceId() ?: ""
            val marvellousUrl = ServerConfig.getBodyFromServer(
                "event/marvellous/v2/getMarvellousInfo",
                RequestParamBuilder.buildPagedDeviceUserParams(deviceId, "1", "5", userUid!!), 0
            )
            OkHttp3Utils.getInstance().get(marvellousUrl, object : JsonCallback<Baby2NewMarvellousBean>() {
                override fun onSuccess(baby4DeviceBean: Baby2NewMarvellousBean?) {
                    if (baby4DeviceBean != null && 500713 == baby4DeviceBean.is_success) {
                        Router.jumpToLogin(this@Baby4DeviceFragment.context, true, true)
                    } else if (baby4DeviceBean != null && baby4DeviceBean.is_success == 1) {
                        if (baby4DeviceBean.data.data.isEmpty()) {
                            getMediaLayout(this@Baby4DeviceFragment)!!.setVisibility(View.VISIBLE)
                            val controlButton = getControlButton(this@Baby4DeviceFragment)
                            controlButton!!.setImageDrawable(null)
                            return
                        }
                        invokeFilterWonderData(this@Baby4DeviceFragment, baby4DeviceBean.data.data)
                    } else {
                        getMediaLayout(this@Baby4DeviceFragment)!!.setVisibility(View.VISIBLE)
                    }
                }

                override fun onError(call: Call, exception: IOException) {
                    getMediaLayout(this@Baby4DeviceFragment)!!.setVisibility(View.VISIBLE)
                }
            })
        }
    }

    /**
     * Type 1 shows a centered toast, type 2 a top toast, and any other type the default toast.
     */
    fun showMessage(messageType: Int, messageId: Int) {
        if (messageType != 1) {
            if (messageType != 2) {
                val mContext = context
                ToastUtil.showDefault(mContext, resources.getString(messageId))
                return
            }
            val mContext2 = context
            ToastUtil.showTop(mContext2, resources.getString(messageId))
            return
        }
        val mContext3 = context
        ToastUtil.showCenter(mContext3, resources.getString(messageId))
    }

    /**
     * Refresh events reload the wonderful moments on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMessageEvent(babyRefreshMessageEvent: BabyRefreshEvent) {
        if (babyRefreshMessageEvent.refresh) {
            loadMarvellousInfo()
        }
    }

    /**
     * Sticky, so a rename posted before registration is still applied; removing it afterwards
     * stops it from being applied again on the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun renameDeviceMessage(messageEvent: DeviceRenameEvent) {
        camera!!.setName(messageEvent.name)
        cameraNameView!!.setText(camera?.getName())
        deviceNameLabel!!.setText(camera?.getName())
        cameraNameView!!.setSingleLine(true)
        cameraNameView!!.setSelected(true)
        EventBus.getDefault().removeStickyEvent(messageEvent)
    }

    /**
     * The first frame arms the AI-mode countdown and, while connecting or with the camera on,
     * posts message 661 to show the video.
     */
    override fun render() {
        autoTimerCount = 0
        // Message 661 is handled by uiCallback
        if (isRetrying) {
            handler?.sendEmptyMessage(661)
        } else if (isCameraOn) {
            handler?.sendEmptyMessage(661)
        }
    }

    /**
     * Only from 4K: the label and saved index fall back to high. The stream itself is not
     * restarted here.
     */
    fun updateResolution() {
        if (qualityIndex != 0) return
        lifecycleScope.launch(Dispatchers.Main) {
            setQualityFromIndex(this@Baby4DeviceFragment,1)
        }
    }

    override fun start(surface: Surface) {}

    /**
     * A hidden fragment skips all of this. Otherwise the callbacks are registered, the thumbnail
     * loaded and the watch time checked, and the view picked by babyState as in onHiddenChanged
     * before the sound choice is applied.
     */
    override fun onResume() {
        super.onResume()
        if (isHidden) return
        HappyMusicApp.reset()
        TencentIOT.getInstance().registerCallback(commandCallback)
        Baby4App.addDeviceStatusCallback(deviceStatusCallback)
        loadThumbnail()
        requestWatchTime()
        val babyState = camera?.getBabyState()
        if (babyState != null && babyState.toInt() == -1003) {
            showLiveView()
        } else if (babyState != null && babyState.toInt() == 0) {
            showOfflineState()
        } else {
            startLive()
        }
        setSound3(soundEnabled)
    }

    /**
     * Only code 0 with a non-empty VER continues. For example, "20230101/105" stores "105",
     * "20220101/105" stores nothing, and a non-numeric major part is caught and ignored.
     */
    override fun onNegative(dialog: androidx.fragment.app.DialogFragment, code: Int) {
        dialog.dismiss()
        if (code != 0) return
        val data = Baby4App.data ?: return
        val version = data.VER
        if (TextUtils.isEmpty(version)) {
            return
        }
        // The part after "/" is only used when the part before it is above 20220826
        val majorStr: String
        val minorStr: String
        val dotIndex = version.indexOf("/")
        if (dotIndex != -1) {
            majorStr = version.substring(0, dotIndex)
            minorStr = version.substring(dotIndex + 1)
        } else {
            majorStr = version
            minorStr = ""
        }
        try {
            if (majorStr.toInt() > 20220826 && !TextUtils.isEmpty(minorStr)) {
                saveFirmwareVersion(minorStr)
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * The value stored under the device id is reset to "" unless it equals today's date;
     * updateDeviceState calls showShareDialog while that value is empty.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateBabyModeViews()
        showGuide()
        if (SpUtils.getString(context, camera?.getDeviceId()) != DateTimeHelper.getTodayDate()) {
            SpUtils.putString(context, camera?.getDeviceId(), "")
        }
    }

    /**
     * The result launchers must be registered here, before the fragment starts. The handler,
     * views, device info and listeners are set up before the EventBus registration, so a sticky
     * rename finds the views ready.
     */
    override fun getContentView(): View {
        mainResultLauncher = registerForActivityResult(intentContract) { result -> applyDeviceNameResult(this, result) }
        handler = Handler(Looper.getMainLooper(), uiCallback)
        scaleLabels = arrayOf<String>(requireContext().getString(R.string.baby_fullscreen_scale), "16:9")
        camera = Baby4App.camera
        if (Settings.canDrawOverlays(getActivity())) {
            registerFloatReceiver()
        } else {
            albumLauncher = registerForActivityResult(intentContract) { result -> onSettingsResult(this, result) }
        }
        if (rootView == null) {
            rootView = View.inflate(context, R.layout.baby4_fragment_device_unfullscreen, null)
        }
        initViews()
        bindViews()
        bindDeviceInfo()
        contentLayout = rootView?.findViewById(R.id.autoReload)
        contentLayout?.setOnClickListener(View.OnClickListener { view -> emptyClickHandler(view) })
        AspectRatioUtils.setAspectHeight(context, controlLayout3)
        AspectRatioUtils.setAspectHeight(context, fullscreenButton2)
        setPlayEnabled(true)
        bindClickListeners()
        updateVoiceIcon(false)
        updateLoadingViews(false)
        camera?.getDeviceId()?.let { DeviceTracker.track(context, it) }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        return rootView!!
    }

    /**
     * Always reports the back press as handled.
     */
    fun onBackPressed(): Boolean {
        return true
    }

    // Names the code calls, pointed at the members that do the work.
    private fun startActivity(cls: Class<*>, bundle: Bundle? = null) = startPage(cls, bundle)

    private fun loadBabyData() = queryDeviceStates()

    private fun isCameraConnected(): Boolean = isBabyDetected()

    private fun isBabyStateOn(): Boolean = isBabyDetected()

    private fun toggleVideoRecord() = toggleRecording()

    private fun startTalk() = toggleIntercom()

    private fun updateBabyState(state: String, event: String, faceInit: String) = updateBabyStatus(state, event, faceInit)

    private fun hideLoading() {
        loadingLayout?.visibility = View.GONE
    }

    private fun showLoading() {
        loadingLayout?.visibility = View.VISIBLE
    }

    private fun refreshDeviceInfo() = bindDeviceInfo()

    private fun sendRefreshEvent() = notifyRefreshAndFinish()

    private fun show4kDialog() = show4kTipsDialog()

    private fun togglePlayback() = pausePlayback(this)

    private fun showTip(type: Int, res: Int) = showMessage(type, res)

    private fun showTips(type: Int, res: Int) = showMessage(type, res)

    private fun stopStreaming2() = loadBabyData()

    private fun checkRecordState(): Boolean = recording

    private fun resetStream() = openBabySetting()

    private fun handleUiMessage(msg: Message): Boolean = handleMessage(this, msg)

    /**
     * Called from the status callback, which may not be on the main thread, so the live view
     * restarts through Dispatchers.Main.
     */
    private fun refreshDeviceState() {
        lifecycleScope.launch(Dispatchers.Main) { startLive() }
    }

    private fun showDeviceDisconnected() = showDeviceOffline()

    private fun showOfflineState() = showDeviceOffline()

    private fun updateBabyLocation(status: String) = checkCorrectionTarget("1" == status)

    private fun updateLightView(data: LightData?) = updateLightState(data)

    private fun updateMaskView() {
        drawMaskIcon?.background = getDrawableCompat(if (isMasking) R.drawable.set_open_icon else R.drawable.set_shut_icon)
    }

    /**
     * Copies the device's 4K flag into the flag the resolution menus read.
     */
    private fun updateResolutionView() {
        highQuality = is4KEnabled
    }

    /**
     * FM play info is shown only when mp3_state is 1; any other state or missing data hides the FM
     * bar.
     */
    private fun updatePlayInfo() {
        val data = Baby4App.data
        if (data != null && data.mp3_state == 1) showPlayingStatus() else hideFmTips()
    }

    private fun updateMusicViews() = updatePlayInfo()

    private fun showControlPanel(show: Boolean) = setDrawerState(show)

    private fun setMode(open: Boolean) = setDrawerState(open)

    private fun stopProgress() = stopTimerTask()

    private fun changeRoute() = checkNetworkLine()

    /**
     * Returns albumLauncher, which getContentView registers only when the overlay permission was
     * missing.
     */
    private val overlayPermissionLauncher: androidx.activity.result.ActivityResultLauncher<Intent>?
        get() = albumLauncher

    /**
     * Starts the progress count over for a new connect attempt.
     */
    private fun resetProgress() {
        progressCount = 0
        progressView?.setProgressNum(0f)
    }

    private fun resetRoute() {
        networkLine = 4
    }

    private fun refreshStatus() = refreshStatus(this)

    private fun updateSelection(index: Int) = setQuality(index)

    private fun applySelection(index: Int) = changeQuality(index)

    private var titleValue: String = ""

    private var speaking = false

    private fun openPage(cls: Class<*>, bundle: Bundle?) = startPage(cls, bundle)

    private fun setQualityFromIndex(index: Int) = setQuality(index)

    private fun applySound(enable: Boolean) = setSoundEnabled(enable)

    private fun setSound3(enable: Boolean) = setSoundEnabled(enable)

    private fun applySoundState(enable: Boolean) = setSoundEnabled(enable)

    private fun setSoundEnabled2(enable: Boolean) = setSoundEnabled(enable)

    private fun updateSoundIcon(enable: Boolean) = updateVoiceIcon(!enable)

    private fun openMusicPlayer(cls: Class<*>) = openMusicPage(cls)

    private fun getUidValue(): String? = deviceKey

    private fun invokeSetSleep(on: Boolean) = updateSpeakIcon(on)

    private fun setDeviceName(content: String) {
        currentCmd = content
    }

    private fun getCurrentVersion(): String = currentCmd ?: ""

    private fun isNewSpeakLayout(): Boolean = isNewSpeakLayout(this)

    private val mContext: Context?
        get() = context

    private fun startMarquee(view: TextView?) = marqueeText(view)

    private fun applySettings(settings: String?) = applyPermission(settings)

    private fun updateVideoLayout(compact: Boolean) = adjustVideoCardLayout(compact)

    private fun checkAppUpdate() = checkFirmware()

    private fun showQualityLimitTip() = showSuperDialog()

    /**
     * High quality is allowed only while the device is not masking.
     */
    private fun canUseHighQuality(): Boolean = !isMasking

    private fun showQualityUpgradeDialog() = showSuperDialog()

    private fun onWatchTimeChecked(expired: Boolean) {
        if (expired) activity?.finish()
    }

    private fun initViews() = findViews()

    private fun bindViews() = bindFullscreenViews()

    private fun initViewState() {
        // The fields the code reads under a second name are the views looked up above and in
        // bindFullscreenViews; the others are looked up under their own names.
        bindFullscreenViews()
        deviceNameLabel = fullTitleText
        cameraNameView = titleText
        controlButton2 = controlButton
        modeButton = qualityButton
        backButton2 = fullBackButton
        ivSpeakLegacy = speakButton
        fullBottomLayout = bottomControlLayout
        fullTopLayout = controlLayout2
        topLayout = portraitTopLayout
        fullRecordButton = recordButton
        fullVoiceButton = localVoiceButton
        fullTemperatureText = fullTemperature
        fullHumidityText = fullHumidity
        videoLayout = monitorTopLayout
        recordTimeText = clockText
        wifiSignalView = wifiSizeText
        errorText = rootView?.findViewById(R.id.errorText)
        leftTextView = rootView?.findViewById(R.id.leftTextView)
        bottomBar = rootView?.findViewById(R.id.bottomBar)
        alertTitleText = rootView?.findViewById(R.id.alertTitleText)
        deviceNameText = rootView?.findViewById(R.id.deviceNameText)
        cameraIcon = rootView?.findViewById(R.id.cameraIcon)
        lullabyCard = rootView?.findViewById(R.id.lullabyCard)
        albumCard = rootView?.findViewById(R.id.albumCard)
        alertTipsText = rootView?.findViewById(R.id.alertTipsText)
        babyGuardTextView = rootView?.findViewById(R.id.babyGuardTextView)
        momentCard = rootView?.findViewById(R.id.momentCard)
        dividerView = rootView?.findViewById(R.id.dividerView)
        batteryText2 = rootView?.findViewById(R.id.batteryText2)
        anchorLayout = rootView?.findViewById(R.id.anchorLayout)
        controlLayout = rootView?.findViewById(R.id.rl_setting)
        bottomBarLayout = rootView?.findViewById(R.id.bottomBarLayout)
        alarmCard = rootView?.findViewById(R.id.alarmCard)
        overlayLayout = rootView?.findViewById(R.id.overlayLayout)
        batteryViewLand = rootView?.findViewById(R.id.batteryViewLand)
        controlBar = rootView?.findViewById(R.id.controlBar)
        durationText = rootView?.findViewById(R.id.durationText)
        backIcon = rootView?.findViewById(R.id.backIcon)
        faceCard = rootView?.findViewById(R.id.faceCard)
        batteryIcon = rootView?.findViewById(R.id.batteryIcon)
        drawMaskIcon = rootView?.findViewById(R.id.drawMaskIcon)
        voiceButtonFull = rootView?.findViewById(R.id.voiceButtonFull)
        speakButtonFull = rootView?.findViewById(R.id.speakButtonFull)
        faceButtonFull = rootView?.findViewById(R.id.faceButtonFull)
        aiModeText = rootView?.findViewById(R.id.aiModeText)
        deviceNameView = rootView?.findViewById(R.id.deviceNameView)
        aiModeIcon = rootView?.findViewById(R.id.aiModeIcon)
        leftPanel = rootView?.findViewById(R.id.leftPanel)
        controlLayout3 = rootView?.findViewById(R.id.controlLayout3)
        backgroundImage = rootView?.findViewById(R.id.backgroundImage)
        durationText2 = rootView?.findViewById(R.id.durationText2)
        connectHelpText = rootView?.findViewById(R.id.connectHelpText)
        offlineTipText = rootView?.findViewById(R.id.offlineTipText)
        liveStatusText = rootView?.findViewById(R.id.liveStatusText)
        connectSlowLayout = rootView?.findViewById(R.id.connectSlowLayout)
        offlineLayout = rootView?.findViewById(R.id.offlineLayout)
        deviceStateImage = rootView?.findViewById(R.id.deviceStateImage)
        connectSlowText = rootView?.findViewById(R.id.connectSlowText)
        batteryView = rootView?.findViewById(R.id.batteryView)
        fullspeakButton = rootView?.findViewById(R.id.fullspeakButton)
        aiFunctionText = rootView?.findViewById(R.id.aiFunctionText)
        settingsButton = rootView?.findViewById(R.id.settingsButton)
        ownerOnlyText = rootView?.findViewById(R.id.ownerOnlyText)
        reviewTipsText = rootView?.findViewById(R.id.reviewTipsText)
        videoCard = rootView?.findViewById(R.id.videoCard)
        updateActivityUI()
        initVipStatusViews()
    }

    private fun updateSignalValue(value: Int) {
        wifiSignalView?.text = "$value%"
    }

    private fun disable4kTips() = saveDeviceFlag()

    private fun setResolution(index: Int) = switchQuality(index)

    private fun updateQualityView(index: Int) = setQuality(index)

    private fun onAiSettingChanged() = updateAiModeText()

    private fun updateWonderData(count: Int, list: List<Baby2NewMarvellousBean.DataBeanX.DataBean>) {
        wonderfulMomentList.clear()
        filterWonderData(count, list)
    }

    /**
     * Exposes the wonderful-moment path list through an unchecked cast.
     */
    internal fun getPendingCommands(): MutableList<String?> = wonderfulMomentList as MutableList<String?>

    /**
     * Plays the moments slideshow on the main thread.
     */
    internal fun notifyWonderItemsReady() {
        lifecycleScope.launch(Dispatchers.Main) { playWonderfulMoments() }
    }

    internal fun getCamera(): IOTCamera? = camera

    private fun upgradeFirmware(version: String?) = sendCommand("CHECK_UPDATE,$version")

    private fun requestWatchTime() = checkWatchTime()

    private fun cancelTimers() {
        resetTimer()
        stopTimerTask()
    }

    private fun attachedActivity(): androidx.fragment.app.FragmentActivity? = activity

    private fun handleStatus(mode: Int) = changeQuality(mode)

    private fun applyState(state: Int) = changeQuality(state)

    private fun applyMode(state: Int) = applyVideoScale(state)

    private fun onPermissionResult(granted: Boolean) = onStoragePermissionResult(this, granted)

    private fun onVideoPermissionGranted(granted: Boolean) = onMediaPermissionResult(this, granted)

    private fun scheduleResume(granted: Boolean) = onAudioPermissionResult(this, granted)

    private fun postRefresh(granted: Boolean) = onAudioPermissionResult(this, granted)

    private fun updateBabyModeViews() = updateActivityUI()

    private fun emptyClickHandler(view: View) = retryConnect()

    /**
     * Keeps controlsVisible and isIntercomOn in step; toggleIntercom reads isIntercomOn right
     * after calling this.
     */
    private fun setMonitoringFlag(on: Boolean) {
        setMonitoringFlag(this, on)
        isIntercomOn = on
    }

    private fun setDeviceStatusText(text: String) = setDeviceStatusText(this, text)

    private fun onCloseClick(view: View) = updateControlVisibility()

    private fun onDragged(x: Float, y: Float) = showCorrectionDialog(x, y)

    private fun onHelpClick(view: View) = X5WebLauncher.openUrl(activity)

    /** A long press reports the point last touched, in the view's coordinates. */
    private fun TencentMonitor.setOnLongClick(onPoint: (Float, Float) -> Unit) {
        // The touch listener stores the latest touch point and returns false, so normal click and
        // long-click handling still run; the long click then reports that point and consumes the
        // event.
        val point = FloatArray(2)
        setOnTouchListener { _, event ->
            point[0] = event.x
            point[1] = event.y
            false
        }
        setOnLongClickListener {
            onPoint(point[0], point[1])
            true
        }
    }
}
