/*
 * Resolves per-user storage paths, lists the local media under them newest first, and keeps a few
 * shared flags. Directory getters join a root constant with the id stored under USERUID, so their
 * results follow that id. listDateFolders and listMaterialFiles scan folders and sort with
 * dateToDays and parseDayNumber as keys. The remaining members read and write keys in the default
 * MMKV instance, and each getter reads afresh on every access.
 */
package diary

import android.content.Context
import android.util.Log
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.device.util.StorageUtils
import com.bridarex.time_diary.database.MaterialCacheUtils
import com.tencent.mmkv.MMKV
import app.config.AppConstants
import java.io.File
import java.util.Calendar

object LocalMediaManager {

    /**
     * 缓存目录作为基础目录
     */
    fun getMaterialDir(context: Context): String {
        // Gives root/uid/material; getVideoDir builds root/uid/video the same way.
        val uid: String = SpUtils.getString(context, "USERUID")
        return AppConstants.USER_DATA_ROOT+"/$uid/material"
    }

    /**
     * 视频保存目录
     */
    fun getVideoDir(context: Context): String {
        val uid: String = SpUtils.getString(context, "USERUID")
        return AppConstants.USER_DATA_ROOT+"/$uid/video"
    }

    /**
     * 清理素材缓存
     */
    fun clearCache(context: Context) {
        val filePath: String? = getMaterialDir(context)
        // If FileUtils.deleteAllInDir throws, the database cleanup is skipped; exceptions from either step are
        // caught and the call returns normally.
        try {
            FileUtils.deleteAllInDir(filePath)
            MaterialCacheUtils.deleteAll(context)
        } catch (e: Exception) {
            Log.e("LocalMediaManager", "时光胶囊清理缓存失败", e)
        }
    }

    /**
     * 存储日期路径结构
     */
    data class LocalImageBean(
        var date: String,
        var images: MutableList<String>
    )
    fun listDateFolders(context: Context): MutableList<LocalImageBean> {
        val result = mutableListOf<LocalImageBean>()
        val baseDir = StorageUtils.getRootDir(context)
        val groupDir = File(baseDir)
        /**
         * Only subdirectories whose names contain neither video nor material count; one holding no
         * files is passed to FileUtils.delete and left out of the result.
         */
        groupDir.listFiles()?.forEach { dateDir ->
            if (dateDir.isDirectory && !dateDir.name.contains("video")&& !dateDir.name.contains("material")) {
                val files = dateDir.listFiles()
                if (files.isNullOrEmpty()) {
                    FileUtils.delete(dateDir)
                } else {
                    result.add(
                        LocalImageBean(
                            dateDir.name,
                        files.map { it.path }.toMutableList()
                        )
                    )
                }
            }
        }
        /**
         * Newest date first; a pair where either date fails to parse compares as equal.
         */
        result.sortWith{ f1, f2 ->
            try {
                // 将 date 字符串 (yyyy-MM-dd) 转换为天数后比较降序
                val days1 = dateToDays(f1.date)
                val days2 = dateToDays(f2.date)
                (days2 - days1).toInt() // 降序
            } catch (e: Exception) {
                0
            }
        }
        return result
    }
    // 日期转天数 (从1970-01-01开始)
     fun dateToDays(dateStr: String): Long {
        // Needs three dash-separated numeric parts or it throws. The month drops by one because
        // Calendar months start at zero, and the calendar keeps the current time of day, so only
        // differences between results are day counts.
        val dateArray = dateStr.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val calendar = Calendar.getInstance().apply {
            set(dateArray[0].toInt(), dateArray[1].toInt() - 1, dateArray[2].toInt())
        }
        return calendar.timeInMillis / (24 * 60 * 60 * 1000)
    }

    /**
     * 获取 material 目录下的非加密文件
     */
     fun listMaterialFiles(context: Context): List<String> {
        val result = mutableListOf<String>()
        val baseDir = getMaterialDir( context)

        val groupDir = File(baseDir)

            // Plain files whose names lack encrypt are listed; subdirectories are skipped.
            groupDir.listFiles()?.forEach { dateDir ->
                if (!dateDir.isDirectory && !dateDir.name.contains("encrypt")) {
                    dateDir.path?.let{
                        result.add(it)
                    }
                
            }
        }
        // Newest first; parseDayNumber never throws, so names without a readable timestamp sort as
        // today.
        result.sortWith{ f1, f2 ->
            // 按文件名中的时间比较降序
            val days1 = parseDayNumber(f1)
            val days2 = parseDayNumber(f2)
            (days2 - days1).toInt() // 降序
        }
        return result
    }

