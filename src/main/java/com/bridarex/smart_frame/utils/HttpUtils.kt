/*
 * Builds signed form posts, one signed GET and raw JSON posts for the bind, event and OTA
 * endpoints. Each pairs a request with a callback class that turns the reply into calls on the
 * caller's lambdas. Parameters go into a HashMap<String, String>, so numbers are sent as decimal
 * strings. showFailedToast and navigateToLogin are shared by the activity-based callbacks, which
 * send reply code 500713 to login. uploadVoice is the one two-step call: it uploads the audio file
 * through SmartOssHelper on the IO dispatcher, then posts the returned object key and MD5.
 */
package com.bridarex.smart_frame.utils

import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.config.ServerConfig
import com.google.gson.Gson
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.data.FromLibData
import com.bridarex.smart_frame.data.LikeAllData
import com.bridarex.smart_frame.data.SmartDeviceInfoData
import com.bridarex.smart_frame.data.SmartFrameAlbumData
import com.bridarex.smart_frame.data.SmartFrameVoiceData
import com.bridarex.smart_frame.data.UploadData
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import resource.getResColor
import resource.getResString
import kotlin.time.Duration.Companion.seconds

object HttpUtils {
    /**
     * The three base URLs are computed from ServerConfig.baseUrl when the object is first
     * initialised, and each method appends its own path to one of them.
     */
    private val bindUrl = ServerConfig.baseUrl + "bind"
    private val eventUrl = ServerConfig.baseUrl + "event"
    private val otaUrl = ServerConfig.baseUrl + "ota"

    //解绑设备
    fun unbindDevice(
        activity: AppCompatActivity,
        deviceId: String,
        deviceType: Int,
        onSuccess: () -> Unit,
        onFailed: () -> Unit
    ) {
        val url = "$bindUrl/bind/deviceBaseUnbind"
        val map = HashMap<String, String>()
        map["deviceId"] = deviceId
        map["deviceType"] = deviceType.toString()
        // The uid is read from preferences at call time, so it is whichever user is stored when
        // unbind is invoked.
        map["uId"] = activity.getUserUid()
        // UnbindCallback takes onFailed first and onSuccess last, which is the reverse of this
        // method's parameter order.
        OkHttp3Utils.getInstance().postSignedWithFlag(url, map, true, UnbindCallback(onFailed, activity, onSuccess))
    }

    /**
     * Reads the stored user id under the "USERUID" key. It is sent as uId, as userId and as the
     * owner passed to the OSS upload.
     */
    fun AppCompatActivity.getUserUid(): String = SpUtils.getString(this, "USERUID")

    //查询设备绑定状态
    fun getDeviceStatus(
        activity: AppCompatActivity,
        deviceId: String,
        onSuccess: (SmartDeviceInfoData) -> Unit
    ) {
        val url = "$bindUrl/bind/screen/getDeviceStatus"
        val map = HashMap<String, String>()
        map["deviceId"] = deviceId
        // The caller gets data only on success; failures end in a toast inside DeviceInfoCallback,
        // and no lambda is called.
        OkHttp3Utils.getInstance().postSignedWithFlag(url, map, true, DeviceInfoCallback(activity, onSuccess))
    }

    //更改设备状态
    fun setDeviceStatus(
        activity: AppCompatActivity,
        deviceAttributes: String,
        deviceId: String,
        onSuccess: () -> Unit,
        onFailed: () -> Unit
    ) {
        val url = "$bindUrl/bind/screen/deviceStatusSetting"
        val map = HashMap<String, String>()
        map["deviceAttributes"] = deviceAttributes
        map["deviceId"] = deviceId
        // DeviceStatusCallback also takes onFailed before the activity and onSuccess after it.
        OkHttp3Utils.getInstance().postSignedWithFlag(url, map, true, DeviceStatusCallback(onFailed, activity, onSuccess))
    }

    //查询云相册图片
    fun getImages(
        activity: AppCompatActivity,
        deviceId: String,
        onResult: (List<SmartFrameAlbumData>) -> Unit,
        onFailed: () -> Unit
    ) {
        val url = "$otaUrl/ota/screen/getImgs"
        val map = HashMap<String, String>()
        map["deviceId"] = deviceId
        OkHttp3Utils.getInstance().postSignedWithFlag(url, map, true, ImagesCallback(activity, onResult, onFailed))
    }

    //删除云相册图片
    fun removeImage(
        activity: AppCompatActivity,
        deviceId: String,
        imgId: String,
        onResult: (Boolean) -> Unit
    ) {
        val url = "$otaUrl/ota/screen/removeImg"
        val map = HashMap<String, String>()
        map["id"] = imgId
        map["deviceId"] = deviceId
        OkHttp3Utils.getInstance().postSignedWithFlag(url, map, true, RemoveImageCallback(activity, onResult))
    }

