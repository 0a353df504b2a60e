package com.bridarex.baby4.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby4.R
import com.bridarex.baby4.activity.Baby4VirtualFenceActivity
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.bean.FirmwareVersionBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import api.UrlBuilder
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import listener.ConfirmDialogListener
import java.io.IOException
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call

class Baby4DeviceFragment : BaseDialogFragment(), View.OnClickListener,
    AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {

    private var controlsVisible = false
    var autoPlay = true
    var soundEnabled = true
    var recording = false
    private var isLandscape = false
    private var resolution: Int = 4
    var permissionLevel: Int = 0

    private var modeText: TextView? = null
    private var playLayout: RelativeLayout? = null
    private var nightIcon: ImageView? = null
    private var leftTextView: TextView? = null
    private var bottomLayout: RelativeLayout? = null
    private var bottomControlLayout: ConstraintLayout? = null
    private var controlLayout2: RelativeLayout? = null
    private var anchorLayout: RelativeLayout? = null
    private var controlLayout: RelativeLayout? = null
    private var scrollView: ScrollView? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var bottomBarLayout: LinearLayout? = null
    private var recordButton: AppCompatImageView? = null

    private var backgroundImage: ImageView? = null
    private var fullSpeakButton: AppCompatImageView? = null
    private var controlView: ControlView? = null
    private var fullRecordLayout: RelativeLayout? = null
    private var fullTemperature: TextView? = null
    private var videoScaleButton: ButtonM? = null

    private var durationText: TextView? = null
    private var batteryView: TextView? = null
    private var batteryViewLand: TextView? = null
    private var errorText: TextView? = null

    private var loadingDialog: Dialog? = null
    private var confirmDialog2: Dialog? = null

    var handler: Handler? = null
    var retryCount: Int = 0
    private var currentCmd: String? = null

    var camera: IOTCamera? = null
    /**
     * Single adds and removes are synchronized, but iterating the list still needs a block
     * synchronized on it.
     */
    private val pendingCommands: MutableList<String> = Collections.synchronizedList(ArrayList<String>())

    companion object {
        fun newInstance(age: String?): Baby4DeviceFragment {
            val fragment = Baby4DeviceFragment()
            val args = Bundle()
            // The age is stored under "babyAge"; a null age is stored as null.
            args.putString("babyAge", age)
            fragment.arguments = args
            return fragment
        }
    }

    private fun launchRouteChange() {
        lifecycleScope.launch(Dispatchers.Main) {
        }
    }

    private fun cancelRouteChange() {
        resolution = 999
        resetRoute()
        y2()
    }

    // Refresh one second after a successful command
    private fun onCommandResult(success: Boolean) {
        if (!success) {
            return
        }
        // Nothing is scheduled while handler is null.
        handler?.postDelayed({ refreshStatus() }, 1000L)
    }

    private fun onItemSelected(index: Int) {
        updateSelection(index)
    }

    private fun onItemApplied(index: Int) {
        applySelection(index)
    }

    private fun checkFirmware() {
        val url =
            UrlBuilder.build("ota/ota/app/getNewVersion", 0)
        // With no camera attached, the request falls back to device type 30.
        val deviceType = camera?.getDeviceType() ?: 30
        val body: Map<String, String> =
            UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceTypeParams(deviceType))

        OkHttp3Utils.getInstance().post(url, body, object : JsonCallback<FirmwareVersionBean>() {
            override fun onSuccess(baby4: FirmwareVersionBean?) {
                baby4?.let {
                    val bean = it
                    // With no device data there is no current version to compare against, so the
                    // check stops here.
                    if (Baby4App.getDeviceData() == null) return
                    // Only a response with is_success equal to 1 is used; anything else ends the
                    // check without a command.
                    if (bean.getIs_success() != 1) return
                    val data = bean.getData()
                    // The version number sits between the first '.' and ".zip" of the file name
                    if (data.contains(".zip")) {
                        val str = bean.getData()
                        // For a file name such as "fw.105.zip" this takes "105": from just after
                        // the first '.' up to ".zip".
                        val substring = str.substring(
                            str.indexOf(".") + 1,
                            bean.getData().indexOf(".zip")
                        )
                        titleValue = substring
                    }
                    val currentVer = Baby4App.getDeviceData()!!.VER
                    // VER may carry a prefix separated by '/'; only the part after the last '/' is
                    // compared, so "a/b/104" gives "104".
                    var result =
                        if (!currentVer.contains("/")) currentVer else currentVer.substringAfterLast(
                            "/"
                        )
                    if (!TextUtils.isEmpty(titleValue) && !TextUtils.isEmpty(
                            result
                        )
                    ) {
                        // Both versions are compared as integers, not as text, so "100" counts as
                        // newer than "99"; an update is requested only when the server's version
                        // is strictly greater.
                        if (
                            titleValue.toInt() > result.toInt()
                        ) {
                            sendCommand("CHECK_UPDATE," + titleValue)
                            speaking = true
                        }
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
            }
        })
    }

    //虚拟围栏
    private fun showVirtualFenceDialog() {
        val context = context ?: return
        val fenceText1 = context.resources.getString(R.string.fence_dialog_tips01)
        val cancelText = context.resources.getString(R.string.Cancel)
        val confirmText = context.resources.getString(R.string.fence_dialog_tips_set)

        CommonDialog
            .builder(context)
            .setMessage(
                fenceText1,
                getColorCompat(R.color.basis_black)
            )
            .setCancelButton(cancelText, getColorCompat(R.color.basis_gray))
            .setConfirmButton(confirmText, getColorCompat(R.color.app_color))
            .setCancelable(true)
            .setOnButtonClickListener(object : ConfirmDialogListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    // Mode is reset and the dialog closed before the device checks, so both happen
                    // even when the fence page is not opened.
                    setMode(false)
                    dialog.dismiss()

                    if (Baby4App.getDeviceData() == null) {
                        // With no device data the stream is stopped instead of opening the fence
                        // page.
                        stopStreaming2()
                        return
                    }

                    val data = Baby4App.getDeviceData()!!
                    // AI mode "3" blocks the virtual fence; the current mode is passed to the
                    // fence page otherwise.
                    if (TextUtils.equals(data.curAIMode, "3")) {
                        ToastUtil.showDefault(this@Baby4DeviceFragment.context, "该模式下无法设置虚拟围栏 ")
                        return
                    }

                    openPage(
                        Baby4VirtualFenceActivity::class.java,
                        Bundle().apply {
                            putString("mode", Baby4App.getDeviceData()!!.curAIMode)
                        }
                    )
                }
            })
            .show()
    }

    private fun setDrawerState(stateOpen: Boolean) {
        // autoPlay is always the inverse of the drawer being open. The drawer is only opened or
        // closed when its current state differs, and the bar background changes before the drawer
        // moves.
        autoPlay = !stateOpen
        // Without a context or a bound drawer this records the state in autoPlay and changes no
        // views.
        if (context != null && this.drawerLayout != null) {
            if (autoPlay) {
                if (this.drawerLayout!!.isOpened()) {
                    this.bottomBarLayout!!.background =
                        getDrawableCompat(R.drawable.shape_ractangle_bottom_witer_rad15)
                    this.drawerLayout!!.close()
                }
            } else {
                if (!this.drawerLayout!!.isOpened()) {
                    this.bottomBarLayout!!.setBackgroundColor(getColorCompat(R.color.white))
                    this.drawerLayout!!.open()
                }
            }
        }
    }

    /**
     * Every view is dereferenced with !!, so this must run only after all of them are bound. The
     * sound and speak icons are refreshed in both orientations.
     */
    private fun setFullscreen(state: Boolean) {
        this.isLandscape = state
        durationText!!.visibility = if (state) View.GONE else View.VISIBLE
        batteryView!!.visibility = if (state) View.GONE else View.VISIBLE
        fullTemperature!!.visibility = if (state) View.VISIBLE else View.GONE
        batteryViewLand!!.visibility = if (state) View.VISIBLE else View.GONE
        updateVoiceIcon(this.soundEnabled)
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

    private fun showPrivacyDialog() {
        val device = Baby4App.getDeviceData()
        // An active mask is turned off straight away; the confirmation dialog is shown only for
        // turning it on.
        if ("1" == device?.DRAW_MASK) {
            sendCommand("SET_DRAW_MASK,0")
            return
        }

        val title = getString(R.string.baby4_open_privacy)
        val content = getString(R.string.baby4_open_privacy_tips)
        val cancel = getString(R.string.common_dialog_cancel)
        val confirm = getString(R.string.baby4_confirm_open)

        CommonDialog
            .builder(getActivity())
            .setTitle(title)
            .setContent(
                content,
                getColorCompat(R.color.basis_gray),
                8388611,
                13F,
                40F,
                10F
            )
            .setCancelButton(cancel, getColorCompat(R.color.basis_gray))
            .setConfirmButton(confirm, getColorCompat(R.color.growth_tips_color))
            .setOnButtonClickListener(object : ConfirmDialogListener {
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

    private fun checkSdCardDialog() {
        val device = Baby4App.getDeviceData() ?: return

        // Only SD_STATE "1" or "2" keeps the dialog; any other state, including null, dismisses
        // it.
        if ("1" != device.SD_STATE && "2" != device.SD_STATE) {
            confirmDialog2?.dismiss()
            return
        }

        // The progress dialog is created once and reused on later calls.
        if (confirmDialog2 == null) {
            confirmDialog2 = CommonDialog.createProgressDialog(context)
        }
    }
}