    /**
     * 从文件名中提取毫秒时间戳并换算为天数，解析失败时返回当前天数
     */
    fun parseDayNumber(path: String): Long {
        return try {
            // Keeps the file name without its extension and takes what follows its last
            // underscore: .../30_172800000.jpg gives 172800000 ms, which is day 2.
            var dateStr = path.substringAfterLast("/").substringBeforeLast(".")
            if(dateStr.startsWith("NGT")){//带有 NGT 前缀的文件名
                dateStr = dateStr.substringAfterLast("_")
            }
            if(dateStr.contains("_")){//取最后一个下划线之后的部分
                dateStr = dateStr.substringAfterLast("_")
            }
             dateStr.toLong() / (24 * 60 * 60 * 1000)
        } catch (e: Exception) {
            System.currentTimeMillis() / (24 * 60 * 60 * 1000)
        }
    }

    /**
     * 获取缩略图，本地已存在则直接返回，否则先下载
     * @param thumbnailPath 缩略图路径
     * @param onComplete 缩略图本地路径回调
     */
    fun loadThumbnail(context: Context, thumbnailPath: String, onComplete: (String) -> Unit ) {
        val uid: String = SpUtils.getString(context, "USERUID")
        var thumbnailDir = AppConstants.THUMBNAIL_ROOT + "/$uid"

        FileUtils.createOrExistsDir(thumbnailDir)

        val saveFile = thumbnailDir + "/" + thumbnailPath.substringAfterLast("/")
        // When FileUtils.G accepts the path, onComplete runs at once on the calling thread.
        // Otherwise it runs from the download callback, which passes the local path whatever that
        // callback receives.
        if (FileUtils.isFileExists(saveFile)) {
            onComplete(saveFile)
        } else {
            OssUtils.downFromOSS(thumbnailPath, saveFile) {
                onComplete(saveFile)
            }
        }
    }

    //根据类型生成名称前缀并拼接秒级时间戳
    fun buildCapsuleName(type: Int): String {
        // Type 0 gives 100_, 1 gives 30_, 6 gives 180_, 12 gives 365_, and others get no prefix;
        // type 6 at second 1234 yields 180_1234.
        val prefix =
            when (type) {
                0 -> { "100_" }
                1 -> { "30_" }
                6 -> { "180_" }
                12 -> { "365_" }
                else -> {
                    ""
                }
            }
        return "$prefix${System.currentTimeMillis() / 1000}"
    }

    /**
     * 判断是否是主账户
     */
    fun isMainAccount(): Boolean {
        val mmkv = MMKV.defaultMMKV()
        // MMKV's decodeBool without a default returns false for a key never written.
        return mmkv.decodeBool("IsMainAccount")
    }

    /**
     * 存储宝宝共享数据
     */
    fun saveShareSettings(ids: String, isMain: Boolean) {
        val mmkv = MMKV.defaultMMKV()
        // Writes both keys in one call; sharedOriginalUids and isMainAccount read them back.
        mmkv.encode("ShareOriginalUidArrays", ids)
        mmkv.encode("IsMainAccount", isMain)
    }

    // 获取宝宝数据
    val sharedOriginalUids: String get() {
        val mmkv = MMKV.defaultMMKV()
        return mmkv.decodeString("ShareOriginalUidArrays") ?: ""
    }

    // 获取是否显示其他宝宝
    val showOtherBaby: Boolean
        get() {
            val mmkv = MMKV.defaultMMKV()
            // Defaults to true, so other babies show until false is stored.
            return mmkv.decodeBool("setShowOtherBaby", true)
        }

    // 存储显示宝宝
    fun setShowOtherBaby(value: Boolean) {
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode("setShowOtherBaby", value)
    }

    // 设置弹窗显示宝宝数据
    fun setShouldShowObmeTixDialog(babyInfo: String) {
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode("shouldShowObmeTixDialog", babyInfo)
    }

    // 获取弹窗显示宝宝数据
    val obmeTixDialogState: String
        get() {
            val mmkv = MMKV.defaultMMKV()
            return mmkv.decodeString("shouldShowObmeTixDialog") ?: ""
        }

    // 存储是否应用
    fun setObmeTixApply(cacheContent: String) {
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode("isObmeTixVideoApply", cacheContent)
    }

    // 获取是否应用
    val obmeTixApply: String
        get() {
            val mmkv = MMKV.defaultMMKV()
            // Falls back to ##-1 when setObmeTixApply never stored a value.
            return mmkv.decodeString("isObmeTixVideoApply") ?: "##-1"
        }
}
