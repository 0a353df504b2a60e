/*
 * Runs the words-to-picture page: typed words go out when the generate button is pressed, and
 * spoken words arrive over a WebSocket whose JSON messages are dispatched by type onto the main
 * thread. The page keeps its state in fields (prompt, scene type, result record id, favourite and
 * success flags, dialogs), and the top-level internal functions below read and write that state
 * for the steps that generate, show and print a result. printRecordId gates the favourite and
 * print buttons: both do nothing until handleResult sets it, and clearPreview sets it back to
 * null. onDestroy marks the page closed, then releases the voice session and the shared loading
 * dialog.
 */
package com.bridarex.magicbox.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.dialog2.LoadingDialog
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssCoverLoader
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.ui.dialog.LoadingDialogHelper
import com.bridarex.magicbox.ui.dialog.SceneType
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintPhoto
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintSelectDevice
import com.bridarex.magicbox.utils.GlideHelper
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import com.lxj.xpopup.core.BasePopupView
import coroutine.withIo
import coroutine.withMain
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Voice (or typed words) to a picture: the words go to the server, which draws a sticker or a
 * drawing; the picture can be kept as a favourite and printed on a box. Speech comes over the
 * server's real-time voice session (a WebSocket): partial and final text, then finished.
 */
class MagicBoxVoiceToImageActivity : BaseMagicBoxActivity() {

    /** The open real-time voice session. */
    inner class VoiceSession(private val socket: WebSocket) {
        /**
         * Closes the socket with 1000, the WebSocket normal-closure code, then drops the page's
         * reference so a later voiceSession?.release() does nothing.
         */
        fun release() {
            socket.close(1000, null)
            voiceSession = null
        }
    }

    /**
     * Read from the extras in initData; null when the page was started without a box.
     */
    private var deviceData: DeviceData? = null
    /**
     * Starts as DRAWING; only the two scene buttons in onClick change it.
     */
    var sceneType: SceneType = SceneType.DRAWING
    /**
     * Set by handleResult and cleared by clearPreview; while it is null the favourite and print
     * buttons return at once.
     */
    var printRecordId: String? = null
    var printContent: String? = null
    /**
     * Text already settled by the voice session; partial results are shown appended to it, and
     * resetState empties it.
     */
    var resultText: String = ""
    var voiceSession: VoiceSession? = null
    /**
     * Set in onDestroy before anything is released.
     */
    var isPageClosed = false
    /**
     * The trimmed text taken when generate is pressed; savePrompt overwrites it on success.
     */
    private var prompt = ""
    /**
     * Chooses the collect branch in onClick: false adds a favourite over HTTP, true runs
     * favoriteOnClickRightBlock.
     */
    private var favorited = false
    /**
     * Written through setSuccessState by onGenerateSuccess (true) and onGenerateFailure (false).
     */
    private var generateSucceeded = false
    /**
     * The generate-time dialog, kept so prepareGenerate and onGenerateEmpty can dismiss it.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * The open print sheet; closePrintSession dismisses it and clears the reference.
     */
    private var writeStatusPopup: BasePopupView? = null
    private var printerClientId = ""

    override fun getLayoutId(): Int = R.layout.magic_box_voice_to_image_activity

    /**
     * Registers the six ids that onClick's branches handle.
     */
    override fun initView() {
        setClickListeners(R.id.generateBtn, R.id.voiceBtn, R.id.collectIv, R.id.printBtn, R.id.sceneStickerTv, R.id.sceneDrawingTv)
    }

    override fun initData() {
        // The as? cast yields null both when the key is missing and when the value is not a
        // DeviceData.
        deviceData = getBundle()?.getSerializable("deviceData") as? DeviceData
    }

    fun findCollectView(): ImageView? = findViewById(R.id.collectIv)

    fun setFavorited(value: Boolean) {
        favorited = value
    }

    fun getClientId(deviceId: String): String {
        // For deviceId A1 this stores and returns GID_PRINTER@@@printer/A1.
        printerClientId = "GID_PRINTER@@@printer/$deviceId"
        return printerClientId
    }

    /** What the picture was made from: the words said or typed. */
    fun getSpaceId(): String = prompt

    /** The server's picture (its address) for the words. */
    fun handleResult(url: String) {
        // The same url becomes both the record id that favourite and print require and the content
        // the print sheet previews.
        printRecordId = url
        printContent = url
    }

    fun voicePartialUi(text: String) {
        // Partial text is shown after the settled part: resultText "draw a " with partial "cat"
        // shows "draw a cat".
        findViewById<EditText>(R.id.promptEt)?.setText(resultText + text)
    }

    fun setFinalText(text: String) {
        // A final result replaces the whole field rather than appending to it.
        findViewById<EditText>(R.id.promptEt)?.setText(text)
    }

    fun resetState() {
        resultText = ""
        // Releasing also nulls voiceSession, so a second reset only clears the text.
        voiceSession?.release()
    }

    fun closePrintSession() {
        writeStatusPopup?.dismiss()
        writeStatusPopup = null
    }

