/*
 * Shows a live camera stream from a Tencent IoT device and lets the user turn on, configure and
 * clear a mosaic privacy region on it. Commands go out through sendCommand. Replies come back on
 * commandCallback, which stores JSON replies in Baby2NewApp and posts message 99 so that
 * refreshMosaicState re-reads MOS_ENABLE on the main thread. The render listener starts the stream
 * once the monitor surface exists. On the first rendered frame it posts message 98, which swaps
 * the placeholder for the settings button. onResume registers the callback, queries the device and
 * starts streaming, and onPause undoes each of these.
 */
package com.bridarex.baby2new.activity

import android.app.Dialog
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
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

class Baby2NewRegionalPrivacyProtectionActivity : BaseActivity2(), View.OnClickListener {

    private var titleLayout: TitleLayout? = null
    private var switchButton: SwitchCompat? = null
    private var tipsText: TextView? = null
    private var setRppView: TextView? = null
    private var placeholderView: TextView? = null
    private var monitor: TencentMonitor? = null
    /**
     * Kept in a field so onResume can reattach it after onPause has cleared it from the monitor.
     */
    private var renderListener: TencentMonitor.OnSurfaceRenderListener? = null

    /**
     * Only commands that pass JsonUtil.isJsonString are parsed. The UI refresh goes through
     * the main-looper handler as message 99 rather than touching views here.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        // Raw device messages, AV data and SEI info are ignored on this screen.
        override fun onDeviceMsgArrived(devId: String?, msg: ByteArray?, len: Int) {
        }

        override fun avDataRecvHandle(devId: String?, data: ByteArray?, datalen: Int) {
        }

        override fun onInfoSEI(sei: String?) {
        }
    }

    /**
     * Runs on the main looper, so both branches may touch views. Returning true marks every
     * message as handled, and any other what value is simply ignored.
     */
    private val handlerCallback = Handler.Callback handler@{ msg ->
        when (msg.what) {
            // device answered a command
            99 -> {
                hideLoading()
                refreshMosaicState()
            }

            // first video frame rendered
            98 -> {
                placeholderView!!.visibility = View.GONE
                setRppView!!.visibility = View.VISIBLE
            }
        }
        true
    }
    /**
     * Shared by both callbacks and by the enable dialog's delayed navigation. onPause clears
     * everything queued here, so a pending 98, 99 or the 100 ms navigation is dropped when the
     * screen pauses.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    override fun getLayoutId(): Int = R.layout.baby2new_activity_regional_privacy_protection

    override fun onLayoutInit() {
        super.onLayoutInit()

        titleLayout = findViewById<TitleLayout>(R.id.tl_link_guide)
        tipsText = findViewById<TextView>(R.id.tv_tips)
        switchButton = findViewById<SwitchCompat>(R.id.switch_button_rpp)
        monitor = findViewById<TencentMonitor>(R.id.videoMonitor)
        setRppView = findViewById<TextView>(R.id.tv_set_rpp)
        placeholderView = findViewById<TextView>(R.id.placeholder)

        setRppView?.setOnClickListener(this)
        (findViewById<TextView>(R.id.backToMain)).setOnClickListener { onBackToMainClick(it) }
        findViewById<TextView>(R.id.tv_rpp_tips).let { tipsView ->
            tipsView.setOnClickListener { onPrivacyPolicyClick(this, it) }
            // ORs the underline into the existing paint flags instead of replacing them, so the
            // other flags stay set.
            tipsView.paint.flags = tipsView.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        }

        Baby2NewApp.addActivity(this)
        bindClickListeners()

        // start begins the "high" stream into the monitor once a surface exists. render hands its
        // view change to the main-thread handler as message 98.
        renderListener = object : TencentMonitor.OnSurfaceRenderListener {
            override fun start(surface: Surface) {
                TencentIOT.getInstance().startStream(this@Baby2NewRegionalPrivacyProtectionActivity.monitor, "high", 0, true)
            }

            override fun render() {
                handler.sendEmptyMessage(98)
            }

            override fun destroy() {
            }
        }
        monitor!!.setOnSurfaceRenderListener(renderListener)
    }

    private fun bindClickListeners() {
        titleLayout!!.setOnLeftViewClickListener { onBackClick(this, it) }
        findViewById<TextView>(R.id.tv_rpp_clean).setOnClickListener(this)
        switchButton!!.setOnClickListener(this)
    }

    private fun isDeviceOnline(): Boolean {
        return true
    }

    /**
     * Only the exact string "1" counts as enabled; "0", any other value or null leaves the switch
     * off and the tips grey. Throws if Baby2NewApp.data is still null.
     */
    private fun refreshMosaicState() {
        val mosEnable = Baby2NewApp.data!!.MOS_ENABLE
        switchButton!!.setChecked(TextUtils.equals(mosEnable, "1"))
        tipsText!!.setTextColor(
            getResources().getColor(
                (if (TextUtils.equals(mosEnable, "1")) R.color.basis_black else R.color.basis_gray), null
            )
        )
    }

