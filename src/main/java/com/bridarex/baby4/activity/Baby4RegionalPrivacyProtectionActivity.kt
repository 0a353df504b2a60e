/*
 * Shows a live video stream from one device and lets the user turn two privacy options on or off
 * by sending text commands through TencentIOT. onResume registers commandCallback, sends a query
 * and starts the stream, or shows a placeholder if the monitor's surface is not yet valid. Each
 * JSON reply is stored with Baby4App.updateDeviceData, and refreshSwitchStates then redraws both
 * switches from Baby4App.data, so the device's reply sets the final switch state. onPause clears
 * the render listener, stops the stream and unregisters the callback, and onResume sets them up
 * again.
 */
package com.bridarex.baby4.activity

import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.time.Duration.Companion.milliseconds

import listener.DialogActionListener

/**
 * One onClick handles both switches and the set and clear text views. Only views given this
 * activity as their listener reach it.
 */
class Baby4RegionalPrivacyProtectionActivity : BaseActivity2(), View.OnClickListener {

    private var titleLayout: TitleLayout? = null

    private var rppText: TextView? = null // 区域隐私保护文字显示
    private var fppText: TextView? = null // 家庭隐私保护文字显示
    private var rppSwitch: SwitchCompat? = null // 区域隐私保护开关
    private var fppSwitch: SwitchCompat? = null // 家庭隐私保护开关
    private var monitor: TencentMonitor? = null
    /**
     * Kept in a field because onPause sets the monitor's listener to null, and onResume must
     * attach the same object again.
     */
    private var renderListener: TencentMonitor.OnSurfaceRenderListener? = null
    /**
     * Shown only while video is rendering. It and placeholderView are swapped so that only one of
     * them is visible.
     */
    private var setRppText: TextView? = null
    private var placeholderView: TextView? = null

    override fun getLayoutResId(): Int {
        return R.layout.baby4_activity_regional_privacy_protection
    }

    override fun initView() {
        super.initView()
        titleLayout = findViewById(R.id.tl_link_guide)
        rppText = findViewById(R.id.rppTextView)
        fppText = findViewById(R.id.fppTextView)
        rppSwitch = findViewById(R.id.switch_button_rpp)
        fppSwitch = findViewById(R.id.switch_button_fpp)
        monitor = findViewById(R.id.videoMonitor)
        setRppText = findViewById(R.id.tv_set_rpp)
        placeholderView = findViewById(R.id.placeholder)

        val tipsText = findViewById<TextView>(R.id.fppTipsView)
        // Builds the tips text in two coloured parts: the gray tip followed by the red warning.
        SpanUtils.with(tipsText)
            .append(getString(R.string.baby4_family_privacy_tips)).setForegroundColor(getColor(R.color.basis_gray))
            .append(getString(R.string.baby4_family_privacy_warning)).setForegroundColor(getColor(R.color.doorbell_red))
            .create()
        setRppText?.setOnClickListener(this)

        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby4App.backToMain()
        }

        findViewById<TextView>(R.id.tv_rpp_tips).apply {
            setOnClickListener {
                val url = "https://www.vendor.example/baby-plus-app/baby-plus-privacy-protection.html"
                X5WebLauncher.openUrl(this@Baby4RegionalPrivacyProtectionActivity, url)
            }
            // The underline flag is ORed into the existing flags, so flags already set are kept.
            paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
        }

        Baby4App.addActivity(this)
        initListeners()

