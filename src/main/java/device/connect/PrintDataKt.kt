/*
 * Extension helpers on PrintData that pick which of its two URLs, url or originUrl, belongs to a
 * given view type, check that URL through UrlUtils, and format the creation time for display.
 * Every URL helper goes through getImageUrlForType, which switches first on the record's own
 * imageType and then on the requested view type.
 */
package device.connect

import com.blankj.utilcode.util.TimeUtils
import com.bridarex.magicbox.data.PrintData
import com.bridarex.magicbox.data.PrintImageType
import util.UrlUtils

/**
 * 当前 imageType 对应的图片 URL
 */
val PrintData.imageUrl: String?
    get() {
        return getImageUrlForType(this.imageType)
    }

/**
 * 根据当前的 imageType 和指定的 itemViewType，返回对应类型的图片 URL
 */
fun PrintData.getImageUrlForType(itemViewType: Int): String? {
    // Example: a record whose imageType is ORIGINAL returns originUrl only for a SKETCH view, and
    // a VOICE, MEMO or SKETCH record returns originUrl only for an ORIGINAL view. Every other
    // known pair returns url.
    return when (this.imageType) {
        PrintImageType.ORIGINAL.value -> {
            when (itemViewType) {
                PrintImageType.VOICE.value -> url
                PrintImageType.SKETCH.value -> originUrl
                PrintImageType.ORIGINAL.value -> url
                PrintImageType.MEMO.value -> url
                else -> null
            }
        }

        PrintImageType.VOICE.value, PrintImageType.MEMO.value, PrintImageType.SKETCH.value -> {
            when (itemViewType) {
                PrintImageType.VOICE.value -> url
                PrintImageType.SKETCH.value -> url
                PrintImageType.ORIGINAL.value -> originUrl
                PrintImageType.MEMO.value -> url
                else -> null
            }
        }

        else -> {
            // An unknown record imageType or view type gives null, which makes both validity
            // checks below return false.
            null
        }
    }
}

/**
 * 当前 imageType 对应的 URL 是否有效
 */
fun PrintData.hasValidUrl(): Boolean {
    return isUrlValidForType(this.imageType)
}

/**
 * 指定类型的 URL 是否有效
 */
fun PrintData.isUrlValidForType(itemViewType: Int): Boolean {
    val targetUrl = getImageUrlForType(itemViewType) ?: return false
    return UrlUtils.isValid(targetUrl)
}

/**
 * 指定类型的 URL 是否存在且可用
 */
fun PrintData.hasValidUrlForType(itemViewType: Int): Boolean {
    // Differs from isUrlValidForType only in checking the URL with UrlUtils.isAvailable instead of
    // UrlUtils.isValid.
    val url = getImageUrlForType(itemViewType)
    return url != null && UrlUtils.isAvailable(url)
}

/**
 * createTime 的显示文本
 * 优先使用 createTimestamp 格式化，否则使用 createTime
 */
val PrintData.createTimeText: String?
    get() {
        return if (createTimestamp != null) {
            TimeUtils.millis2String(createTimestamp, "yyyy-MM-dd HH:mm:ss")!!
        } else {
            createTime
        }
    }
