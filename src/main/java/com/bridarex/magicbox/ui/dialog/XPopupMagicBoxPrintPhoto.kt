/*
 * Shows a centred print sheet with a preview, buttons wired to the caller's callbacks and a status
 * line, and matches box answers arriving over MQTT to the print command it awaits. The companion
 * remembers the last shown sheet in current, so updatePrintStatus can hand it the id of the
 * command just sent. Answers from the target box are stored by cmd_id whether or not they are
 * awaited yet, so one that arrives before its id is known still shows once updatePrintStatus runs.
 * The MQTT listener is added in onCreate and removed in onDismiss.
 */
package com.bridarex.magicbox.ui.dialog

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.GsonUtils
import com.bridarex.baselib.util.ImageBase64Util
import com.bridarex.baselib.util.oss.OssCoverLoader
import com.bridarex.magicbox.R
import com.bridarex.magicbox.utils.GlideHelper
import com.bridarex.mqtt.aliyun.magicbox.AliyunMqtt
import com.bridarex.mqtt.aliyun.magicbox.MqttCallbackAdapter
import com.bridarex.mqtt.aliyun.magicbox.model.CmdRespCommon
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import coroutine.CoroutineLauncher
import coroutine.withMain

/**
 * The print sheet: the picture to print, a print button and the print's state. Once a print
 * command is sent (updatePrintStatus with its cmd_id) it waits for the box's answer to that
 * command on the box's MQTT response topic and shows whether the box printed.
 */
class XPopupMagicBoxPrintPhoto(
    context: Context,
    private val mqttClient: AliyunMqtt?,
    private val previewBitmap: String,
    private val previewImageUrl: String?,
    private val targetDeviceId: String,
    private val showOperationRow: Boolean,
    private val onConfirmPrint: () -> Unit,
    private val onCancel: () -> Unit,
    private val onRawPrint: () -> Unit,
    private val onClose: () -> Unit,
) : CenterPopupView(context) {

    /**
     * Written by updatePrintStatus and read in the MQTT listener, which may run on another thread,
     * hence volatile.
     */
    @Volatile
    private var pendingCmdId: String? = null

    // The box may answer before the sender hands the sheet the command's cmd_id: answers are kept by cmd_id.
    private val answered = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /**
     * Runs in the MQTT client's callback, so UI changes go through post.
     */
    private val answers = object : MqttCallbackAdapter() {
        override fun onMessage(deviceId: String, topic: String, payload: String) {
            // Answers from any other box are ignored.
            if (deviceId != targetDeviceId) return
            val answer = runCatching { GsonUtils.fromJson(payload, CmdRespCommon::class.java) }.getOrNull() ?: return
            // Every answer with an id is stored, even one not awaited yet, so updatePrintStatus
            // can find it later.
            answer.cmd_id?.let { answered[it] = answer.code }
            if (answer.cmd_id == null || answer.cmd_id != pendingCmdId) return
            // Code 0 shows success; any other code shows failure.
            post { showState(if (answer.code == 0) R.string.print_status_success else R.string.print_status_failed) }
        }
    }

    override fun getImplLayoutId(): Int = R.layout.magic_box_print_photo_popup

    override fun onCreate() {
        super.onCreate()
        val preview = findViewById<ImageView>(R.id.printPreviewIv)
        // A base64 bitmap takes priority over the image url; with both empty the preview stays
        // blank.
        if (previewBitmap.isNotEmpty()) {
            preview.setImageBitmap(ImageBase64Util.decodeBase64ToBitmap(previewBitmap))
        } else if (!previewImageUrl.isNullOrEmpty()) {
            CoroutineLauncher.launch {
                val path = OssCoverLoader.downloadPrinterFile(previewImageUrl)
                withMain { GlideHelper.glideWithView(preview).load(path).error(R.drawable.img_print_photo_get_error).into(preview) }
            }
        }
        findViewById<TextView>(R.id.printConfirmBtn).setOnClickListener {
            // Sending shows before onConfirmPrint runs, so an answer posted afterwards replaces
            // it.
            showState(R.string.print_status_sending)
            onConfirmPrint()
        }
        findViewById<TextView>(R.id.printAgainBtn).setOnClickListener { onRawPrint() }
        findViewById<TextView>(R.id.printCancelBtn).setOnClickListener {
            // Cancel and close both dismiss first and then call back.
            dismiss()
            onCancel()
        }
        findViewById<ImageView>(R.id.printCloseIv).setOnClickListener {
            dismiss()
            onClose()
        }
        findViewById<android.view.View>(R.id.printOperationRow).visibility = if (showOperationRow) VISIBLE else GONE
        mqttClient?.addListener(answers)
    }

    override fun onDismiss() {
        super.onDismiss()
        mqttClient?.removeListener(answers)
        // Clears current only if no newer sheet has taken its place.
        if (current === this) current = null
    }

    private fun showState(text: Int) {
        findViewById<TextView>(R.id.printStatusTv)?.setText(text)
    }

    companion object {
        private var current: XPopupMagicBoxPrintPhoto? = null

        fun show(
            context: Context,
            mqttClient: AliyunMqtt?,
            previewBitmap: String,
            previewImageUrl: String?,
            targetDeviceId: String,
            showOperationRow: Boolean,
            onConfirmPrint: () -> Unit,
            onCancel: () -> Unit,
            onRawPrint: () -> Unit,
            onClose: () -> Unit,
        ): BasePopupView {
            val popup = XPopupMagicBoxPrintPhoto(context, mqttClient, previewBitmap, previewImageUrl, targetDeviceId,
                showOperationRow, onConfirmPrint, onCancel, onRawPrint, onClose)
            // Set before showing, which makes this the sheet updatePrintStatus talks to.
            current = popup
            // Touches outside do not dismiss the sheet.
            return XPopup.Builder(context).dismissOnTouchOutside(false).asCustom(popup).show()
        }

        /** The print command with this cmd_id is sent: the open sheet waits for the box's answer to it. */
        fun updatePrintStatus(cmdId: String) {
            // With no open sheet the id is dropped.
            val sheet = current ?: return
            // The id is set before stored answers are checked, so an answer landing after this
            // line is caught by the listener and one already stored is shown here.
            sheet.pendingCmdId = cmdId
            val code = sheet.answered[cmdId] ?: return
            sheet.post { sheet.showState(if (code == 0) R.string.print_status_success else R.string.print_status_failed) }
        }

        /**
         * Three aliases that all forward to updatePrintStatus.
         */
        fun onPrintSent(cmdId: String) = updatePrintStatus(cmdId)
        fun update(cmdId: String) = updatePrintStatus(cmdId)
        fun showResult(cmdId: String) = updatePrintStatus(cmdId)
    }
}
