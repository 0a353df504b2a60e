/*
 * Shows the device's live video and lets the user switch a privacy-mask region on or off, draw it,
 * or clear it. onResume registers commandCallback, sends a GetAIMode query and starts the stream
 * straight away if the monitor already has a valid surface; otherwise the surface listener starts
 * it later. Device replies update Baby2App's device data and post message 99 to the handler, which
 * refreshes the switch; rendered frames post 98, which swaps the placeholder for the set-area
 * button. onPause undoes this: it drops queued messages, clears the render listener, stops the
 * stream, unregisters the callback and detaches the monitor.
 */
package com.bridarex.baby2.activity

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
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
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

/**
 * 区域锁定
 */
class Baby2RegionalPrivacyProtectionActivity : BaseActivity2(), View.OnClickListener {

    private var titleLayout: TitleLayout? = null
    private var switchButton: SwitchCompat? = null
    private var tipsView: TextView? = null
    private var setButton: TextView? = null
    private var placeholderView: TextView? = null
    private var monitor: TencentMonitor? = null

    /**
     * Bound to the main looper, so handleMessage and posted runnables always touch views on the
     * main thread, whichever thread sends the message.
     */
    private val handler = Handler(Looper.getMainLooper(), ::handleMessage)

    private val surfaceRenderListener: TencentMonitor.OnSurfaceRenderListener = object :
        TencentMonitor.OnSurfaceRenderListener {
        override fun start(surface: Surface) {
            // Starts the stream once the surface exists, which covers the case where onResume
            // found no valid surface and returned without streaming.
            TencentIOT.getInstance().startStream(monitor, "high", 0, true)
        }

        override fun destroy() {
        }

        override fun render() {
            // Sent for every rendered frame; repeats only set the same visibility again, so the
            // first frame is what reveals the set button.
            handler.sendEmptyMessage(98)
        }
    }

