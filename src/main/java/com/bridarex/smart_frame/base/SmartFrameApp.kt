package com.bridarex.smart_frame.base

import android.util.Size
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.util.BluetoothHelper
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.data.DeviceData
import com.bridarex.smart_frame.data.DeviceDataInfo
import com.bridarex.smart_frame.data.PreviewData
import com.bridarex.smart_frame.data.UploadData
import com.bridarex.smart_frame.dialog.TimeSelectDialog
import com.bridarex.smart_frame.utils.BitmapCompressor
import com.bridarex.smart_frame.utils.CmdType
import com.bridarex.smart_frame.utils.CommandEncoder
import com.bridarex.smart_frame.utils.HttpUtils
import com.bridarex.smart_frame.utils.ImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import resource.ResourceUtils

/**
 * 描述 相框内容应用类
 */
class SmartFrameApp : BaseApplication() {
    /**
     * Shared process-wide state. Every screen reads and writes these same fields, so a change here
     * is seen by all callers.
     */
    companion object {
        var slotIndex = 0 //槽位
        var slotCount = 0 //槽位总数

        val frameSizeSmall = Size(792, 528) //相框小尺寸
        val frameSizeLarge = Size(1024, 600) //相框大尺寸

        var deviceId = "" //设备Id (the frame's; the screens set it from their extras)
        var deviceType = 0
        var permissionStatus = 0
        var deviceName = ""
        var androidId = ""
        private var lastSequence = 0
        /** The message number of the next command. */
        val sequence: Int get() = ++lastSequence

        /** The 203 frame's screen. */
        fun getFrameSize() = frameSizeLarge

        /** The 202 frame's screen. */
        fun getAltFrameSize() = frameSizeSmall

        var appTitle = ResourceUtils.getString(R.string.smart_frame) //界面标题
        /**
         * LiveData.value may only be set on the main thread. handleStatusCmd and sendCommand both
         * set it directly.
         */
        val deviceDataInfo = MutableLiveData<DeviceDataInfo?>() //设备最新状态
        val isConnected = MutableLiveData(false) //是否已连接
        var deviceMac = "" //设备MAC地址

        /**
         * 处理状态命令，解析返回的设备数据信息
         *
         * @param cmd 命令字符串
         */
        fun handleStatusCmd(cmd: String) {
            // Messages without this marker are ignored and leave the last known state unchanged.
            if (cmd.contains("APPS_SYS_STATUS")) {
                deviceDataInfo.value = Gson().fromJson(cmd, DeviceData::class.java).data
            }
        }

        /**
         * 显示处理错误弹窗
         *
         * @param activity       当前 Activity
         * @param isDiary        是否为日记内容
         * @param allCount       总图片数
         * @param errorCount     处理错误的图片数
         * @param onRetry        点击取消按钮时的回调
         * @param onUploadOrSend 点击重试按钮时的回调
         */
        fun showProcessingError(
            activity: AppCompatActivity,
            isDiary: Boolean,
            allCount: Int,
            errorCount: Int,
            onRetry: () -> Unit,
            onUploadOrSend: () -> Unit,
        ) {
            // Diary text shows succeeded and failed counts. For example, 5 images with 2 failures
            // format as 3 and 2.
            val message = if (isDiary) {
                String.format(
                    ResourceUtils.getString(R.string.smart_frame_diary_pick_error),
                    allCount - errorCount, errorCount
                )
            } else {
                String.format(
                    ResourceUtils.getString(R.string.smart_frame_image_processing_error),
                    errorCount
                )
            }

            val cancelText = ResourceUtils.getString(R.string.common_dialog_cancel)
            val confirmText = ResourceUtils.getString(R.string.common_retry)

            CommonDialog.getOrCreate(activity).apply {
                setCancelTextAndColor(cancelText, ResourceUtils.getColor(R.color.basis_gray))
                setConfirmTextAndColor(
                    confirmText,
                    ResourceUtils.getColor(R.color.color_blue_3B6DF1)
                )
                setContentAndColor(message, ResourceUtils.getColor(R.color.basis_black))
                // The cancel button runs onRetry and the confirm (retry) button runs
                // onUploadOrSend. sendPreviews depends on this pairing.
                setListener(
                    DialogClickListener(
                        onRetry,
                        onUploadOrSend,
                    )
                )
                show()
            }
        }


        /**
         * 显示时间选择弹窗
         *
         * @param activity    当前 Activity
         * @param current     当前已选时间
         * @param isInterval  true = 间隔更换，false = 语音有效期
         * @param onSuccess   设置成功后回调选中的值
         */
        fun showTimePicker(
            activity: AppCompatActivity,
            current: Int,
            isInterval: Boolean,
            onSuccess: (Int) -> Unit
        ) {
            TimeSelectDialog.show(activity, current, isInterval) { minutes ->
                setIntervalOrVoiceValidity(activity, isInterval, onSuccess, minutes)
            }
        }

        /**
         * 显示 Toast 提示。
         *
         * @param text     提示文本
         */
        fun showToast(
            activity: AppCompatActivity,
            text: String
        ) {
            ToastUtil.showCenter(activity, text)
        }

        /**
         * 通过蓝牙通知设备更新图片
         *
         * @param activity 上下文
         */
        fun sendImagesUpdate(activity: AppCompatActivity) {
            // When not connected this returns silently. A server upload that already succeeded is
            // still reported as success.
            if (isConnected.value != true) return
            BluetoothHelper.getInstance().writeData(
                CommandEncoder.encodeCommand(
                    activity,
                    CmdType.UPDATE_IMAGES,
                    deviceMac
                )
            )
        }

        /**
         * 将 PreviewData 转为 UploadData
         */
        fun toUploadData(it: PreviewData, isDiary: Boolean, isGif: Boolean): UploadData {
            // sort is always 0. isShow is 1 only for diary content and null otherwise, isPick 1 or 0.
            // UploadData holds no image type, so isGif is not sent.
            return UploadData(
                deviceId = deviceId,
                fileMd5 = it.md5.toString(),
                img = it.url.toString(),
                isShow = if (isDiary) 1 else null,
                sort = 0,
                isPick = if (isDiary) 1 else 0,
                rotate = it.aspectRatio,
            )
        }

        /**
         * Step 1: 上传尚无 MD5 的图片
         *
         * @param activity    当前 Activity
         * @param previewList 图片预览列表
         * @param onUpload    上传完成后回调列表索引的位置
         * @param onFinish    上传完成时回调
         */
        fun uploadOss(
            activity: AppCompatActivity,
            previewList: List<PreviewData>,
            onUpload: (Int) -> Unit,
            onFinish: () -> Unit
        ) {
            // Without a device id nothing is uploaded and neither callback runs.
            if (deviceId.isEmpty()) return
            // lifecycleScope cancels the uploads if the activity is destroyed.
            activity.lifecycleScope.launch {
                // Only items without an MD5 are uploaded, so items from an earlier successful pass
                // are not sent again.
                val pendingList = previewList.filter { it.md5.isNullOrEmpty() }
                if (pendingList.isEmpty()) withContext(Dispatchers.Main) { onFinish() }
                // Uploads run one after another. The index passed to onUpload is a position in
                // pendingList, not in previewList.
                pendingList.forEachIndexed { index, bean ->
                        if (bean.bin != null) {
                            val (url, md5) = ImageUtils.uploadImgToOSS(
                                activity,
                                deviceId,
                                bean.bitmap,
                                bean.bin!!
                            )
                            bean.url = url
                            bean.md5 = md5
                            withContext(Dispatchers.Main) {
                                onUpload(index)
                            }
                        }
                        // onFinish fires after the last pending item, whether or not that item was
                        // uploaded.
                        if (index == pendingList.size - 1) {
                            withContext(Dispatchers.Main) {
                                onFinish()
                            }
                        }
                    }
            }
        }

        /**
         * 发送预览图片列表至服务器，并通过回调返回结果。
         * 该方法会先上传尚无 MD5 的图片，再发送。
         *
         * @param activity 当前 Activity，用于展示 UI 或弹窗。
         * @param previewList 待发送的预览图片列表。
         * @param isDiary 是否为日记相关内容。
         * @param isGif 是否为动图。
         * @param onProgress 上传进度回调。
         * @param onResult 发送结果回调，true 表示成功，false 表示失败。
         *
         * 大致流程:
         * 1. 上传 md5 为空的图片;
         * 2. 上传结束后调用 sendPreviews 发送;
         * 3. 通过回调返回上传进度与发送结果。
         */
        fun sendPreviewList(
            activity: AppCompatActivity,
            previewList: List<PreviewData>,
            isDiary: Boolean = true,
            isGif: Boolean = false,
            onProgress: ((Int) -> Unit)? = null,
            onResult: (Boolean) -> Unit
        ) {
            // The result is reported only through sendPreviews, once uploadOss calls onFinish.
            uploadOss(
                activity,
                previewList,
                onUpload = { onProgress?.invoke(it) },
                onFinish = {
                    sendPreviews(
                        previewList,
                        activity,
                        isDiary,
                        isGif,
                        onResult,
                        onProgress,
                    )
                })
        }


        /**
         * 将图片发送至服务器。
         * 如果有上传失败的图片，则弹出提示。
         *
         * @param list 待发送的预览图片列表。
         * @param activity 当前 Activity，用于弹窗或调用服务器接口。
         * @param isDiary 是否为日记相关内容。
         * @param isGif 是否为动图。
         * @param onResult 发送结果回调，true 表示成功，false 表示失败。
         * @param onProgress 上传进度回调。
         *
         * 大致流程:
         * 1. 找出 MD5 为空的失败图片;
         * 2. 如果有失败，弹窗提示：
         *    - 取消: 调用 uploadNewPreviews 只发送已上传成功的图片;
         *    - 重试: 调用 resendPreviews 重新走上传与发送流程。
         * 3. 如果无失败，直接调用 HttpUtils 发送所有图片。
         * 4. 服务器返回结果后，成功时调用 sendImagesUpdate，并回调结果。
         */
        fun sendPreviews(
            list: List<PreviewData>,
            activity: AppCompatActivity,
            isDiary: Boolean,
            isGif: Boolean,
            onResult: (Boolean) -> Unit,
            onProgress: ((Int) -> Unit)?,
        ) {
            //失败的图片
            val failList = list.filter { it.md5.isNullOrEmpty() }
            // Any item still lacking an MD5 makes the user choose between sending the uploaded
            // subset and retrying the whole flow.
            if (failList.isNotEmpty()) {
                showProcessingError(activity, isDiary,
                    list.size,
                    failList.size,
                    onRetry = { uploadNewPreviews(list, activity, isGif, isDiary, onResult) },
                    onUploadOrSend = {
                        resendPreviews(activity, list, isDiary, isGif, onProgress, onResult)
                    })
            } else {
                //上传到服务器
                HttpUtils.uploadImages(
                    activity,
                    list.map {
                        toUploadData(it, isDiary, isGif)
                    }.toList(),
                ) {
                    // The device is told to refresh only after the server accepts the list.
                    if (it) sendImagesUpdate(activity)
                    onResult(it)
                }
            }
        }


        /**
         * 只将已上传成功的图片发送至服务器。
         *
         * @param list 所有预览图片列表。
         * @param activity 当前 Activity，用于调用服务器接口。
         * @param isGif 是否为动图。
         * @param isDiary 是否为日记相关内容。
         * @param onResult 发送结果回调，true 表示成功，false 表示失败。
         *
         * 大致流程:
         * 1. 过滤出 MD5 不为空的图片;
         * 2. 将其转换为 UploadData 列表;
         * 3. 调用 HttpUtils 发送;
         * 4. 根据结果调用 onResult 返回状态，如果成功则调用 sendImagesUpdate。
         */
        fun uploadNewPreviews(
            list: List<PreviewData>,
            activity: AppCompatActivity,
            isGif: Boolean,
            isDiary: Boolean,
            onResult: (Boolean) -> Unit
        ) {
            // Items with an empty MD5 are dropped, so the server receives only images that were
            // uploaded.
            val uploadList = list
                .filter { !it.md5.isNullOrEmpty() }
                .map {
                    toUploadData(it, isDiary, isGif)
                }.toList()
            HttpUtils.uploadImages(activity, uploadList) {
                if (it) sendImagesUpdate(activity)
                onResult(it)
            }
        }


        /**
         * 对预览图片列表重新走上传与发送流程。
         *
         * @param activity 当前 Activity。
         * @param list 待发送的预览图片列表。
         * @param isDiary 是否为日记内容。
         * @param isGif 是否为动图。
         * @param onResult 发送结果回调。
         * @param onProgress 上传进度回调。
         */
        fun resendPreviews(
            activity: AppCompatActivity,
            list: List<PreviewData>,
            isDiary: Boolean,
            isGif: Boolean,
            onProgress: ((Int) -> Unit)?,
            onResult: (Boolean) -> Unit
        ) {
            // Runs the full flow again. Items that now have an MD5 are not re-uploaded, and the
            // error dialog can appear again.
            sendPreviewList(activity, list, isDiary, isGif, onProgress, onResult)
        }

        /**
         * 发送控制命令（蓝牙设备或网络）。
         *
         * @param activity 上下文
         * @param type 命令类型
         * @param interval 播放间隔
         * @param voiceValidityMinutes 语音有效期（分钟）
         * @param enableOnline 是否启用在线模式
         * @param onSuccess 发送成功回调
         */
        fun sendCommand(
            activity: AppCompatActivity,
            type: CmdType,
            interval: Int = 1,
            voiceValidityMinutes: Int = 0,
            enableOnline: Boolean = true,
            onSuccess: (() -> Unit)? = null
        ) {
            // With no device state received yet, nothing is sent and neither a toast nor onSuccess
            // follows.
            deviceDataInfo.value?.run {
                val updatedInfo = CommandEncoder.buildDeviceInfo(
                    this,
                    type,
                    interval,
                    voiceValidityMinutes,
                    enableOnline
                )

                // When Bluetooth is not connected, the change goes through the server. This path
                // needs a user id.
                if (isConnected.value != true) {
                    if (deviceId.isEmpty()) return
                    val json = Gson().toJson(updatedInfo)
                    // Local state and onSuccess change only after the server confirms. A failure
                    // only shows a toast.
                    HttpUtils.setDeviceStatus(activity,
                        json,
                        deviceId,
                        onSuccess = {
                            showToast(activity,ResourceUtils.getString(R.string.smart_frame_set_success))
                            deviceDataInfo.value = updatedInfo
                            onSuccess?.invoke()
                        },
                        onFailed = {
                            showToast(activity,ResourceUtils.getString(R.string.smart_frame_set_failed))
                        })
                } else {
                    val cmdBytes =
                        CommandEncoder.encodeCommand(
                            activity,
                            type,
                            deviceMac,
                            interval,
                            voiceValidityMinutes,
                            enableOnline
                        )
                    // Success is reported as soon as the bytes are handed to writeData, without
                    // waiting for a reply from the device.
                    BluetoothHelper.getInstance().writeData(cmdBytes)
                    showToast(activity,ResourceUtils.getString(R.string.smart_frame_set_success))
                    deviceDataInfo.value = updatedInfo
                    onSuccess?.invoke()
                }
            }
        }

        /**
         * 设置播放时间间隔或语音有效期，并在成功后触发回调。
         *
         * @param isIntervalTime  true 表示设置播放间隔；false 表示设置语音有效期
         * @param callback        设置成功后的回调，返回所设置的值
         * @param minutes         待设置的值
         */
        private fun setIntervalOrVoiceValidity(
            activity: AppCompatActivity,
            isIntervalTime: Boolean,
            callback: (Int) -> Unit,
            minutes: Int,
        ) {
            // callback receives the chosen minutes only after sendCommand reports success, so the
            // caller's shown value changes only then.
            sendCommand(
                activity,
                if (isIntervalTime)
                    CmdType.INTERVAL
                else
                    CmdType.VOICE_VALIDITY,
                minutes,
                onSuccess = {
                    callback(minutes)
                })
        }

        /**
         * 处理图片预览列表：
         * 1. 根据需要调整宽高；
         * 2. 对图片进行压缩处理；
         * 3. 在主线程返回处理结果。
         *
         * @param activity 当前Activity，用于创建BitmapCompressor
         * @param list 图片预览列表
         * @param screenSize 屏幕尺寸，用于压缩目标大小
         * @param onResult 所有图片处理完成后回调
         */
        suspend fun processing(
            activity: AppCompatActivity,
            list: List<PreviewData>,
            screenSize: Size,
            onResult: () -> Unit
        ) {
            list.forEach {
                //根据方向调整宽高
                val (targetWidth, targetHeight) =
                    if (it.aspectRatio == 1)
                        // aspectRatio 1 swaps the target, so the small frame 792x528 becomes
                        // 528x792.
                        screenSize.height to screenSize.width
                    else
                        screenSize.width to screenSize.height
                // Each item's bitmap is replaced by the compressed one. bin holds the bytes that
                // uploadOss later sends.
                val (bitmap, bin) = BitmapCompressor(activity)
                    .compress(it.bitmap, targetWidth, targetHeight)

                it.bitmap = bitmap
                it.bin = bin
            }
            //主线程返回结果
            withContext(Dispatchers.Main) {
                // onResult runs on the main thread after every item is processed.
                onResult()
            }
        }
    }
}
