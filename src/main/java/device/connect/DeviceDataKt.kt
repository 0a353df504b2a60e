/*
 * Converts a stored device entity into the DeviceData model, reading both style ids out of its
 * permissionSettings JSON and taking the user id from the current account in AppConfig.
 */
package device.connect

import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.magicbox.app.AppConfig
import com.bridarex.magicbox.data.DeviceData
import org.json.JSONObject

/**
 * DeviceInfoEntity 转 DeviceData
 */
fun DeviceInfoEntity.toDeviceData(): DeviceData {
    // 从permissionSettings中解析textStyle和styleId
    val permissionSettingsJson = JSONObject(permissionSettings)
    // Both getInt calls throw JSONException if their key is missing, and parsing
    // permissionSettings above throws if it is not valid JSON, so the conversion fails instead of
    // using a default.
    val textStyle = permissionSettingsJson.getInt("textStyleId")
    val styleId = permissionSettingsJson.getInt("styleId")

    // A missing account or bindTime becomes an empty string, and updateTime, language and
    // printBleDevice are always left empty or null.
    return DeviceData(
        id = this._id,
        userId = AppConfig.getAccount() ?: "",
        deviceId = this.deviceId,
        deviceType = this.deviceType,
        deviceName = this.deviceName,
        styleId = styleId,
        textStyleId = textStyle,
        language = null,
        createTime = this.bindTime ?: "",
        updateTime = "",
        printBleDevice = null
    )
}