    //查询语音
    fun getVoicesByDeviceId(
        activity: AppCompatActivity,
        deviceId: String,
        validTime: String,
        onResult: (List<SmartFrameVoiceData>) -> Unit,
        onFailed: () -> Unit
    ) {
        val url = "$otaUrl/ota/screen/getVoiceByDeviceId"
        val map = HashMap<String, String>()
        map["deviceId"] = deviceId
        // Default window of 12, kept when validTime is not a whole number. For example, "24" gives
        // 24, while "abc" or "1.5" make toInt throw and leave 12; VoicesCallback treats the value
        // as hours.
        var duration = 12
        try {
            duration = validTime.toInt()
        } catch (_: Exception) {
        }
        OkHttp3Utils.getInstance()
            .postSignedWithFlag(url, map, true, VoicesCallback(activity, onResult, onFailed, duration))
    }

    //删除语音
    fun removeVoice(
        activity: AppCompatActivity,
        deviceId: String,
        id: String,
        type: String,
        onResult: (Boolean) -> Unit
    ) {
        val url = "$otaUrl/ota/screen/removeVoice"
        val map = HashMap<String, String>()
        map["deviceId"] = deviceId
        map["id"] = id
        map["type"] = type
        OkHttp3Utils.getInstance().postSignedWithFlag(url, map, true, RemoveVoiceCallback(activity, onResult))
    }

    //展示图片库
    fun getLibraryImages(
        activity: AppCompatActivity,
        deviceId: String,
        pageNum: Int = 1,
        pageSize: Int = 30,
        onResult: (List<SmartFrameAlbumData>) -> Unit,
        onFailed: () -> Unit
    ) {
        // pageNum and pageSize default to 1 and 30 and are sent as strings; the callback passes on
        // only data.rows of the returned page.
        val url = "$otaUrl/ota/screen/getLibraryImgs"
        val map = HashMap<String, String>()
        map["deviceId"] = deviceId
        map["pageNum"] = pageNum.toString()
        map["pageSize"] = pageSize.toString()
        OkHttp3Utils.getInstance()
            .postSignedWithFlag(url, map, true, LibraryImagesCallback(activity, onResult, onFailed))
    }

    //图片库删除图片
    fun removeLibraryImage(
        activity: AppCompatActivity,
        deviceId: String,
        imgId: String,
        onResult: (Boolean) -> Unit
    ) {
        val url = "$otaUrl/ota/screen/removeLibraryImg"
        val map = HashMap<String, String>()
        map["id"] = imgId
        map["deviceId"] = deviceId
        OkHttp3Utils.getInstance()
            .postSignedWithFlag(url, map, true, RemoveLibraryImageCallback(activity, onResult))
    }

    //图片库添加图片
    fun chooseImage(
        activity: AppCompatActivity,
        imgId: String,
        deviceId: String,
        onResult: (Boolean) -> Unit
    ) {
        val url = "$otaUrl/ota/screen/choseImg"
        val map = HashMap<String, String>()
        map["id"] = imgId
        map["deviceId"] = deviceId
        OkHttp3Utils.getInstance()
            .postSignedWithFlag(url, map, true, ChooseImageCallback(activity, onResult))
    }

    fun getUserLikeData(
        activity: AppCompatActivity,
        pageNum: Int,
        onResponse: (LikeAllData) -> Unit,
        onFailure: () -> Unit
    ) {
        // This is the only GET here. pageSize is fixed at 10 and dataType at "0" whatever the
        // caller needs, and userId is the stored uid.
        val url = "$eventUrl/pic/v4/getUserLikeData"
        val map = HashMap<String, String>()
        map["userId"] = activity.getUserUid()
        map["pageNum"] = pageNum.toString()
        map["pageSize"] = "10"
        map["dataType"] = "0"
        // LikeDataCallback parses the raw response itself instead of going through JsonCallback,
        // and it never touches the activity.
        OkHttp3Utils.getInstance().getSignedWithFlag(url, map, true, LikeDataCallback(onFailure, onResponse))
    }

    fun saveSmallImages(
        activity: AppCompatActivity,
        data: List<FromLibData>,
        onResult: (Boolean) -> Unit
    ) {
        val url = "$otaUrl/ota/screen/saveSmallImg"
        // Gson serialises the whole list as one JSON array body, whose fields are those of
        // FromLibData.
        val body = Gson().toJson(data)
        postJson(activity, url, body, onResult)
    }

    //修改云相册图片排序
    fun updateImageSort(
        activity: AppCompatActivity,
        deviceId: String,
        sortList: List<Pair<String, Int>>,
        onResult: (Boolean) -> Unit
    ) {
        val url = "$otaUrl/ota/screen/updateImgSort"
        // Each pair becomes one object carrying the shared deviceId. For example, ("a", 2) with
        // deviceId "d" gives {"id":"a","sort":2,"deviceId":"d"} inside the array.
        val body = Gson().toJson(sortList.map {
            mapOf(
                "id" to it.first,
                "sort" to it.second,
                "deviceId" to deviceId
            )
        })
        postJson(activity, url, body, onResult)
    }

