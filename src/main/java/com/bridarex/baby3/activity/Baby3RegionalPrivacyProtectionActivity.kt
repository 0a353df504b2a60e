/*
 * Shows the device's live video next to a switch that turns region privacy masking on and off, and
 * sends text commands to the device through TencentIOT. onResume registers commandCallback, sends
 * "GetAIMode" and starts the stream, or shows a placeholder until the surface reports a drawn
 * frame. JSON replies update Baby3App's shared device data and post message 99, whose handling
 * redraws the switch and tips from MOS_ENABLE. The switch and dialogs send ENABLE_MOSAIC or
 * SET_MOSAIC commands, while region drawing is done in Baby3PaintingFrameActivity. onPause undoes
 * onResume: it clears queued messages, stops the stream and unregisters the callback.
 */
package com.bridarex.baby3.activity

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
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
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

// 区域隐私保护
class Baby3RegionalPrivacyProtectionActivity : BaseActivity2(), View.OnClickListener {

    private var titleLayout: TitleLayout? = null
    private var tipsView: TextView? = null
    private var switchRpp: SwitchCompat? = null
    private var monitor: TencentMonitor? = null
    private var renderListener: TencentMonitor.OnSurfaceRenderListener? = null
    private var setRppView: TextView? = null
    private var placeholderView: TextView? = null

    private val handlerCallback = Handler.Callback { onHandleMessage(it) }
    /**
     * Bound to the main looper, so messages posted from the command and render callbacks touch
     * views on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    /**
     * Returns true for every message, so unknown codes are treated as handled and ignored.
     */
    private fun onHandleMessage(msg: Message): Boolean {
        when (msg.what) {
            // Posted by commandCallback after new device data has been stored.
            99 -> {
                hideLoading()
                refreshUi()
            }
            // Posted by the render listener once a frame is drawn, swapping the placeholder for
            // the region-setting button.
            98 -> {
                placeholderView!!.visibility = View.GONE
                setRppView!!.visibility = View.VISIBLE
            }
        }
        return true
    }