    /** Listens to the server's recognition of the user's speech. */
    fun connectVoiceWebSocket(url: String) {
        // onMessage runs on OkHttp's reader thread, so each message is handed to lifecycleScope,
        // which runs it on the main thread and stops running work once the page is destroyed.
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not JSON are dropped; a missing text field reads as an empty
                // string, and an unknown type matches no branch.
                val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                val words = message.optString("text")
                lifecycleScope.launch {
                    when (message.optString("type")) {
                        "ready" -> voiceGenerateOnReady()
                        "partial" -> onVoicePartialUpdate(this@MagicBoxVoiceToImageActivity, words)
                        "final" -> onVoiceFinalAfterDelay(this@MagicBoxVoiceToImageActivity, words)
                        "finished" -> onVoiceFinishedAfterDelay(this@MagicBoxVoiceToImageActivity)
                        "error" -> onVoiceErrorAfterDelay(this@MagicBoxVoiceToImageActivity)
                    }
                }
            }
        })
        // Stored so that resetState and onDestroy can close the socket.
        voiceSession = VoiceSession(socket)
    }

    /** The record of the picture is made: the print sheet opens, and its print button sends the box the print command. */
    fun startPrintSession(device: DeviceData, printId: String, content: String) {
        // The client may be null; the print button then shows the MQTT error instead of sending.
        val mqtt = AliyunMqttApplication.getInstance().mqttClient
        // An empty bitmap string makes the sheet load its preview from content, and false hides
        // its operation row.
        writeStatusPopup = XPopupMagicBoxPrintPhoto.show(this, mqtt, "", content, device.deviceId, false,
            {
                // The command goes out only on a connected client, and the id sendPrintCommand
                // returns tells the sheet which answer to wait for.
                if (mqtt?.isConnected() == true) {
                    XPopupMagicBoxPrintPhoto.updatePrintStatus(mqtt.sendPrintCommand(device.deviceId, printId))
                } else {
                    ToastUtil.showCenter(this, getString(R.string.print_mqtt_error))
                }
            }, {}, {}, { closeWriteStatusPopup() })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.sceneStickerTv -> sceneType = SceneType.STICKER
            R.id.sceneDrawingTv -> sceneType = SceneType.DRAWING
            // voiceRealtimeSessionBlock runs inside withIo, launched from the page's lifecycle
            // scope.
            R.id.voiceBtn -> lifecycleScope.launch { withIo { voiceRealtimeSessionBlock() } }
            R.id.generateBtn -> {
                // Blank input such as "   " trims to "" and stops here, so no dialog is shown.
                prompt = findViewById<EditText>(R.id.promptEt)?.text?.toString()?.trim().orEmpty()
                if (prompt.isEmpty()) return
                // Stored so that the generate result steps can dismiss it.
                loadingDialog = LoadingDialog(this).setMessage(getString(R.string.dialog_loading_generating)).also { it.show() }
                lifecycleScope.launch { withIo { startGenerateRequest(this@MagicBoxVoiceToImageActivity, prompt) } }
            }
            R.id.collectIv -> {
                // No result yet, so there is nothing to favourite.
                if (printRecordId == null) return
                showLoading()
                lifecycleScope.launch {
                    if (favorited) {
                        favoriteOnClickRightBlock()
                    } else {
                        // The add request runs in withIo; loading is hidden whatever comes back,
                        // and favorited turns true only on a non-null answer that ResponseChecker
                        // accepts.
                        val favoriteResult = withIo { com.bridarex.magicbox.http.MagicBoxHttpUtils.addPrintRecordFavorite(null, printRecordId) }
                        hideLoading()
                        favoriteResult?.let {
                            if (response.ResponseChecker.isSuccess(it)) {
                                favorited = true
                                favoriteCollectedIconBlock()
                            }
                        }
                    }
                }
            }
            R.id.printBtn -> {
                // Printing needs a result record as well.
                if (printRecordId == null) return
                XPopupMagicBoxPrintSelectDevice.show(this, false) { device ->
                    showLoading()
                    // Loading shows once a box is picked, then createRawBlock runs in withIo with
                    // that box.
                    lifecycleScope.launch { withIo { createRawBlock(device) } }
                }
            }
        }
    }

    override fun onDestroy() {
        // The flag is set first, then the socket is closed and the shared LoadingDialogHelper
        // dialog dismissed, before the base class finishes destroying.
        isPageClosed = true
        voiceSession?.release()
        LoadingDialogHelper.dismiss()
        super.onDestroy()
    }

    companion object {
        /**
         * Puts data under the same deviceData key that initData reads back.
         */
        fun start(data: DeviceData?) {
            val bundle = Bundle()
            bundle.putSerializable("deviceData", data)
            IntentHelper.startActivityWithExtras(bundle, MagicBoxVoiceToImageActivity::class.java)
        }
    }

    /**
     * Accessors for the private fields, used by the top-level step functions below.
     */
    internal fun loadingDialogRef(): LoadingDialog? = loadingDialog
    internal fun setLoadingDialogRef(dialog: LoadingDialog?) {
        loadingDialog = dialog
    }
    internal fun promptText(): String = prompt
    internal fun setPromptText(text: String) {
        prompt = text
    }
    internal fun setGenerateSucceeded(value: Boolean) {
        generateSucceeded = value
    }
    internal fun writeStatusPopupRef(): BasePopupView? = writeStatusPopup
    internal fun deviceDataRef(): DeviceData? = deviceData
}