    //上传相册图片
    fun uploadImages(activity: AppCompatActivity, data: List<UploadData>, onResult: (Boolean) -> Unit) {
        val url = "$otaUrl/ota/screen/uploadImgs"
        val body = Gson().toJson(data)
        postJson(activity, url, body, onResult)
    }

    /**
     * Shared path for the JSON-body posts. PostResultCallback maps code 1 to true, and other codes
     * or transport errors to false.
     */
    fun postJson(activity: AppCompatActivity, url: String, json: String, onResult: (Boolean) -> Unit) {
        OkHttp3Utils.getInstance().postRawAsync(url, json, true, PostResultCallback(activity, onResult))
    }

    /**
     * Opens the login screen through Router with both flags true; the activity-based callbacks
     * call it on code 500713.
     */
    fun navigateToLogin(activity: AppCompatActivity): Unit {
        Router.jumpToLogin(activity, true, true)
    }

    /**
     * Shows a centred toast with the failed_to_get_data string taken from the activity's
     * resources.
     */
    fun showFailedToast(activity: AppCompatActivity): Unit {
        ToastUtil.showCenter(activity, activity.resources.getString(R.string.failed_to_get_data))
    }

    /**
     * Fills the CommonDialog returned by getOrCreate with the timeout title, tips and confirm
     * text. It attaches DismissDialogListener, so cancel or confirm only closes the dialog.
     */
    fun showUploadTimeoutDialog(activity: AppCompatActivity): Unit {
        CommonDialog.getOrCreate(activity)
            .setTitle(R.string.smart_frame_upload_timeout.getResString())
            .setContentAndColor(R.string.smart_frame_upload_timeout_tips.getResString(), R.color.basis_gray_2.getResColor())
            .setButtonsVisible(false, true)
            .setConfirmTextAndColor(R.string.common_confirm2.getResString(), Color.parseColor("#3366CC"))
            .setListener(DismissDialogListener())
            .show()
    }

    fun uploadVoice(
        activity: AppCompatActivity,
        deviceId: String,
        filePath: String,
        duration: Int,
        onSuccess: () -> Unit,
        onFailed: (String) -> Unit,
        onTimeout: () -> Unit
    ) {
        // The work is tied to the activity's lifecycleScope and starts on Dispatchers.IO for the
        // file upload.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The 15-second limit bounds only the code inside this block. Anything that throws
                // here, whether a timeout or not, lands in the catch below.
                withTimeout(15.seconds) {
                    val userId = activity.getUserUid()
                    // uploadAudio returns an object key paired with an MD5; an empty key is
                    // treated as a failed upload.
                    val (objectKey, md5) = SmartOssHelper.uploadAudio(
                        userId,
                        deviceId,
                        filePath
                    )
                    if (objectKey.isEmpty()) {
                        // Switches to the main thread for the failure lambda. "-1" marks a failed
                        // OSS upload and "-2" a failed post, while server codes pass through as
                        // their own string.
                        withContext(Dispatchers.Main) { onFailed("-1") }
                        // Leaves the timeout block without posting. No exception is thrown, so
                        // onTimeout is not called.
                        return@withTimeout
                    }
                    val url = "${otaUrl}/ota/screen/uploadVoice"
                    val map = HashMap<String, String>()
                    map["deviceId"] = deviceId
                    map["voice"] = objectKey
                    map["fileMd5"] = md5
                    map["duration"] = duration.toString()
                    map["type"] = "1"
                    OkHttp3Utils.getInstance().postSignedWithFlag(url, map, true, object : JsonCallback<BaseBean>() {
                        override fun onError(call: Call, e: IOException) {
                            onFailed("-2")
                            showFailedToast(activity)
                        }

                        override fun onSuccess(p0: BaseBean?) {
                            // A null body only shows the toast, and 500713 only opens login;
                            // neither case calls onSuccess or onFailed.
                            if (p0 == null) {
                                showFailedToast(activity)
                                return
                            }
                            when (p0.is_success) {
                                500713 -> {
                                    navigateToLogin(activity)
                                }

                                1 -> {
                                    onSuccess()
                                }

                                else -> {
                                    onFailed(p0.is_success.toString())
                                }
                            }
                        }
                    })
                }
            } catch (e: Exception) {
                // Every exception from the block, including the TimeoutCancellationException from
                // withTimeout, is reported as a timeout: onTimeout runs and the timeout dialog is
                // shown on the main thread.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    onTimeout()
                    showUploadTimeoutDialog(activity)
                }
            }
        }
    }

}