    private val commandCallback: TencentIOT.OnCommandCallback = object :
        TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                // Message 99 refreshes the switch from the updated device data. A reply that fails
                // JsonUtil.isJsonString is dropped and leaves the switch as it is.
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}
        override fun onInfoSEI(info: String?) {}
    }

    override fun getLayoutId(): Int = R.layout.baby2_activity_regional_privacy_protection

    override fun onLayoutInit() {
        super.onLayoutInit()
        this.titleLayout = findViewById(R.id.tl_link_guide)
        tipsView = findViewById(R.id.tv_tips)
        switchButton = findViewById(R.id.switch_button_rpp)
        monitor = findViewById(R.id.videoMonitor)
        //设置区域
        setButton = findViewById(R.id.tv_set_rpp)
        placeholderView = findViewById(R.id.placeholder)
        setButton?.setOnClickListener(this)
        //返回主界面
        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby2App.backToMain()
        }

        val tipsTextView = findViewById<TextView>(R.id.tv_rpp_tips)
        tipsTextView.setOnClickListener {
            // 当点击提示文字时，跳转到隐私协议界面
            X5WebLauncher.openUrl(
                this, "https://www.company.example/baby-plus-app/baby-plus-privacy-protection.html"
            )
        }
        // 添加下划线
        tipsTextView.paint.flags = tipsTextView.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        Baby2App.addActivity(this)
        initListeners()
        // onPause clears this listener, so onResume installs it again; setting it here covers the
        // first layout.
        monitor!!.setOnSurfaceRenderListener(surfaceRenderListener)
    }

    private fun initListeners() {
        this.titleLayout!!.setOnLeftViewClickListener { _ ->
            finish()
        }
        findViewById<TextView>(R.id.tv_rpp_clean).setOnClickListener(this)
        switchButton!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {

        when (v.id) {
            //开关
            R.id.switch_button_rpp -> {
                // The switch has already flipped when the click arrives, so isChecked is the state
                // the user asked for, not the current device state.
                val button = v as SwitchCompat
                if (isDeviceOnline()) {
                    if (button.isChecked) {
                        //打开
                        val data = Baby2App.data
                        // MOS_SET equal to "0" leads to the enable dialog instead of a command; if
                        // Baby2App.data is null the comparison is false and ENABLE_MOSAIC,1 is
                        // sent directly.
                        if (TextUtils.equals("0", data?.MOS_SET)) {
                            showEnableDialog()
                        } else {
                            sendCommand("ENABLE_MOSAIC,1")
                        }
                    } else {
                        // The switch is not rolled back here; it is set from MOS_ENABLE again when
                        // the next JSON reply triggers message 99.
                        sendCommand("ENABLE_MOSAIC,0")
                    }
                } else {
                    ToastUtil.showDefault(
                        currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
            //设置区域
            R.id.tv_set_rpp -> {
                openPaintingFrame()
            }
            //清除区域
            R.id.tv_rpp_clean -> {
                showClearDialog()
            }
        }
    }

    // 在线状态暂不判断，始终视为在线
    private fun isDeviceOnline(): Boolean {
        return true
    }

    private fun sendCommand(cmd: String) {
        // Every command goes to the product and device held in Baby2App, with 0 as the last
        // argument; nothing is done with the call's result.
        TencentIOT.getInstance().sendCmdSync(Baby2App.productId, Baby2App.deviceName, cmd, 0)
    }

    private fun queryAiMode() {
        // The reply comes back through commandCallback, so this query is what gives the switch its
        // first state after each resume.
        sendCommand("GetAIMode")
    }

    private fun openPaintingFrame() {
        val bundle = Bundle()
        bundle.putInt("MODE", 4)
        ActivityNavigator.startActivity(
            this, Baby2PaintingFrameActivity::class.java, bundle
        )
    }

    private fun showClearDialog() {
        val tips = currentActivity.resources.getString(R.string.babypro2_clear_regional_privacy_protection_tips)
        val negativeString = currentActivity.resources.getString(R.string.Cancel)
        val positiveString = currentActivity.resources.getString(R.string.dialog_positive_button_ok)
        // Confirming sends a fixed SET_MOSAIC command; cancelling only dismisses.
        CommonDialog.getOrCreate(currentActivity).setContentAndColor(tips, currentActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(negativeString, currentActivity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(positiveString, currentActivity.resources.getColor(R.color.color_remove, null))
            .setPersistent(false).setListener(object : DialogActionListener {

                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    if (isDeviceOnline()) {
                        sendCommand("SET_MOSAIC,0,0,1.0,1.0")
                    } else {
                        ToastUtil.showDefault(
                            currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips)
                        )
                    }

                }


            }).show()
    }

    /**
     * 弹出启用方框提示窗
     */
    private fun showEnableDialog() {
        val tips = currentActivity.resources.getString(R.string.babypro2_none_regional_privacy_protection)
        val negativeString = currentActivity.resources.getString(R.string.Cancel)
        val positiveString = currentActivity.resources.getString(R.string.fence_dialog_tips_set)
        CommonDialog.getOrCreate(currentActivity).setContentAndColor(tips, currentActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(negativeString, currentActivity.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(positiveString, currentActivity.resources.getColor(R.color.color_remove, null))
            .setPersistent(false).setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                    // The click already turned the switch on and no command was sent, so it is put
                    // back off to match the device.
                    switchButton!!.isChecked = false

                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    // Runs 100 ms after the dismiss; if the activity pauses first,
                    // removeCallbacksAndMessages in onPause drops this launch.
                    handler.postDelayed({
                        openPaintingFrame()
                    }, 100)
                }


            }).show()
    }

    private fun refreshSwitchState() {
        // Throws if Baby2App.data is null.
        val data = Baby2App.data!!
        val mosEnable = data.MOS_ENABLE
        // Only the exact string "1" counts as enabled; any other value, including null, turns the
        // switch off and greys the tips text.
        switchButton!!.isChecked = TextUtils.equals(mosEnable, "1")
        tipsView!!.setTextColor(
            resources.getColor(
                if (TextUtils.equals(mosEnable, "1")) R.color.basis_black else R.color.basis_gray, null
            )
        )
    }

    override fun onPause() {
        super.onPause()
        // Cleared first so queued 98/99 messages and the delayed painting-frame launch cannot run
        // after the pause.
        handler.removeCallbacksAndMessages(null)
        monitor!!.setOnSurfaceRenderListener(null)
        TencentIOT.getInstance().stopStream()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        monitor?.detach()
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        queryAiMode()
        monitor?.setOnSurfaceRenderListener(surfaceRenderListener)
        // With a valid surface the stream starts here and the placeholder setup below is skipped.
        if (monitor != null) {
            val surface = monitor!!.surface
            if (surface != null && surface.isValid) {
                TencentIOT.getInstance().startStream(monitor, "high", 0, true)
                return
            }
        }
        // No usable surface yet: the placeholder stays visible and the set button hidden until a
        // rendered frame posts 98.
        placeholderView!!.visibility = View.VISIBLE
        setButton!!.visibility = View.GONE
    }


    /**
     * Returning true marks every message as handled, including codes other than 98 and 99, which
     * do nothing.
     */
    private fun handleMessage(msg: Message): Boolean {
        val what = msg.what
        if (what == 99) {
            cancelRequests()
            refreshSwitchState()
        } else if (what == 98) {
            placeholderView!!.visibility = View.GONE
            setButton!!.visibility = View.VISIBLE
        }
        return true
    }
}
