package com.bridarex.baby2plus.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.widget.Baby2PlusHeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.device.widget.ControlView
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import yf.c_2

class Baby2PlusDeviceFragment : BaseDialogFragment(),
    View.OnClickListener,
    TencentMonitor.OnSurfaceRenderListener,
    AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback {

    var camera: IOTCamera? = null
    var rootView: View? = null
    var controlView: ControlView? = null
    var heartChart: Baby2PlusHeartChart? = null
    val heartTimer = TencentTimer()
    var handler: Handler? = null
    var dialog: Dialog? = null
    var deviceKey : String? = null

    var hideIcon               : ImageView? = null
    var closeIcon              : ImageView? = null
    var tipsText               : TextView? = null
    var awakeLayout            : ConstraintLayout? = null
    var autoReloadLayout       : ConstraintLayout? = null
    var landscapeTimerText     : TextView? = null

    var activityLauncher: ActivityResultLauncher<Intent>? = null
    // 分辨率
    var resolutionLabels: Array<String>? = null

    /**
     * Returning true consumes every message sent to this handler, so no further handling runs.
     */
    val handlerCallback: Handler.Callback = Handler.Callback { true }

    override fun onNegative(dialogFragment: DialogFragment, type: Int) {
        dialogFragment.w2()
        if (type == 0) {
            if (Baby2PlusApp.getBabyData() == null) return
            val bData = Baby2PlusApp.getBabyData()!!
            val ver = bData.VER
            if (ver.isEmpty()) return

            var verMain = ver
            var verSub  = ""
            // Without "/", verSub stays empty, so the check below never saves anything.
            if (ver.contains("/")) {
                verMain = ver.substringBefore("/")
                verSub  = ver.substringAfter("/")
            }
            try {
                // Only a main part above 20220826 that also has a sub part saves the sub part.
                // "20220901/1.2" saves "1.2", "20220801/1.2" saves nothing, and a non-numeric main
                // part is caught below.
                if (Integer.parseInt(verMain) > 20220826 && verSub != "") {
                    saveDeviceVersion(verSub)
                }
            } catch (nfe: NumberFormatException) {
                nfe.printStackTrace()
            }
        }
    }

    override fun onBackPressed(): Boolean {
        return true
    }

    override fun onResume2() {
        super.onResume2()
        updateBabyModeViews()
        showGuide()      // 引导页
        hostActivity.apply {
            // A stored value for this device that is not today's date is reset to empty.
            if (SpUtils.getString(this, camera?.deviceId) != DateTimeHelper.getTodayDate())   {
                SpUtils.putString(this@apply, this@Baby2PlusDeviceFragment.camera?.deviceId, "")
            }
        }
    }

    override fun getContentView(): View {
        if (!c_2.c().j(this)) {
            c_2.c().q(this)
        }
        handler = Handler(Looper.getMainLooper(), handlerCallback)
        resolutionLabels = arrayOf(hostActivity.getString(R.string.baby_fullscreen_scale), "16:9")
        camera = Baby2PlusApp.getCamera()

        // activityLauncher stays null when overlay permission is already granted. The receiver is
        // registered directly instead.
        if (!Settings.canDrawOverlays(getActivity()))
            activityLauncher = Y1(b.d_2()) { result -> onResult(this@Baby2PlusDeviceFragment, result) }
        else
            registerFloatReceiver()

        // A previously inflated view is reused, so recreating the view does not inflate the layout
        // again.
        if (rootView === null)
            rootView = View.inflate(hostActivity, R.layout.baby2plus_fragment_device_unfullscreen, null)       // 小屏幕播放时候
        bindViews()                //控件初始化
        findViews()                //初始化
        bindCameraInfo()           //绑定设备信息
        autoReloadLayout = rootView?.findViewById<ConstraintLayout>(R.id.autoReload)
        autoReloadLayout?.setOnClickListener{ onNoopClick(it) }

        // heartChart and tipsText must already be set by the bind and find calls above, or these
        // !! calls throw.
        heartChart!!.setChartPadding(12, 37, 12, 7)
        // 设置心率折线图表样式
        heartChart!!.setParams(Color.parseColor("#EBF3FF"), false, Color.parseColor("#5F9BFF"), 45, 80, (4f * 737.5f).toInt().toLong(), 40f)
        tipsText!!.setText(R.string.baby_breathe_monitoring_tips_null)
        // 执行沉浸式
        AspectRatioUtils.setAspectHeight(hostActivity, awakeLayout)
        AspectRatioUtils.setAspectHeight(hostActivity, hideIcon)

        setControlCardEnabled(true)

        bindListeners()                                  // 事件监听

        updateVoiceIcon(false)

        return rootView!!
    }

    companion object {
        fun newInstance(devKey: String?) = Baby2PlusDeviceFragment().apply {
            val args = Bundle()
            // The device key is stored under "babyAge", and readers must use that same key.
            args.putString("babyAge", devKey)
            g2(args)
        }

    }
}
