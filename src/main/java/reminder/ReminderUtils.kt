/*
 * Reminder helpers: a fixed ringtone-name list, a localized label for an event-type key, posting
 * settings to a device through OkHttp3Utils, and two ways to put one of six reminder_color
 * drawables on a view as its background. ReminderSendCallback handles the reply to the post.
 * applyColorByIndex and applyColorByHex return the same index for the same drawable, so the index
 * from applyColorByHex can be passed to applyColorByIndex to reach that drawable again.
 */
package reminder

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import app.config.ServerConfig
import com.google.gson.Gson
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.reminder.R
import com.bridarex.reminder.bean.ReminderSetBean
import java.util.Locale

object ReminderUtils {
    /**
     * Ten names in a fixed order; JvmField exposes the array as a static field, and
     * getRingtoneNames returns this same instance, so writes through either are seen by every
     * caller.
     */
    @JvmField
    val ringtoneNames = arrayOf(
        "Tang",
        "Beat",
        "Brief",
        "Cry",
        "Dingdong",
        "Doorbell",
        "Rapid",
        "Alarm",
        "Vibration",
        "Whirl"

    )

    /**
     * 获取密度Drawable
     */
    fun getDensityDrawable(context: Context, id: Int): Drawable? {
        // A density of 0 asks Resources to use the current configuration's density, and with a
        // null theme any theme attributes in the drawable stay unresolved.
        return context.resources.getDrawableForDensity(id, 0, null)
    }

    /**
     * 获取事件名称
     */
    fun getEventName(context: Context, eventType: String): String {
        // The map is rebuilt from the context's resources on every call, and its keys are
        // case-sensitive.
        val eventNameMap: MutableMap<String, String> = HashMap()
        eventNameMap["BabyCrying"] = context.resources.getString(R.string.reminder_crying)
        eventNameMap["OutOfFence"] = context.resources.getString(R.string.reminder_fence)
        eventNameMap["DeepSleep"] = context.resources.getString(R.string.reminder_deep_sleep)
        eventNameMap["LightSleep"] = context.resources.getString(R.string.reminder_light_sleep)
        eventNameMap["BabyAwaken"] = context.resources.getString(R.string.baby_msg_type_awaken)
        eventNameMap["FaceBolck"] = context.resources.getString(R.string.baby_msg_type_detection)
        eventNameMap["MouthNoseBlock"] = context.resources.getString(R.string.mouth_norse_detection)
        eventNameMap["HeadFaceBlock"] = context.resources.getString(R.string.face_detection)
        eventNameMap["BabyAppears"] = context.resources.getString(R.string.baby_msg_type_appears)
        eventNameMap["FaceDetect"] = context.resources.getString(R.string.reminder_face_id)
        eventNameMap["PersonDetect"] = context.resources.getString(R.string.reminder_person_detection)
        eventNameMap["ItemLost"] = context.resources.getString(R.string.reminder_object_Monitoring)
        eventNameMap["PetDetect"] = context.resources.getString(R.string.reminder_pet_detection)
        eventNameMap["CarDetect_IN"] = context.resources.getString(R.string.reminder_vehicle_entering)
        eventNameMap["CarDetect_OUT"] = context.resources.getString(R.string.reminder_vehicle_exiting)
        eventNameMap["ringing"] = context.resources.getString(R.string.reminder_rang)
        eventNameMap["wandering"] = context.resources.getString(R.string.reminder_stay)
        eventNameMap["lowBattery"] = context.resources.getString(R.string.reminder_lowBattery)
        eventNameMap["fullBattery"] = context.resources.getString(R.string.reminder_fullBattery)
        eventNameMap["call"] = context.resources.getString(R.string.reminder_call)
        eventNameMap["Fever"] = context.resources.getString(R.string.baby_msg_type_fever)
        eventNameMap["SpitUp"] = context.resources.getString(R.string.baby_msg_type_spit_up)
        eventNameMap["QuiltOff"] = context.resources.getString(R.string.baby_msg_type_quilt_off)
        eventNameMap["BabyOffbed"] = context.resources.getString(R.string.baby_msg_type_off_bed_tips)
        // Unknown types fall back to the raw key: "CarDetect_IN" yields the vehicle-entering
        // string, but "Foo" yields "Foo".
        return eventNameMap[eventType] ?: eventType
    }