// The page's steps under the names its parts call them by.

internal fun getDeviceData(activity: MagicBoxVoiceToImageActivity): DeviceData? = activity.deviceDataRef()

/** The picture is kept for this box's user (nothing to bind when the box is already the user's). */
internal fun bindDevice(activity: MagicBoxVoiceToImageActivity, deviceId: String) {
    // Only computes and stores the printer client id through getClientId; nothing is sent.
    activity.getClientId(deviceId)
}

/**
 * Returns the result record id while one is set, and the prompt text only when there is none.
 */
internal fun getCurrentPrompt(activity: MagicBoxVoiceToImageActivity): String = activity.printRecordId ?: activity.promptText()

internal fun setFavorited(activity: MagicBoxVoiceToImageActivity, value: Boolean) = activity.setFavorited(value)

internal suspend fun favoriteAddedEffect(activity: MagicBoxVoiceToImageActivity) = activity.favoriteCollectedIconBlock()

internal fun getLoadingDialog(activity: MagicBoxVoiceToImageActivity): LoadingDialog? = activity.loadingDialogRef()

internal fun setLoadingDialog(activity: MagicBoxVoiceToImageActivity, dialog: LoadingDialog?) = activity.setLoadingDialogRef(dialog)

internal fun finishGenerate(activity: MagicBoxVoiceToImageActivity) {
    // Re-enables the generate button; setGenerateEnabled(activity, true) has the same effect.
    activity.findViewById<View>(R.id.generateBtn)?.isEnabled = true
}

internal fun clearPreview(activity: MagicBoxVoiceToImageActivity) {
    getPreviewImageView(activity)?.setImageDrawable(null)
    // Clearing the record id also makes favourite and print do nothing until the next result.
    activity.printRecordId = null
}

/**
 * Reads the current record id, which is null after clearPreview.
 */
internal fun getErrorUrl(activity: MagicBoxVoiceToImageActivity): String? = activity.printRecordId

internal fun getPreviewImageView(activity: MagicBoxVoiceToImageActivity): ImageView? = activity.findViewById(R.id.previewIv)

internal fun savePrompt(activity: MagicBoxVoiceToImageActivity, prompt: String) = activity.setPromptText(prompt)

internal fun setSuccessState(activity: MagicBoxVoiceToImageActivity, value: Boolean) = activity.setGenerateSucceeded(value)

internal fun setGenerateEnabled(activity: MagicBoxVoiceToImageActivity, enabled: Boolean) {
    activity.findViewById<View>(R.id.generateBtn)?.isEnabled = enabled
}

internal fun onGenerateEmpty(activity: MagicBoxVoiceToImageActivity) {
    // Dismisses the generate dialog, re-enables the button and shows the no_net message, leaving
    // the preview as it was.
    getLoadingDialog(activity)?.dismiss()
    finishGenerate(activity)
    ToastUtil.showCenter(activity, activity.getString(R.string.no_net))
}

/**
 * Dismisses the generate dialog, then removes the old picture and its record id.
 */
internal fun prepareGenerate(activity: MagicBoxVoiceToImageActivity) {
    getLoadingDialog(activity)?.dismiss()
    clearPreview(activity)
}

internal suspend fun onGenerateSuccess(activity: MagicBoxVoiceToImageActivity, prompt: String) {
    // State is updated before the preview is looked up, so the flags and button are set even when
    // there is no preview view.
    savePrompt(activity, prompt)
    setSuccessState(activity, true)
    finishGenerate(activity)
    // Without the preview view the prompt field below is left unchanged too.
    val image = getPreviewImageView(activity) ?: return
    // The record id set by handleResult is resolved through OssCoverLoader in withIo; Glide shows
    // the error picture when that path fails to load.
    val path = withIo { OssCoverLoader.downloadPrinterFile(activity.printRecordId) }
    GlideHelper.glideWithView(image).load(path).error(R.drawable.img_printer_voice_to_image_error).into(image)
    // The field then shows the prompt that produced the picture.
    activity.findViewById<TextView>(R.id.promptEt)?.text = prompt
}

internal fun onGenerateFailure(activity: MagicBoxVoiceToImageActivity) {
    // Marks failure, re-enables generate and shows the error picture in place of any preview.
    setSuccessState(activity, false)
    finishGenerate(activity)
    getPreviewImageView(activity)?.setImageResource(R.drawable.img_printer_voice_to_image_error)
}

internal fun getWriteStatusPopup(activity: MagicBoxVoiceToImageActivity): BasePopupView? = activity.writeStatusPopupRef()

/**
 * Dismisses and forgets the print sheet.
 */
internal fun onWriteFinished(activity: MagicBoxVoiceToImageActivity) = activity.closePrintSession()
