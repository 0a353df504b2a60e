/*
 * A memo-printing screen built on the text-to-image mix activity: it shows image labels, previews
 * border images and creates a print job from the memo text before sending it to the device.
 * createRaw first looks up the printer serial, then posts the creation request and hands the
 * returned job id to printWithDevice, dismissing the loading UI on each exit path. Border previews
 * are downloaded on IO, then loaded with Glide on the main thread. When writing finishes, a
 * two-second pause comes before the popup closes.
 */
package com.bridarex.magicbox.ui.activity

import android.graphics.drawable.Drawable
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssCoverLoader
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.AppConfig
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.PrintCreateReqData
import com.bridarex.magicbox.data.PrintImageType
import com.bridarex.magicbox.data.PrintImageTypeQy
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.adapter.MagicBoxMemoBorderAdapter
import com.bridarex.magicbox.utils.GlideHelper
import coroutine.runOnIo
import coroutine.runOnMain
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import resource.ResourceUtils
import response.isSuccess

class MagicBoxMemoActivity : BoxText2ImageMixActivity() {

    companion object {
        /**
         * Passes this class to the base start helper so that this screen is the one launched.
         */
        fun start(data: DeviceData?) = BoxText2ImageMixActivity.start(data, MagicBoxMemoActivity::class.java)
    }

    private suspend fun loadImageLabelList() {
        // A null response or null data leaves the labels as they are.
        MagicBoxHttpUtils.getImageLabelList()?.data?.let { page ->
            showImageLabels(page.list)
        }
    }

    private suspend fun createRaw(deviceData: DeviceData) {
        // Without a serial no request is sent; the loading UI is cleared and the method returns.
        val printerSn = fetchPrinterSn(deviceData.deviceId)
        if (printerSn == null) {
            runOnMain { dismissLoading() }
            return
        }
        setPrinterSn(printerSn)

        val deviceId = deviceData.deviceId
        val userId = AppConfig.currentUserId()
        val printName = ResourceUtils.getString(R.string.device_print_for_memo)
        val printType = PrintImageType.MEMO.value
        val printStyle = PrintImageTypeQy.WONDERSOME_MOMENT.value

        val printContent = memoContent
        val hasStickers = 0

        // Arguments are positional, and the nulls fill fields that a memo job does not use.
        val printCreateReqData = PrintCreateReqData(
            deviceId,
            userId,
            printName,
            printType,
            printStyle,
            null,
            printContent,
            null,
            hasStickers,
            null,
            null
        )

        val printCreateResult = MagicBoxHttpUtils.createRaw(printCreateReqData)
        if (printCreateResult == null) {
            runOnMain { dismissLoading() }
            return
        }

        dismissLoading()

        if (printCreateResult.isSuccess()) {
            // The print code falls back to an empty string when it is null.
            runOnMain { printWithDevice(deviceData, printCreateResult.data.id.toString(), printCode ?: "") }
        } else {
            // On failure the server message is shown as a toast and nothing is printed.
            ToastUtil.showCenter(getActivityContext(), printCreateResult.message)
        }
    }

    private fun applyBorderPreview(url: String, isVertical: Boolean) {
        lifecycleScope.launch {
            // Glide loads the local copy returned here, not the remote URL.
            val cachedUrl = runOnIo { OssCoverLoader.downloadPrinterFile(url) }

            runOnMain {
                val request = GlideHelper.glideWithContext(getActivityContext()).load(cachedUrl)
                // Vertical borders are shown rotated
                if (isVertical) {
                    request.transform(MagicBoxMemoBorderAdapter.RotateTransformation(90f))
                }
                // Reads the preview view when the load completes, and a null view is skipped.
                request.into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        getBorderPreviewView()?.setImageDrawable(resource)
                    }

                    // Swaps in the placeholder so the view no longer holds the cleared drawable.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        getBorderPreviewView()?.setImageDrawable(placeholder)
                    }
                })
            }
        }
    }


    private suspend fun onWriteDataStatusDone() {
        delay(2.toDuration(DurationUnit.SECONDS))
        runOnMain {
            loadingPopup?.dismiss()
            onPrintFinished()
        }
    }
}