    /**
     * A SwitchCompat has already toggled when its click listener runs, so isChecked is the state
     * the user asked for. The switch is not reverted when a command is sent; it is corrected only
     * when the reply triggers message 99.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.switch_button_rpp) {
            val switchButton = v as SwitchCompat?
            if (!isDeviceOnline()) {
                ToastUtil.showDefault(currentActivity, currentActivity!!.getResources().getString(R.string.device_not_online_tips))
                return
            }
            if (switchButton!!.isChecked()) {
                // With MOS_SET "0" no region exists yet, so the user is asked to draw one instead
                // of enabling. If data is null the comparison is false and ENABLE_MOSAIC,1 is sent
                // directly.
                if (TextUtils.equals("0", Baby2NewApp.data?.MOS_SET)) {
                    showEnableDialog()
                } else {
                    sendCommand("ENABLE_MOSAIC,1")
                }
            } else {
                sendCommand("ENABLE_MOSAIC,0")
            }
        } else if (v.id == R.id.tv_set_rpp) {
            openMosaicSettings()
        } else if (v.id == R.id.tv_rpp_clean) {
            showClearDialog()
        }
    }

    /**
     * Confirming dismisses the dialog and sends SET_MOSAIC spanning 0,0 to 1.0,1.0 for the clear
     * action. Cancelling only dismisses the dialog.
     */
    private fun showClearDialog() {
        val title = currentActivity!!.getResources().getString(R.string.babypro2_clear_regional_privacy_protection_tips)
        val cancelText = currentActivity!!.getResources().getString(R.string.Cancel)
        val confirmText = currentActivity!!.getResources().getString(R.string.dialog_positive_button_ok)

        CommonDialog.getOrCreate(currentActivity)
            .setContentAndColor(title, currentActivity!!.getResources().getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelText, currentActivity!!.getResources().getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirmText, currentActivity!!.getResources().getColor(R.color.color_remove, null))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    if (!isDeviceOnline()) {
                        ToastUtil.showDefault(currentActivity, currentActivity!!.getResources().getString(R.string.device_not_online_tips))
                        return
                    }
                    sendCommand("SET_MOSAIC,0,0,1.0,1.0")
                }

                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }
            })
            .show()
    }

    /**
     * Cancel unchecks the switch, because it had flipped on without any command being sent.
     * Confirm opens the settings screen 100 ms later through the handler, so a pause before then
     * drops the navigation.
     */
    private fun showEnableDialog() {
        val title = currentActivity!!.getResources().getString(R.string.babypro2_none_regional_privacy_protection)
        val cancelText = currentActivity!!.getResources().getString(R.string.Cancel)
        val confirmText = currentActivity!!.resources.getString(R.string.fence_dialog_tips_set)
        CommonDialog.getOrCreate(currentActivity)
            .setContentAndColor(title, currentActivity!!.getResources().getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelText, currentActivity!!.getResources().getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirmText, currentActivity!!.getResources().getColor(R.color.color_remove, null))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                    switchButton!!.setChecked(false)
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    handler.postDelayed({ this@Baby2NewRegionalPrivacyProtectionActivity.openMosaicSettings() }, 100)
                }
            })
            .show()
    }

    /**
     * Reached from tv_set_rpp and from the enable dialog. The target screen receives MODE 4 in its
     * bundle.
     */
    private fun openMosaicSettings() {
        val bundle = Bundle()
        bundle.putInt("MODE", 4)
        ActivityNavigator.startActivity(this, Baby2NewPaintingFrameActivity::class.java, bundle)
    }

    private fun queryAiMode() {
        sendCommand("GetAIMode")
    }

    /**
     * Replies are seen only through commandCallback, which is registered only between onResume and
     * onPause.
     */
    private fun sendCommand(inst: String) {
        TencentIOT.getInstance().sendCmdSync(Baby2NewApp.productId, Baby2NewApp.deviceName, inst, 0)
    }

    /**
     * If the surface is already valid, the stream starts here. Otherwise it waits for the
     * listener's start, and the placeholder stays visible until the first frame posts 98.
     */
    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
        // The reply to GetAIMode arrives through commandCallback, which is registered first.
        TencentIOT.getInstance().registerCallback(commandCallback)
        queryAiMode()
        monitor?.setOnSurfaceRenderListener(renderListener)

        val monitorView = monitor
        if (monitorView != null && monitorView.surface != null && monitorView.surface!!.isValid) {
            TencentIOT.getInstance().startStream(monitorView, "high", 0, true)
        } else {
            placeholderView!!.visibility = View.VISIBLE
            setRppView!!.visibility = View.GONE
        }
    }

    /**
     * Pending handler work is cleared first so nothing queued touches the screen after pausing.
     * The render listener is detached before the stream stops, so no new 98 is posted.
     * Unregistering the callback means replies that arrive while paused are not applied.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        monitor!!.setOnSurfaceRenderListener(null)
        TencentIOT.getInstance().stopStream()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        monitor?.detach()
    }

    /**
     * These helpers receive the activity as a parameter; onBackClick and onPrivacyPolicyClick
     * throw if it is null.
     */
    companion object {
        private fun onBackToMainClick(v: View?) {
            Baby2NewApp.backToMain()
        }

        private fun onBackClick(view: Baby2NewRegionalPrivacyProtectionActivity?, v: View?) {
            view!!.finish()
        }

        private fun onPrivacyPolicyClick(activity: Baby2NewRegionalPrivacyProtectionActivity?, v: View?) {
            X5WebLauncher.openUrl(activity!!, "https://www.vendor.example/baby-plus-app/baby-plus-privacy-protection.html")
        }
    }
}
