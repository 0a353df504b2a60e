/*
 * Finds the stored record with the same type and ID, merges styleId and textStyleId into its
 * settings JSON, and saves it with the new name. A device with no stored record is not saved.
 */
package cache

import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.magicbox.data.DeviceData
import org.json.JSONObject

/** Keeps a magic box's changed settings in the phone's device list (its settings JSON). */
object DeviceCache {
    fun save(device: DeviceData) {
        val stored = DeviceDbUtils.queryByType(Utils.getApp(), device.deviceType).firstOrNull { it.deviceId == device.deviceId } ?: return
        // Null settings and text that won't parse both start from an empty object, so old keys
        // survive only when the text was valid JSON.
        val settings = runCatching { JSONObject(stored.permissionSettings ?: "{}") }.getOrDefault(JSONObject())
        settings.put("styleId", device.styleId)
        settings.put("textStyleId", device.textStyleId)
        stored.permissionSettings = settings.toString()
        stored.deviceName = device.deviceName
        DeviceDbUtils.update(Utils.getApp(), stored)
    }
}