    /**
     * 获取铃声名称列表
     */
    fun getRingtoneNames(): Array<String> {
        return ringtoneNames
    }

    /**
     * 发送数据给设备
     */
    fun sendDeviceData(
        context: Context,
        deviceId: String?,
        settingData: Any?,
        onSuccess: (BaseBean) -> Unit,
        onFailed: () -> Unit
    ) {
        // A null or empty deviceId returns before any request, so neither onSuccess nor onFailed
        // is called.
        if (deviceId.isNullOrEmpty()) return

        val requestUrl = ServerConfig.getServerPath("message/sendDataToDevice", 259)

        // Only a String settingData is wrapped in brackets inside a ReminderSetBean; Gson writes
        // that bracketed text as one quoted string with its inner quotes escaped.
        val data = if (settingData is String) {
            var jsonData = Gson().toJson(
                ReminderSetBean(
                    7,
                    "[$settingData]",
                    "eventSet"
                )
            )
            // 去掉数组外层的引号和转义, 使其成为真正的JSON数组
            jsonData = jsonData.replace("\"[", "[")
            jsonData = jsonData.replace("]\"", "]")
            // This last replacement is the branch's value. Traced for settingData {"a":1}:
            // "[{\"a\":1}]" becomes [{\"a\":1}] after the first two calls, then [{"a":1}].
            jsonData.replace("\\\"", "\"")
        } else {
            // Any other value is serialized as it is, and a null settingData becomes the text
            // null.
            Gson().toJson(settingData)
        }

        // Both values go as string params, and ReminderSendCallback decides from the reply which
        // of the two callbacks runs.
        val util = OkHttp3Utils.getInstance()
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId
        params["data"] = data
        util.postSigned(
            requestUrl,
            params,
            ReminderSendCallback(
                context = context,
                onSuccess = onSuccess,
                onFailed = onFailed
            )
        )
    }

    /**
     * 根据Index设置颜色, 并更新UI
     */
    fun applyColorByIndex(context: Context, view: View, index: Int): Int {
        // Indexes 1 to 5 select reminder_color2 to reminder_color6. Index 0, negatives and
        // anything above 5 fall to reminder_color1 and return 0, so the result always lies in 0 to
        // 5.
        val colorPair = when (index) {
            1 -> Pair(1, getDensityDrawable(context, R.drawable.reminder_color2))
            2 -> Pair(2, getDensityDrawable(context, R.drawable.reminder_color3))
            3 -> Pair(3, getDensityDrawable(context, R.drawable.reminder_color4))
            4 -> Pair(4, getDensityDrawable(context, R.drawable.reminder_color5))
            5 -> Pair(5, getDensityDrawable(context, R.drawable.reminder_color6))
            else -> Pair(0, getDensityDrawable(context, R.drawable.reminder_color1))
        }

        view.background = colorPair.second
        return colorPair.first
    }

    /**
     * 根据Hex码设置颜色, 并更新UI
     */
    fun applyColorByHex(context: Context, view: View, initColor: String): Int {
        // initColor holds a decimal integer: "16777215" gives "ffffff" and index 3. A non-numeric
        // string makes toInt throw NumberFormatException.
        val hexString = Integer.toHexString(initColor.toInt()).lowercase(Locale.ROOT)

        // toHexString drops leading zeros, so a value of 65280 matches "ff00". A negative int
        // yields eight hex digits and lands in the default case.
        val colorPair = when (hexString) {
            "f4b42a" -> Pair(1, getDensityDrawable(context, R.drawable.reminder_color2))
            "3674f6" -> Pair(2, getDensityDrawable(context, R.drawable.reminder_color3))
            "ffffff" -> Pair(3, getDensityDrawable(context, R.drawable.reminder_color4))
            "934bf6" -> Pair(4, getDensityDrawable(context, R.drawable.reminder_color5))
            "ff00" -> Pair(5, getDensityDrawable(context, R.drawable.reminder_color6))
            else -> Pair(0, getDensityDrawable(context, R.drawable.reminder_color1))
        }
        view.background = colorPair.second
        return colorPair.first
    }
}
