package com.bridarex.babyprotencent.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import bi.u0_2
import c.b_2
import com.blankj.utilcode.util.ClickUtils
import com.google.gson.Gson
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.activity.BabyAlbumActivity
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.data.DeviceMsg
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import config.AppConfig
import app.dialog.DeviceController
import app.dialog.FenceDialogFragment
import app.dialog.NoticeDialog
import java.util.Collections
import kotlin.text.c_2
import kotlinx.coroutines.g_2
import kotlinx.coroutines.launch
import org.json.JSONObject

class BabyProTencentDeviceFragment : BaseDialogFragment()
    ,View.OnClickListener,NoticeDialog.ControlListener
    ,FenceDialogFragment.OnFenceActionListener
    ,DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener{

    companion object {
        /**
         * 创建新的 魔宝Pro 的 Fragment 实例，传入必要数据
         */
        fun newInstance(babyAge: String?): BabyProTencentDeviceFragment {
            val fragment = BabyProTencentDeviceFragment()
            val args = Bundle()
            args.putString("babyAge",babyAge)
            fragment.g2(args)
            return fragment
        }


        /**
         * Only filePath is used; deviceId and deviceType have no effect.
         */
        fun refreshThumbnail(filePath: String?, deviceId: String?, deviceType: Uri?) {
            SimThumbnailUtils.saveThumbnail(filePath)
        }

    }

    private var titleView: TextView? = null
    private var scrollView: ScrollView? = null
    private var deviceNameSummary: TextView? = null
    private var firmwareVersionName: String? = null
    private var recordTimeView: TextView? = null
    private var loadingLayout: LinearLayout? = null
    private var deviceStateView: TextView? = null
    private var progressView: CricleProgressBarTextView? = null
    private var currentMusicView: TextView? = null
    private var deviceStateSubView: TextView? = null
    private var progressCount = 0
    private var modeText: TextView? = null
    private var controlView: ControlView? = null
    private var sdCardDialog: Dialog? = null
    private var formatSdCardDialog: Dialog? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var fullRecordLayout: RelativeLayout? = null
    private var controlMenuView: ControlMenuView? = null
    private var headerLayout: RelativeLayout? = null
    private var bottomLayout: RelativeLayout? = null
    private var actionTextLeft: AppCompatTextView? = null
    private var floatLayout: RelativeLayout? = null
    private var actionTextRight: AppCompatTextView? = null
    private var babyStateLayout: ConstraintLayout? = null
    private var monitor: TencentMonitor? = null
    private var loadingAnimation: AnimationDrawable? = null
    private var floatWindowButton: ImageView? = null
    private var musicPermission = 0
    private var deviceStateIcon: ImageView? = null
    private var collectPermission = 0
    private var sdCardIcon: ImageView? = null
    private var marvellousPermission = 0
    private var backImage: ImageView? = null
    private var babyVoicePermission = 0
    private var cardImage: ImageView? = null
    private var pendingAction: String? = null
    private var extraButton: ImageView? = null
    private var noPictureLayout: RelativeLayout? = null
    private var noticeDialog: FenceDialogFragment? = null
    private var loadingView: TextView? = null
    private var activityLauncher: b_2<Intent>? = null
    private var primaryButton: ButtonM? = null
    private var controlMessage: String? = null
    private var resolutionButton: ButtonM? = null
    private var firmwareDialog: DeviceController? = null
    private var isFullScreen = false
    private var babyAge: String? = null
    private var popupView: BasePopupView? = null
    private var permissions: Array<String>? = null
    private var deviceId: String? = null
    private var camera: IOTCamera? = null
    private var handler: Handler? = null
    private var rootView: View? = null
    private var actionButton: ButtonM? = null
    private var cardView: CardView? = null
    private var videoLayout: ConstraintLayout? = null
    private var muteButton: ImageView? = null
    private var autoReloadLayout: ConstraintLayout? = null
    private var progressStep = 0
    private var photoButton: ImageView? = null
    private var playbackSettingView: TextView? = null
    private var pictureButton: ImageView? = null
    private var isBabySleeping = false
    private var changeRouteLink: TextView? = null
    private var videoButton: ImageView? = null
    private var isRecording = false
    private var recordButton: ImageView? = null
    private var isMuted = false
    private var musicLayout: RelativeLayout? = null
    private var lockButton: ImageView? = null
    private var isControlVisible = false
    private var speakButton: ImageView? = null
    private var isMenuOpen = false
    private var fullBackVideoView: ImageView? = null
    private var isTalking = false
    private var fullScreenLayout: RelativeLayout? = null
    private var allowSpeakPermission = 0
    private var babyState = 0
    private var sleepCard: CardView? = null
    private var job: g_2? = null
    private var controlImage: ImageView? = null
    private var cardView2: CardView? = null
    private var previewImage: ImageView? = null
    private var divider: View? = null
    private var muteButton2: ImageView? = null
    private var controlDialog: NoticeDialog? = null
    private var lockButton2: ImageView? = null
    private var needShowUpdate = false
    private var voiceIcon: ImageView? = null
    private var updateDescription: String? = null
    private var moreButton: ImageView? = null
    private var controlLayout: ConstraintLayout? = null
    private var connectSlowTip: TextView? = null
    private var recordLayout: RelativeLayout? = null
    private var fullRecordTime: TextView? = null
    private var bottomBar: LinearLayout? = null
    private val resolutions = intArrayOf(
        R.string.baby_monitor_resolution_2k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )
    private var latestVersion: String = ""
    private  var quality: Int = 1
    private  var settings:String = ""
    private val progressTimer = TencentTimer()
    private var isFirstLoad = true
    private var autoPlay = true
    // The list is synchronized for single calls only. Iterating over it still needs a block
    // synchronized on the list.
    private val marvellousUris: MutableList<String> = Collections.synchronizedList(ArrayList<String>())
    private var reminderEnabled:Boolean = true
    private val reconnectTimer = TencentTimer()
    private var autoTimerCount :Int = -1
    private var currentSongName = ""
    var audioPlayer : AudioPlayer = AudioPlayer()
    private var songPath = ""
    private var channelId = 4

    private val onOpenCallback: () -> Unit = { onStreamOpened() }

    private val onCloseCallback: () -> Unit = { onStreamClosed() }

    // 相册与设置入口的连击处理
    private val clickListener: ClickUtils.OnMultiClickListener = object : ClickUtils.OnMultiClickListener(10) {
        override fun onBeforeTriggerClick(v: View, count: Int) {
            if (v.id == R.id.rl_picture) {
                // This check runs before the count check, so every tap in a burst shows the toast,
                // not just the first.
                if (sharePermission == 1) {
                    ToastUtil.showBottom2(mActivity, q0().getString(R.string.share_accout_no_permission))
                    return
                }
                if (1 == count) {
                    updateEnabled(false)
                    setMenuExpanded(false)
                    val intent = Bundle()
                    intent.putString("deviceId", camera?.deviceId)
                    intent.putInt("permissionStatus", permissionStatus)
                    intent.putInt("collect", collectState)
                    intent.putInt("deviceType", 32)
                    intent.putString("flag","babypro-tencent")
                    ActivityNavigator.startActivity(mActivity, BabyAlbumActivity::class.java, intent)
                }
            } else if (v.id == R.id.rl_setting) {
                // The settings entry stays silent for any permissionStatus other than 0.
                if (permissionStatus != 0) return
                if (mActivity == null) return
                if (1 == count) {
                    // Without cached device data, the tap only starts a refresh, and the user has
                    // to tap again once data exists.
                    if (BabyProTencentApp.getData() == null) {
                        forceRefresh()
                        return
                    }
                    if (tryStartFragmentSettings()) {
                        if (!settingsBlocked()) {
                            openSettings()
                        }
                    } else {
                        ToastUtil.showTop(mActivity, w0(R.string.camera_connet))
                    }
                }
            }
        }

        override fun onTriggerClick(v: View) {}
    }

    private val controlListener: (Int) -> Unit = { direction ->
        sendDirection(direction)
    }

    private  val messageCallback= Handler.Callback{ msg: Message ->
        handleMessage(msg)
    }

    private val deviceStatusCallback: TencentIOT.OnDeviceStatusCallback =
        object : TencentIOT.OnDeviceStatusCallback {

            override fun status(status: Int) {
                // 1003 and 1004 are stored with different signs, and every other status is stored
                // as -1004. Busy and other statuses update the UI in lifecycleScope coroutines,
                // which stop when the fragment's lifecycle is destroyed. 1004 schedules the
                // reconnect directly on the callback's thread.
                when (status) {
                    1003 -> {
                        camera?.setBabyState(-1003)
                        lifecycleScope.launch(u0_2.c()) {
                            deviceStatusBusy()
                        }
                    }

                    1004 -> {
                        camera?.setBabyState(1004)
                        scheduleReconnect()
                    }
                    else->{
                        camera?.setBabyState(-1004)
                        lifecycleScope.launch(u0_2.c()) {
                            deviceStatusOther()
                        }
                    }

                }
            }
        }

    private val commandCallback: TencentIOT.OnCommandCallback =object :TencentIOT.OnCommandCallback{
        override fun avDataRecvHandle(userId: String?, data: ByteArray?, timestamp: Int) {

        }
        override fun commandRequest(id: String, requestCmd: String) {
            // Commands that are not JSON are ignored. Otherwise the cached data is replaced before
            // message 5 is posted, so the handler reads the new data. If handler is null, the
            // message is dropped.
            if(JsonUtil.isJsonString(requestCmd))
            {
                BabyProTencentApp.updateData(requestCmd)
                handler?.sendEmptyMessage(5)
            }

        }

        override fun onDeviceMsgArrived(userId: String?, data: ByteArray?, timestamp: Int) {
            if (data != null) {
                val dataString = String(data, c_2.b)
                if(dataString.contains("YSGN"))
                {
                    // The substring test only decides whether to parse. The flag becomes true only
                    // when the parsed "YSGN" value is exactly "1"; any other value clears it.
                    syncLiveFlag("1" == JSONObject(dataString).getString("YSGN"))
                }
            }
        }
        override fun onInfoSEI(sei: String?) {
            try {
                if (sei == null || sei.isEmpty()) return
                // The three checks are independent substring tests, so one SEI string can update
                // the privacy flag, post the climate message and refresh playback info together.
                // Any parse failure is printed and dropped, which loses the rest of that SEI
                // string.
                if (sei.contains("privete")) {
                    val msg = Gson().fromJson(sei, DeviceMsg::class.java)
                    syncLiveFlag("1" == msg.privete)
                }
                if(sei.contains("hum")&&sei.contains("tmp"))
                {
                    // Message 6 carries the parsed DeviceMsg in obj for the handler to read.
                    val message = Message()
                    message.what = 6
                    message.obj =  Gson().fromJson(sei, DeviceMsg::class.java)
                    handler?.sendMessage(message)
                }
                if(sei.contains("GET_MP3_PLAYINFO"))
                {
                    BabyProTencentApp.updateData(sei)
                    lifecycleScope.launch(u0_2.c()) {
                        onInfoSeiPlayInfo()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    // 精简模式下隐藏部分控件，并重新排列底部按钮
    private fun applySimpleMode() {
        val isSimple = AppConfig.isSimpleMode()
        // The header uses INVISIBLE so it keeps its space, while the other views use GONE and
        // collapse.
        headerLayout?.visibility = if (isSimple) View.INVISIBLE else View.VISIBLE
        sleepCard?.visibility = if (isSimple) View.GONE else View.VISIBLE
        floatWindowButton?.visibility = if (isSimple) View.GONE else View.VISIBLE
        deviceStateIcon?.visibility = if (isSimple) View.GONE else View.VISIBLE
        recordButton?.visibility = if (isSimple) View.GONE else View.VISIBLE
        fullBackVideoView?.visibility = if (isSimple) View.GONE else View.VISIBLE
        // The bar is rebuilt only in simple mode, keeping speak, lock and control in that order.
        // In the other branch its children are left as they are.
        if (isSimple) {
            bottomBar?.removeAllViews()
            bottomBar?.addView(speakButton)
            bottomBar?.addView(lockButton)
            bottomBar?.addView(controlImage)
            moreButton?.visibility = View.GONE
        }
    }

    private fun enterFullScreen() {
        // The !! calls require the views to be bound, or this throws. The sizes are set to fill
        // the screen before landscape is requested.
        val layoutParams1 = videoLayout!!.layoutParams
        layoutParams1.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams1.height = ViewGroup.LayoutParams.MATCH_PARENT
        videoLayout!!.layoutParams = layoutParams1
        val layoutParams2 = previewImage!!.layoutParams
        layoutParams2.width=ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams2.height=ViewGroup.LayoutParams.MATCH_PARENT
        previewImage!!.layoutParams = layoutParams2
        val layoutParams = monitor!!.layoutParams
        layoutParams.width= ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height= ViewGroup.LayoutParams.MATCH_PARENT
        monitor!!.layoutParams =layoutParams
        loadThumbnail()
        setLandscape(true)
        getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        getActivity()?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        controlDialog?.w2()
        firmwareDialog?.w2()
        // The saved scale defaults to 0 when nothing is stored under "VideoScale".
        val scale = MMKV.defaultMMKV().decodeInt("VideoScale", 0)
        setVideoScale(scale)
    }

    // Only the sleep card is toggled. Enabled, clickable and focusable always change together.
    private fun setControlsEnabled(enabled: Boolean) {
        sleepCard!!.setEnabled(enabled)
        sleepCard!!.setClickable(enabled)
        sleepCard!!.setFocusable(enabled)
    }

    private fun showPlayingInfo() {
            musicLayout?.setVisibility(View.VISIBLE)
            sendCommand("CHECK_ONLINE")
            val mp3Name: String = if (BabyProTencentApp.getData() != null) {
                BabyProTencentApp.getData()!!.mp3_name
            } else {
                ""
            }
            currentSongName = mp3Name
            // An empty name leaves the current text as it is. Names longer than 4 characters widen
            // the view before the marquee is applied. The audio player always receives the name,
            // even when it is empty.
            if (mp3Name.isNotEmpty()) {
                if (mp3Name.length > 4) {
                    setViewWidth(currentMusicView, R.dimen.dp_110)
                }
                currentMusicView?.text =
                    StringBuilder().append(q0().getString(R.string.device_playing))
                        .append(mp3Name)
                setMarqueeStyle(currentMusicView)
            }
        audioPlayer.updateSongName(mp3Name)


    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun exitFullScreen() {
        setLoading(false)
        val layoutParams1 = videoLayout!!.layoutParams
        val layoutParams = monitor!!.layoutParams
        val h = q0().displayMetrics.widthPixels.toFloat()
        // The video area is 16:9 of the screen width, for example 1080 px wide gives 1080 × 9 / 16
        // = 607.5, stored as 607 px. The width is read before portrait is requested, so it
        // reflects the orientation at the time of the call.
        val l = q0().displayMetrics.widthPixels.toFloat() * 9 / 16
        getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        getActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        layoutParams1.width = h.toInt()
        layoutParams1.height = l.toInt()
        layoutParams.width = h.toInt()
        layoutParams.height = l.toInt()
        videoLayout!!.layoutParams = layoutParams1
        monitor!!.layoutParams = layoutParams
        setLandscape(false)
        // The update dialog needs a pending update flag, non-empty current and latest versions
        // that are equal, isFullScreen false, and isVersionChanged true. If any of these fails,
        // nothing is shown.
        if(needShowUpdate && !TextUtils.isEmpty(latestVersion)
            && !TextUtils.isEmpty(firmwareVersionName) && !isFullScreen
            &&  firmwareVersionName==latestVersion)
        {
                if(isVersionChanged(firmwareVersionName))
                    showUpdateDialog(
                        w0(R.string.firmware_update_discover_new_version),
                        updateDescription,
                        latestVersion,
                        w0(R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately),
                        w0(R.string.splash_screen_update_vertion_dialog_negative_button_later),
                        w0(R.string.firmware_version_no)
                    )
        }
    }


    private fun showNoticeDialog(
        title: String,
        subtitle: String,
        description: String,
        versionLabel: String
    ) {
        // A dialog is created only while the noticeDialog field is null, so once one exists,
        // further calls do nothing. needShowUpdate is cleared only when a dialog is actually
        // shown.
        if (com.blankj.utilcode.util.a_2.c(mActivity) && noticeDialog == null) {
            noticeDialog= FenceDialogFragment.newInstance(
                title,
                subtitle,
                description, versionLabel, this
            )

            noticeDialog?.G2(false)

            noticeDialog?.Q2(
                getParentFragmentManager(), "noticeDialog"
            )
            needShowUpdate = false
        }


    }


    private fun checkBabySleeping(): Boolean {
        // Returns true while the baby is sleeping, even when no activity is available for the
        // toast, so callers can stop the action.
        if (isBabySleeping) {
            mActivity?.let {
                ToastUtil.showTop(it, w0(R.string.baby_sleeping))
            }
            return true
        }
        return false
    }


}