        renderListener = object : TencentMonitor.OnSurfaceRenderListener {
            override fun destroy() {
            }

            override fun render() {
                // Once the swap has been made, this check is false, so later frames do not launch
                // a coroutine each time they render.
                if (placeholderView!!.visibility != View.GONE && setRppText!!.visibility != View.VISIBLE) {
                    // The visibility changes run on the main dispatcher inside lifecycleScope, so
                    // they are dropped if the activity is destroyed.
                    lifecycleScope.launch(Dispatchers.Main) {
                        placeholderView!!.visibility = View.GONE
                        setRppText!!.visibility = View.VISIBLE
                    }
                }
            }

            // Starts the stream when the surface becomes available. This covers the case where
            // onResume found the surface invalid and showed the placeholder.
            override fun start(surface: Surface) {
                TencentIOT.getInstance().startStream(monitor, "high", 0, true)
            }
        }
        monitor!!.setOnSurfaceRenderListener(renderListener)
    }

    /**
     * Only commandRequest acts. The other callbacks do nothing in this activity.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, index: Int) {
        }

        override fun onInfoSEI(id: String?) {
        }

        override fun commandRequest(id: String, requestCmd: String) {
            // Replies that are not JSON are ignored and leave the switches unchanged. A JSON reply
            // is stored first, then the switches are redrawn on the main thread.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                lifecycleScope.launch(Dispatchers.Main) {
                    refreshSwitchStates()
                }
            }
        }

        override fun onDeviceMsgArrived(msgID: String?, data: ByteArray?, msgLength: Int) {
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.switch_button_rpp) {
            // By the time a SwitchCompat's click listener runs, the switch has already toggled, so
            // isChecked is the state the user asked for.
            if ((v as SwitchCompat).isChecked) {
                val data = Baby4App.data
                // The enable command is sent when MOS_SET is anything but "0", including when data
                // or MOS_SET is null. For example, MOS_SET "1" sends ENABLE_MOSAIC,1, while "0"
                // opens the set dialog instead.
                if (!TextUtils.equals("0", data?.MOS_SET)) { // 0表示没有设置过 发送开启区域隐私保护指令
                    sendCommand("ENABLE_MOSAIC,1")
                } else { // 弹出圈画弹窗
                    // The switch stays checked while the dialog is open. Cancel unchecks it,
                    // because no command was sent.
                    showSetDialog()
                }
            } else {
                sendCommand("ENABLE_MOSAIC,0")
            }
        } else if (v.id == R.id.switch_button_fpp) {
            if ((v as SwitchCompat).isChecked) {
                sendCommand("SET_DRAW_MASK,1")
            } else {
                sendCommand("SET_DRAW_MASK,0")
            }
        } else if (v.id == R.id.tv_set_rpp) { // 进入区域隐私保护设置页面
            openPaintingFrame()
        } else if (v.id == R.id.tv_rpp_clean) { // 清除区域隐私保护 点击弹窗
            showClearDialog()
        }
    }

    /**
     * The painting screen is opened with MODE set to 4. This is used both from the set-area text
     * view and after confirming the set dialog.
     */
    private fun openPaintingFrame() {
        val bundle = Bundle()
        bundle.putInt("MODE", 4)
        ActivityNavigator.start(
            this, Baby4PaintingFrameActivity::class.java, bundle
        )
    }

    /**
     * Callers pass plain comma-separated command text, not JSON. The last argument is always 0
     * here.
     */
    private fun sendCommand(jsonString: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId, Baby4App.deviceName, jsonString, 0
        )
    }

    override fun onPause() {
        super.onPause()
        // The render listener is cleared first so that no render callback can swap views while the
        // stream is stopping.
        monitor!!.setOnSurfaceRenderListener(null)
        TencentIOT.getInstance().stopStream()
        // Unregistering means replies that arrive after pause no longer update the switches or
        // Baby4App data.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        monitor?.detach()
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)
        // The reply to this query comes back through commandRequest, so the switches are resynced
        // with the device on every resume.
        queryAiMode()
        monitor?.setOnSurfaceRenderListener(renderListener)
        // A surface that is null counts as invalid. The placeholder stays until start(surface) and
        // render() replace it.
        if (monitor?.surface?.isValid == true) {
            TencentIOT.getInstance().startStream(monitor, "high", 0, true)
        } else {
            placeholderView!!.visibility = View.VISIBLE
            setRppText!!.visibility = View.GONE
        }
    }

    private fun queryAiMode() {
        sendCommand("GetAIMode")
    }

    /**
     * 刷新区域隐私保护, 家庭隐私保护的开启状态
     */
    private fun refreshSwitchStates() {
        // Runs on every JSON reply, so any loading indicator shown is closed by the next reply.
        dismissLoading()
        // Assumes updateDeviceData has just filled Baby4App.data. A null value here would throw.
        val data = Baby4App.data!!
        val maskEnable = data.MOS_ENABLE
        val maskDraw = data.DRAW_MASK

        // Only the exact string "1" means on. "0", null or any other value leaves the switch off
        // and its label gray.
        rppSwitch!!.isChecked = TextUtils.equals(maskEnable, "1")
        fppSwitch!!.isChecked = TextUtils.equals(maskDraw, "1")

        val rppColor = resources.getColor(
            if (TextUtils.equals(maskEnable, "1")) R.color.basis_black else R.color.basis_gray, null
        )
        rppText!!.setTextColor(rppColor)

        val fppColor = resources.getColor(
            if (TextUtils.equals(maskDraw, "1")) R.color.basis_black else R.color.basis_gray, null
        )
        fppText!!.setTextColor(fppColor)
    }

    private fun initListeners() {
        // The left title button closes the activity. onPause then stops the stream.
        titleLayout!!.setOnLeftViewClickListener { finish() }
        findViewById<TextView>(R.id.tv_rpp_clean).setOnClickListener(this)
        rppSwitch!!.setOnClickListener(this)
        fppSwitch!!.setOnClickListener(this)
    }

    // 清除区域隐私保护 点击弹窗
    private fun showClearDialog() {
        // Confirm sends a command that clears the privacy area. Cancel only dismisses the dialog
        // and sends nothing.
        val string = mContext.resources.getString(R.string.babypro2_clear_regional_privacy_protection_tips)
        val title = mContext.resources.getString(R.string.Cancel)
        val confirm = mContext.resources.getString(R.string.dialog_positive_button_ok)
        CommonDialog.getOrCreate(mContext).setContentAndColor(
            string, mContext.resources.getColor(R.color.basis_black, null)
        ).setCancelTextAndColor(
            title, mContext.resources.getColor(R.color.basis_gray, null)
        ).setConfirmTextAndColor(
            confirm, mContext.resources.getColor(R.color.color_remove, null)
        ).setPersistent(true).setListener(object : DialogActionListener {
            override fun onCancel(dialog: android.app.Dialog) {
                dialog.dismiss()
            }

            override fun onConfirm(dialog: android.app.Dialog) {
                // The dialog is dismissed before the command is sent. The switches change only
                // when the device's next JSON reply arrives.
                dialog.dismiss()
                // 下发清除区域隐私保护指令
                sendCommand("SET_MOSAIC,0,0,1.0,1.0")
            }
        }).show()
    }

    // 如果MOS_SET是0 弹窗 提示设置区域隐私保护
    private fun showSetDialog() {
        val string = mContext.resources.getString(R.string.babypro2_none_regional_privacy_protection)
        val title = mContext.resources.getString(R.string.Cancel)
        val confirm = mContext.resources.getString(R.string.fence_dialog_tips_set)
        CommonDialog.getOrCreate(mContext).setContentAndColor(
            string, mContext.resources.getColor(R.color.basis_black, null)
        ).setCancelTextAndColor(
            title, mContext.resources.getColor(R.color.basis_gray, null)
        ).setConfirmTextAndColor(
            confirm, mContext.resources.getColor(R.color.color_remove, null)
        ).setPersistent(true).setListener(object : DialogActionListener {
            override fun onCancel(dialog: android.app.Dialog) {
                dialog.dismiss()
                // Undoes the check the user's click already made, since enabling never got a saved
                // area.
                rppSwitch!!.isChecked = false
            }

            override fun onConfirm(dialog: android.app.Dialog) {
                dialog.dismiss()
                // Opening the painting screen is put off by 100 ms after the dismiss. Because it
                // runs in lifecycleScope, it is dropped if the activity is destroyed first.
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(100.milliseconds)
                    openPaintingFrame()
                }
            }
        }).show()
    }
}
