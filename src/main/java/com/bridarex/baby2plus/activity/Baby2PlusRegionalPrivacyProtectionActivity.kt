/*
 * Shows the device's live video and a switch that turns the device's mosaic on or off. Clicks
 * become text commands sent through TencentIOT. JSON replies update the app-wide device data and
 * post message 99 to a main-looper handler, which redraws the switch. Render events post message
 * 98, which swaps the placeholder for the set button. onResume and onPause pair up: the callback,
 * render listener and stream are attached in one and released in the other.
 */
package com.bridarex.baby2plus.activity

import android.app.Dialog
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor
import listener.DialogActionListener

class Baby2PlusRegionalPrivacyProtectionActivity : BaseActivity2(), View.OnClickListener {
    private lateinit var titleLayout: TitleLayout
    private lateinit var tipsView: TextView
    private lateinit var switchButton: SwitchCompat
    /**
     * Nullable, yet the lifecycle methods dereference it with !!, so the layout must contain
     * R.id.videoMonitor.
     */
    private var monitor: TencentMonitor? = null
    private var setView: TextView? = null
    private lateinit var placeholderView: TextView
    /**
     * Kept in a field so onResume can attach the same listener again after onPause has cleared it.
     */
    private var renderListener: TencentMonitor.OnSurfaceRenderListener? = null
    /**
     * Messages are handled on the main looper, so handleMessage can touch views whichever thread
     * sent the message.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), { msg -> handleMessage(msg) })

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_regional_privacy_protection
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.tl_link_guide)
        tipsView = findViewById(R.id.tv_tips)
        switchButton = findViewById(R.id.switch_button_rpp)
        monitor = findViewById<TencentMonitor>(R.id.videoMonitor)
        setView = findViewById(R.id.tv_set_rpp)
        placeholderView = findViewById(R.id.placeholder)
        setView?.setOnClickListener(this)
        findViewById<View>(R.id.backToMain).setOnClickListener { onBackToMainClick(it)}
        val mosaicTips = findViewById<TextView>(R.id.tv_rpp_tips)
        mosaicTips.setOnClickListener { openPrivacyPage(it) }
        // OR-ing in the underline flag keeps the paint flags that are already set.
        mosaicTips.paint.flags = mosaicTips.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        Baby2PlusApp.addActivity(this)
        setListeners()
        // render only posts 98. start opens the stream once the monitor reports a surface, which
        // covers the case where onResume found no valid surface.
        renderListener = object : TencentMonitor.OnSurfaceRenderListener {
            override fun render() {
                handler.sendEmptyMessage(98)
            }

            override fun start(surface: Surface) {
                TencentIOT.getInstance().startStream(monitor, "high", 0, true)
            }

            override fun destroy() {

            }
        }
        // onResume sets this listener again, because onPause clears it.
        monitor!!.setOnSurfaceRenderListener(renderListener)
    }

    private fun setListeners() {
        titleLayout.setOnLeftViewClickListener { onBackClick(it) }
        findViewById<View>(R.id.tv_rpp_clean).setOnClickListener(this)
        switchButton.setOnClickListener(this)
    }

    private fun onBackClick(view: View?) {
        finish()
    }

    private fun onBackToMainClick(view: View?) {
        Baby2PlusApp.backToMain()
    }

    fun openPrivacyPage(view: View?) {
        X5WebLauncher.openUrl(this, "https://www.company.example/baby-plus-app/baby-plus-privacy-protection.html")
    }

    override fun onClick(v: View) {
        if (v.id == R.id.switch_button_rpp) {
            val switch = v as SwitchCompat
            if (isOnline()) {
                // CompoundButton toggles before the click listener runs, so isChecked here is the
                // state the user just chose.
                if (switch.isChecked) {
                    val status = Baby2PlusApp.data?.MOS_SET
                    // When MOS_SET is "0", the dialog is shown instead of the enable command.
                    // TextUtils.equals treats null as not equal, so missing data sends
                    // ENABLE_MOSAIC,1.
                    if (TextUtils.equals("0", status)) {
                        showSetDialog()
                    } else {
                        sendCommand("ENABLE_MOSAIC,1")
                    }
                } else {
                    sendCommand("ENABLE_MOSAIC,0")
                }
            } else {
                ToastUtil.showDefault(
                    currentActivity,
                    currentActivity.resources.getString(R.string.device_not_online_tips)
                )
            }
        } else if (v.id == R.id.tv_set_rpp) {
            openPaintingFrame()
        } else if (v.id == R.id.tv_rpp_clean) {
            showClearDialog()
        }
    }

    private fun openPaintingFrame() {
        val bundle = Bundle()
        // The painting frame receives MODE 4 in its extras.
        bundle.putInt("MODE", 4)
        ActivityNavigator.startActivity(this, Baby2PlusPaintingFrameActivity::class.java, bundle)
    }

    private fun showSetDialog() {
        val tips = currentActivity.resources.getString(R.string.babypro2_none_regional_privacy_protection)
        val cancel = currentActivity.resources.getString(R.string.Cancel)
        val sure = currentActivity.resources.getString(R.string.fence_dialog_tips_set)
        CommonDialog.getOrCreate(currentActivity)
            .setContentAndColor(tips, currentActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancel, currentActivity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(sure, currentActivity.resources.getColor(R.color.color_remove, null))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                    // Nothing was sent to the device, so the switch is set back to unchecked to
                    // undo the user's toggle.
                    switchButton.isChecked = false
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    // The navigation is posted on the shared handler 100 ms later. If the activity
                    // pauses first, removeCallbacksAndMessages in onPause drops it.
                    handler.postDelayed({
                        openPaintingFrame()
                    }, 100)
                }
            }).show()
    }

    private fun showClearDialog() {
        val tips = currentActivity.resources.getString(R.string.babypro2_clear_regional_privacy_protection_tips)
        val cancel = currentActivity.resources.getString(R.string.Cancel)
        val sure = currentActivity.resources.getString(R.string.dialog_positive_button_ok)
        CommonDialog.getOrCreate(currentActivity)
            .setContentAndColor(tips, currentActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancel, currentActivity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(sure, currentActivity.resources.getColor(R.color.color_remove, null))
            .setPersistent(true)
            .setListener(object : DialogActionListener {

                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    if (isOnline()) {
                        // Sends the fixed SET_MOSAIC argument string after the user confirms the
                        // clear dialog.
                        sendCommand("SET_MOSAIC,0,0,1.0,1.0")
                    } else {
                        ToastUtil.showDefault(
                            currentActivity,
                            currentActivity.resources.getString(R.string.device_not_online_tips)
                        )
                    }
                }
            }).show()
    }

    private fun sendCommand(cmd: String) {
        // Every command targets the product and device stored on Baby2PlusApp. The reply, if any,
        // arrives through commandCallback rather than as a return value.
        TencentIOT.getInstance().sendCmdSync(
            Baby2PlusApp.productId,
            Baby2PlusApp.deviceName,
            cmd,
            0
        )
    }

    /**
     * Registered in onResume and unregistered in onPause. Only JSON requests update the device
     * data and trigger a refresh; anything else is ignored.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onInfoSEI(info: String?) {
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {
        }
    }

    private fun refreshViews() {
        // The !! throws if no device data has been stored yet. The 99 path only reaches here after
        // updateDeviceData has run.
        val info = Baby2PlusApp.data!!
        val ai = info.MOS_ENABLE
        // MOS_ENABLE "1" gives a checked switch and black tips. Any other value, including null,
        // gives unchecked and gray.
        switchButton.isChecked = TextUtils.equals(ai, "1")
        tipsView.setTextColor(
            resources.getColor(
                if (TextUtils.equals(ai, "1")) R.color.basis_black else R.color.basis_gray,
                null
            )
        )
    }

    // Always treated as online.
    private fun isOnline(): Boolean {
        return true
    }

    private fun requestAiMode() {
        sendCommand("GetAIMode")
    }

    // 99: a command response arrived, 98: the video surface rendered.
    private fun handleMessage(msg: Message): Boolean {
        if (msg.what == 99) {
            cancelRequests()
            refreshViews()
        } else if (msg.what == 98) {
            placeholderView.visibility = View.GONE
            setView!!.visibility = View.VISIBLE
        }
        // Returning true marks every message as handled, including codes other than 98 and 99.
        return true
    }

    override fun onPause() {
        super.onPause()
        // Pending 98/99 messages and the delayed navigation are dropped first, so no view update
        // runs after the pause.
        handler.removeCallbacksAndMessages(null)
        // Clearing the listener before stopStream keeps a late render or start from posting
        // messages or reopening the stream.
        monitor!!.setOnSurfaceRenderListener(null)
        TencentIOT.getInstance().stopStream()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        monitor?.detach()
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        // The callback is registered before requestAiMode so the reply to GetAIMode is not missed.
        TencentIOT.getInstance().registerCallback(commandCallback)
        requestAiMode()
        monitor!!.setOnSurfaceRenderListener(renderListener)
        val surface = monitor?.surface
        // A surface that is already valid is streamed at once. Otherwise the placeholder stays
        // visible until the listener's start and render callbacks fire.
        if (surface != null && surface.isValid) {
            TencentIOT.getInstance().startStream(monitor, "high", 0, true)
        } else {
            placeholderView.visibility = View.VISIBLE
            setView!!.visibility = View.GONE
        }
    }

}
