/*
 * Gathers helpers for the time capsule feature. Per-user flags live in the default MMKV instance.
 * Directory paths are built from the "USERUID" string and the PathConfig roots. It lists cached
 * image groups and material files newest first, and caches video thumbnails. Both sort orders turn
 * names into day numbers (dateToDayNumber, parseDayNumber) and subtract the first item's day from
 * the second's, so later days come first. Thumbnail results always reach the caller on the main
 * dispatcher, either directly or through notifyCompleted.
 */
package com.bridarex.time_diary.manager

import android.content.Context
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.time_diary.database.MaterialCacheUtils
import com.tencent.mmkv.MMKV
import config.PathConfig
import storage.ImageStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.io.File
import java.util.Calendar

object CapsuleUtils {

    /**
     * Holds one date directory and the paths of the files inside it, with value equality over both
     * fields.
     */
    class LocalImageBean(var date: String, var images: List<String>) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LocalImageBean) return false

            if (date != other.date) return false
            if (images != other.images) return false

            return true
        }

        override fun hashCode(): Int {
            var result = date.hashCode()
            result = 31 * result + images.hashCode()
            return result
        }

        override fun toString(): String {
            return "LocalImageBean(date=$date, images=$images)"
        }
    }

    // 下载结束后切回主线程回调缓存路径
    private fun notifyCompleted(
        onComplete: (cachePath: String) -> Unit,
        cachePath: String,
        result: String?
    ) {
        // Each call creates a new MainScope, so the callback runs on the main thread even when the
        // download reports from another thread.
        MainScope().launch(Dispatchers.Main) {
            onComplete(if (FileUtils.G(cachePath)) cachePath else "")
        }
    }

    /**
     * Sorts descending: with o1 on day 100 and o2 on day 101 the result is 1, so o1 goes after o2.
     * A name that doesn't parse as three dash-separated numbers throws inside dateToDayNumber and
     * yields 0, which leaves the pair unordered.
     */
    fun compareByDate(o1: LocalImageBean, o2: LocalImageBean): Int {
        try {
            return (dateToDayNumber(o2.date) - dateToDayNumber(o1.date)).toInt()
        } catch (e: Exception) {
        }
        return 0
    }

    /**
     * parseDayNumber never throws, so a name that can't be parsed sorts as if it were dated today.
     */
    fun compareByPath(o1: String, o2: String): Int {
        return (parseDayNumber(o2) - parseDayNumber(o1)).toInt()
    }

    /**
     * 保存分享来源的 uid 列表以及是否为主账号
     */
    fun saveShareSettings(shareOriginalUidArrays: String?, isMainAccount: Boolean) {
        MMKV.defaultMMKV().encode("ShareOriginalUidArrays", shareOriginalUidArrays)
        MMKV.defaultMMKV().encode("IsMainAccount", isMainAccount)
    }

    fun getShareOriginalUids(): String {
        return MMKV.defaultMMKV().decodeString("ShareOriginalUidArrays") ?: ""
    }

    fun isMainAccount(): Boolean {
        return MMKV.defaultMMKV().decodeBool("IsMainAccount")
    }

    fun getObmeTixVideoApply(): String {
        // With nothing stored, callers get "##-1".
        return MMKV.defaultMMKV().decodeString("isObmeTixVideoApply") ?: "##-1"
    }

    // 是否要申请视频
    fun setObmeTixVideoApply(cacheContent: String) {
        MMKV.defaultMMKV().encode("isObmeTixVideoApply", cacheContent)
    }

    // 是否要弹窗提醒时光胶囊记录
    fun setShouldShowObmeTixDialog(babyInfo: String) {
        MMKV.defaultMMKV().encode("shouldShowObmeTixDialog", babyInfo)
    }

    fun getShouldShowObmeTixDialog(): String {
        return MMKV.defaultMMKV().decodeString("shouldShowObmeTixDialog") ?: ""
    }

    fun setShowOtherBaby(show: Boolean) {
        MMKV.defaultMMKV().encode("setShowOtherBaby", show)
    }

    /**
     * Defaults to true when the key was never written, whereas isMainAccount falls back to MMKV's
     * false.
     */
    fun isShowOtherBaby(): Boolean {
        // 是否展示其它宝宝
        return MMKV.defaultMMKV().decodeBool("setShowOtherBaby", true)
    }

    /**
     * 缓存时光胶囊视频缩略图, 完成后在主线程回调本地路径
     */
    fun cacheVideoThumb(
        context: Context?, thumbnailPath: String, onComplete: (cachePath: String) -> Unit
    ) {
        val userUid = SpUtils.getString(context, "USERUID")
        val cachePath = PathConfig.videoThumbDir + "/" + userUid
        FileUtils.h(cachePath)
        // The cache file takes only the last segment of thumbnailPath, so two remote paths that
        // end in the same file name share one cache file.
        val cachedPath = cachePath + "/" + thumbnailPath.substringAfterLast("/")

        // A cached hit skips the download and still calls back on the main dispatcher.
        if (FileUtils.G(cachedPath)) {
            MainScope().launch(Dispatchers.Main) {
                onComplete(cachedPath)
            }
        } else {
            // The download runs on the IO dispatcher, and its completion goes through
            // notifyCompleted to get back to the main thread.
            MainScope().launch(Dispatchers.IO) {
                OssUtils.downFromOSS(thumbnailPath, cachedPath) { result ->
                    notifyCompleted(onComplete, cachedPath, result)
                }
            }
        }
    }

    // 图片列表输出 <<日期, List<本地路径>>
    fun listImageGroups(context: Context?): List<LocalImageBean> {
        val cachePath = ImageStorage.getImageDir(context)
        val groups = ArrayList<LocalImageBean>()

        // A missing or unreadable image directory gives null here and therefore an empty result.
        File(cachePath).listFiles()?.let { dateRoots ->
            for (file in dateRoots) {
                // Directory names containing "video" or "material" are skipped; every other
                // directory name is treated as a date.
                if (file.isDirectory &&
                    !file.name.contains("video") &&
                    !file.name.contains("material")
                ) {
                    val result = ArrayList<String>()
                    var imgGroups = file.listFiles()
                    // Empty date directories are passed to FileUtils.k and left out of the groups.
                    if (imgGroups == null || imgGroups.isEmpty()) {
                        FileUtils.k(file)
                    } else {
                        for (img in imgGroups) {
                            result.add(img.path)
                        }
                        groups.add(LocalImageBean(file.name, result))
                    }
                }
            }
        }
        groups.sortWith { o1, o2 ->
            compareByDate(o1, o2)
        }

        return groups
    }

    // 根据 yyyy-MM-dd 解析对应的天数
    private fun dateToDayNumber(date: String): Long {
        // Dropping trailing empty pieces lets a trailing dash pass. Fewer than three parts, or
        // parts that aren't numbers, throw an exception that compareByDate catches.
        val split = date.split("-".toRegex()).dropLastWhile { it.isEmpty() }
        val dates = split.toTypedArray()
        val cal = Calendar.getInstance()
        // Calendar months are zero-based, hence the minus one. The current time of day is kept,
        // and dividing by 86400 seconds turns the instant into whole days since the epoch.
        cal.set(dates[0].toInt(), dates[1].toInt() - 1, dates[2].toInt())
        return cal.timeInMillis / 1000 / 86400
    }


    // 获取对应的时光胶囊素材文件夹
    fun getMaterialDir(context: Context?): String {
        val userUid = SpUtils.getString(context, "USERUID")
        return PathConfig.capsuleDir + "/" + userUid + "/material"
    }

    // 胶囊文件名: 类型前缀 + 秒级时间戳
    fun createCapsuleName(type: Int): String {
        // For example, type 6 gives "180_" followed by the current epoch seconds; an unknown type
        // gives the bare seconds.
        val prefix = when (type) {
            0 -> "100_"
            1 -> "30_"
            6 -> "180_"
            12 -> "365_"
            else -> ""
        }
        return prefix + System.currentTimeMillis() / 1000
    }

    // 从文件名中的时间戳解析对应的天数, 解析失败时返回当前天数
    fun parseDayNumber(keyName: String): Long {
        // For example, "a/100_86400.jpg" loses its directory and extension, then everything
        // through the last underscore, leaving 86400 seconds, which divided by 86,400 gives day 1.
        try {
            var temp = keyName
            temp = temp.substringAfterLast("/")
            temp = temp.substringBeforeLast(".")
            if (temp.endsWith(
                    "NGT",
                )
            ) {
                temp = temp.substringBeforeLast("_")
            }
            if (temp.contains(
                    "_",
                )
            ) {
                temp = temp.substringAfterLast("_")
            }
            return temp.toLong() / 86400
        } catch (e: Exception) {
            return System.currentTimeMillis() / (1000 * 86400)
        }
    }

    // 时光胶囊列表, 以文件的形式输出
    fun listFilePaths(context: Context?): List<String> {
        val materialDir = getMaterialDir(context)
        // A missing material directory yields an empty list.
        val files = File(materialDir).listFiles() ?: return ArrayList()

        val result = ArrayList<String>()
        for (file in files) {
            // Directories and names containing "encrypt" are excluded, so only plain material
            // files are listed.
            if (file.isDirectory || file.name.contains("encrypt")) continue
            result.add(file.path)
        }
        result.sortWith { o1, o2 ->
            compareByPath(o1, o2)
        }
        return result
    }

    // 清理历史的文件夹
    fun clearCache(context: Context) {
        val path = getMaterialDir(context)
        // Both steps share one try block, so an exception from FileUtils.r skips
        // MaterialCacheUtils.deleteAll.
        try {
            FileUtils.r(path)
            MaterialCacheUtils.deleteAll(context)
        } catch (e: Exception) {
            "时光胶囊清理缓存失败 $e"
        }
    }

    // 时光视频文件夹
    fun getVideoDir(context: Context?): String {
        val userUid = SpUtils.getString(context, "USERUID")
        return PathConfig.capsuleDir + "/" + userUid + "/video"
    }

}