    // 点击事件分发
    override fun onClick(v: View) {
        when (v.id) {
            R.id.switch_button_rpp -> {
                // A SwitchCompat has already toggled when its click listener runs, so this is the
                // new state the user asked for; the shown state is later overwritten by refreshUi
                // when the device replies.
                val checked = (v as SwitchCompat).isChecked

                // 检查设备是否在线
                if (isDeviceOnline()) {
                    if (checked) {
                        // If data is null the comparison is false, so the enable command is sent;
                        // only a cached MOS_SET of exactly "0" opens the dialog instead.
                        val isNone =
                            Baby3App.data?.MOS_SET == "0"
                        if (isNone) {
                            showNoneDialog()
                        } else {
                            sendCommand("ENABLE_MOSAIC,1")
                        }
                    } else {
                        sendCommand("ENABLE_MOSAIC,0")
                    }
                } else {
                    ToastUtil.showBottom2(
                        mActivity,
                        mActivity.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }

            R.id.tv_set_rpp -> openPaintingFrame()
            R.id.tv_rpp_clean -> showClearDialog()
        }
    }

    /**
     * tv_set_rpp gets its listener in initView; the other two clickable views are wired here.
     */
    private fun setupClickListeners() {
        titleLayout!!.setOnLeftViewClickListener { finish() }
        findViewById<TextView>(R.id.tv_rpp_clean).setOnClickListener(this)
        switchRpp!!.setOnClickListener(this)
    }

    /**
     * Returns true unconditionally, so every caller takes its online branch.
     */
    private fun isDeviceOnline(): Boolean {
        // 始终视为在线
        return true
    }

    private fun openPaintingFrame() {
        val bundle = Bundle().apply {
            // The painting frame activity receives MODE 4 in its extras.
            putInt("MODE", 4)
        }
        ActivityNavigator.startActivity(
            this,
            Baby3PaintingFrameActivity::class.java,
            bundle
        )
    }

    // 发送设备指令
    private fun sendCommand(cmd: String) {
        // The call's return value is not used; any device reply reaches this screen only through
        // commandCallback while it is registered.
        TencentIOT.getInstance().sendCmdSync(
            Baby3App.productId,
            Baby3App.deviceName, cmd, 0
        )
    }

    // 刷新 UI 状态
    private fun refreshUi() {
        // Throws if no device data is cached; it is reached through message 99, which is posted
        // right after updateDeviceData.
        val data = Baby3App.data!!
        val enable = data.MOS_ENABLE

        // Only the exact string "1" counts as enabled; null or any other value leaves the switch
        // off and the tips gray.
        switchRpp!!.isChecked = TextUtils.equals(enable, "1")
        tipsView!!.setTextColor(
            resources.getColor(
                if (TextUtils.equals(enable, "1")) R.color.basis_black else R.color.basis_gray,
                null
            )
        )
    }

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, str: String) {
            // Replies that are not JSON are dropped without touching device data or the UI.
            if (!JsonUtil.isJsonString(str)) return
            Baby3App.updateDeviceData(str)
            handler.sendEmptyMessage(99)
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) { }
        override fun onInfoSEI(id: String?) { }
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) { }
    }

    // 清除弹窗
    private fun showClearDialog() {
        val msg = mActivity.resources.getString(R.string.babypro2_clear_regional_privacy_protection_tips)
        val cancel = mActivity.resources.getString(R.string.Cancel)
        val confirm = mActivity.resources.getString(R.string.dialog_positive_button_ok)

        CommonDialog.getOrCreate(mActivity)
            .setContentAndColor(msg, mActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(
                cancel,
                mActivity.resources.getColor(R.color.basis_gray, null)
            )
            .setConfirmTextAndColor(
                confirm,
                mActivity.resources.getColor(R.color.color_remove, null)
            )
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    if (isDeviceOnline()) {
                        // The device's new state is not applied here; it shows up when a reply
                        // reaches commandCallback and refreshUi runs.
                        sendCommand("SET_MOSAIC,0,0,1.0,1.0")
                    } else {
                        ToastUtil.showBottom2(
                            mActivity,
                            mActivity.resources.getString(R.string.device_not_online_tips)
                        )
                    }
                }
            }).show()
    }

    // “无”模式弹窗
    private fun showNoneDialog() {
        val msg = mActivity.resources.getString(R.string.babypro2_none_regional_privacy_protection)
        val cancel = mActivity.resources.getString(R.string.Cancel)
        val confirm = mActivity.resources.getString(R.string.fence_dialog_tips_set)

        CommonDialog.getOrCreate(mActivity)
            .setContentAndColor(msg, mActivity.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(
                cancel,
                mActivity.resources.getColor(R.color.basis_gray, null)
            )
            .setConfirmTextAndColor(
                confirm,
                mActivity.resources.getColor(R.color.color_remove, null)
            )
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                    // The switch toggled on before this dialog opened, so cancelling turns it back
                    // off locally without sending any command.
                    switchRpp!!.isChecked = false
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    // The delayed open is a handler callback, so leaving the screen before it runs
                    // cancels it through removeCallbacksAndMessages in onPause.
                    handler.postDelayed({ openPaintingFrame() }, 100)
                }
            }).show()
    }

    override fun getLayoutId() = R.layout.baby3_activity_regional_privacy_protection

    override fun initView() {
        super.initView()
        titleLayout = findViewById(R.id.tl_link_guide)
        tipsView = findViewById(R.id.tv_tips)
        switchRpp = findViewById(R.id.switch_button_rpp)
        monitor = findViewById(R.id.videoMonitor)
        setRppView = findViewById(R.id.tv_set_rpp)
        placeholderView = findViewById(R.id.placeholder)


        setRppView?.setOnClickListener(this)

        findViewById<TextView>(
            R.id.backToMain
        ).setOnClickListener {
            Baby3App.backToMain()
        }

        findViewById<TextView>(R.id.tv_rpp_tips).apply {
            setOnClickListener {
                X5WebLauncher.openUrl(
                    this@Baby3RegionalPrivacyProtectionActivity,
                    "https://www.vendor.example/baby-plus-app/baby-plus-privacy-protection.html"
                )
            }
            // Adds the underline flag while keeping the paint's existing flags.
            paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
        }

        // 注册当前页面并初始化点击事件
        Baby3App.addActivity(this)
        setupClickListeners()

        // start begins streaming once the monitor surface exists, covering the case where onResume
        // found no valid surface.
        renderListener = object : TencentMonitor.OnSurfaceRenderListener {
            override fun start(surface: Surface) {
                TencentIOT.getInstance()
                    .startStream(monitor, "high", 0, true)
            }

            override fun render() {
                handler.sendEmptyMessage(98)
            }

            override fun destroy() {
            }
        }
        monitor!!.setOnSurfaceRenderListener(renderListener)
    }

    override fun onPause() {
        super.onPause()
        // Drops pending 98/99 messages and any delayed openPaintingFrame so none run while the
        // screen is paused.
        handler.removeCallbacksAndMessages(null)
        monitor!!.setOnSurfaceRenderListener(null)
        TencentIOT.getInstance()
            .stopStream()
        TencentIOT.getInstance()
            .unregisterCallback(commandCallback)

        monitor?.detach()
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
        TencentIOT.getInstance()
            .registerCallback(commandCallback)
        // The GetAIMode request is sent after commandCallback is registered.
        requestAiMode()
        monitor?.setOnSurfaceRenderListener(renderListener)

        // A still-valid surface gets no new start callback, so the stream is restarted directly;
        // otherwise the button stays hidden until a frame renders.
        if (monitor?.surface?.isValid == true) {
            TencentIOT.getInstance()
                .startStream(monitor, "high", 0, true)
        } else {
            placeholderView!!.visibility = View.VISIBLE
            setRppView!!.visibility = View.GONE
        }
    }

    private fun requestAiMode() {
        sendCommand("GetAIMode")
    }

}
