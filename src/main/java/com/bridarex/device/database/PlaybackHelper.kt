/*
 * Keeps one playback database file per user and device, writes it from received byte chunks and
 * reads video segments and events back out of it. The volatile user id and device id must be set
 * first, through setPlaybackInfo or saveFileJava. Each suspend call copies them on the IO
 * dispatcher and returns an IllegalStateException failure when either is null or empty. saveFile
 * writes PlaybackFile.db under the per-device folder. readVideoData and readVideoEvent then open
 * it read-only and turn rows of video_1min and video_event into VideoInfo and VideoEvent, marking
 * privacy from the stored flag and watch times. The Java wrappers run these calls on a main scope
 * and report through callbacks.
 */
package com.bridarex.device.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.blankj.utilcode.util.Utils
import com.bridarex.device.R
import com.bridarex.device_share.manager.WatchTimeUtils
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PlaybackHelper {

    private const val TAG = "XP2P_PlaybackDBHelper"
    private const val BABY_PLAYBACK_DB_NAME = "PlaybackFile.db"
    private const val BABY_PLAYBACK_DB_NAME_JOURNAL = "PlaybackFile.db-journal"

    private const val TIME_FORMAT = "yyyy-MM-dd"

    @Volatile
    private var userId: String? = null

    @Volatile
    private var deviceId: String? = null

    @Volatile
    private var isPrivate: Boolean = false

    @Volatile
    private var watchTimes: String? = null

    /**
     * Length in seconds given to every one-minute segment, added to its start time to get its end.
     */
    @Volatile
    private var videoInterval: Int = 61

    /**
     * Upper limit in seconds on how long an event lasts, whatever duration its row stores.
     */
    @Volatile
    private var eventInterval: Int = 30

    // SQL查询语句
    private const val READ_VIDEO = "SELECT * FROM video_1min ORDER BY id DESC"
    private const val READ_EVENT = "SELECT * FROM video_event ORDER BY id DESC"
    private const val TIMESTAMP = "timestamp"
    private const val GM_ZONE = "gm_zone"
    private const val EVENT_TYPE = "event_type"
    private const val DURATION = "duration"
    private const val DETAILS = "details"

    /**
     * Worked out once, on the first folder lookup, from the application context.
     */
    private val basePath: String by lazy {
        getBasePath(Utils.getApp())
    }

    interface Callback<T> {
        fun onSuccess(result: T)
        fun onFailed(throwable: Exception)
    }

    interface VideoDataCallback {
        fun onSuccess(videoList: List<VideoInfo>, dateList: List<String>)
        fun onFailed(throwable: Exception)
    }

    /**
     * Uses the root of the app's external files directory, or the internal files directory when
     * that is null, and then appends the app name string.
     */
    private fun getBasePath(context: Context): String {
        val external = context.getExternalFilesDir("")
        val basePath = external ?: context.filesDir
        return "${basePath.absolutePath}/${context.getString(R.string.app_name)}"
    }

    /**
     * The folder is BABY/Playback/userId/deviceId under the base path. It is created on demand,
     * and the result of mkdirs is ignored, so a failure only shows up later when the file is
     * opened.
     */
    private fun getDBFolder(userId: String, deviceId: String): String {
        val file = File(basePath, "BABY/Playback/$userId/$deviceId/")
        if (!file.exists()) file.mkdirs()
        return file.absolutePath
    }

    /**
     * Opened read-only and without localized collators, so opening never needs to write locale
     * metadata into the downloaded file.
     */
    private fun openDatabase(path: String): SQLiteDatabase =
        SQLiteDatabase.openDatabase(
            path,
            null,
            SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
        )

    /**
     * 协程版本 - 读取视频列表
     * @return Pair<List<VideoInfo>, List<String>> 视频列表和日期列表
     */
    suspend fun readVideoData(): Result<Pair<List<VideoInfo>, List<String>>> =
        withContext(Dispatchers.IO) {
            // The volatile fields are copied into locals so the checks and the path use one
            // consistent pair, even if setPlaybackInfo runs at the same time.
            val uid = userId
            val did = deviceId
            if (uid.isNullOrEmpty() || did.isNullOrEmpty()) {
                return@withContext Result.failure(IllegalStateException("UserId or DeviceId is null"))
            }
            val dbFile = File(getDBFolder(uid, did), BABY_PLAYBACK_DB_NAME).absolutePath

            // 删除日志文件
            val logFile = File(getDBFolder(uid, did), BABY_PLAYBACK_DB_NAME_JOURNAL)
            // Any leftover journal next to the database is removed before opening, so it cannot be
            // paired with a newly written file. The result of delete is ignored.
            if (logFile.exists()) logFile.delete()

            val videoList = mutableListOf<VideoInfo>()
            // The set removes repeats, since many segments fall on the same day. The order of the
            // returned date list is not defined.
            val dateSet = hashSetOf<String>()

            // The formatter uses the device's default time zone, so day labels follow local time
            // rather than the stored gm_zone.
            val sdf = SimpleDateFormat(TIME_FORMAT, Locale.getDefault())

            // Open, query and missing-column errors, including those from getColumnIndexOrThrow,
            // come back as Result.failure rather than being thrown.
            return@withContext runCatching {
                openDatabase(dbFile).use { db ->
                    db.rawQuery(READ_VIDEO, null).use { cursor ->
                        val idxTimestamp = cursor.getColumnIndexOrThrow(TIMESTAMP)
                        val idxGmZone = cursor.getColumnIndexOrThrow(GM_ZONE)
                        var gmZone = 0f

                        while (cursor.moveToNext()) {
                            ensureActive() // 检查协程是否被取消

                            val ts = cursor.getLong(idxTimestamp)
                            // Rows are newest first, so the zone from the newest row is used for
                            // every segment.
                            if (cursor.isFirst) gmZone = cursor.getFloat(idxGmZone)

                            // Seconds become milliseconds. For example, ts 1700000000 gives a
                            // start of 1700000000000 and, with the default interval of 61, an end
                            // of 1700000061000.
                            val startTime = ts * 1000L
                            val endTime = startTime + videoInterval * 1000L
                            // This hides the field of the same name. A row is private only when
                            // privacy is on and its start falls within the watch times. Private
                            // rows are still listed, but their day is left out of the date list.
                            val isPrivate = isPrivate && WatchTimeUtils.isInWatchTime(startTime, watchTimes)
                            if (!isPrivate) dateSet.add(sdf.format(Date(startTime)))

                            videoList.add(VideoInfo(startTime, endTime, gmZone, isPrivate))
                        }
                    }
                    Pair(videoList, dateSet.toList())
                }
            }
        }

    /**
     * 协程版本 - 读取视频事件列表
     * @param gmZone GMT时区偏移
     * @return List<VideoEvent> 事件列表
     */
    suspend fun readVideoEvent(gmZone: Float): Result<List<VideoEvent>> =
        withContext(Dispatchers.IO) {
            val uid = userId
            val did = deviceId
            if (uid.isNullOrEmpty() || did.isNullOrEmpty()) {
                return@withContext Result.failure(IllegalStateException("UserId or DeviceId is null"))
            }
            // Unlike readVideoData, this does not delete the journal file first.
            val dbFile = File(getDBFolder(uid, did), BABY_PLAYBACK_DB_NAME).absolutePath

            val eventList = mutableListOf<VideoEvent>()

            return@withContext runCatching {
                openDatabase(dbFile).use { db ->
                    db.rawQuery(READ_EVENT, null).use { cursor ->
                        val idxTimestamp = cursor.getColumnIndexOrThrow(TIMESTAMP)
                        val idxEventType = cursor.getColumnIndexOrThrow(EVENT_TYPE)
                        val idxDuration = cursor.getColumnIndexOrThrow(DURATION)
                        val idxDetails = cursor.getColumnIndexOrThrow(DETAILS)

                        while (cursor.moveToNext()) {
                            ensureActive() // 检查协程是否被取消

                            val ts = cursor.getLong(idxTimestamp)
                            val eventType = cursor.getString(idxEventType)
                            val duration = cursor.getInt(idxDuration)
                            val details = cursor.getString(idxDetails)

                            val startTime = ts * 1000L
                            // The end time is the shorter of the stored duration and
                            // eventInterval. For example, duration 45 with interval 30 ends 30000
                            // ms after the start, while duration 10 ends 10000 ms after it.
                            val endTime = startTime + min(duration, eventInterval) * 1000L
                            val isPrivate = isPrivate && WatchTimeUtils.isInWatchTime(startTime, watchTimes)

                            eventList.add(
                                VideoEvent(
                                    startTime,
                                    endTime,
                                    gmZone,
                                    eventType,
                                    details,
                                    isPrivate
                                )
                            )
                        }
                    }
                    // Events come back in descending id order. Each carries the gmZone passed in
                    // by the caller, not a value read from the table.
                    eventList
                }
            }
        }

    /**
     * 协程版本 - 保存文件到数据库
     * @param dataArr 数据字节数组列表
     */
    suspend fun saveFile(dataArr: List<ByteArray>): Result<Unit> =
        withContext(Dispatchers.IO) {
            val uid = userId
            val did = deviceId
            if (uid.isNullOrEmpty() || did.isNullOrEmpty()) {
                return@withContext Result.failure(IllegalStateException("UserId or DeviceId is null"))
            }
            val folder = getDBFolder(uid, did)
            val dbFile = File(folder, BABY_PLAYBACK_DB_NAME)
            // Any existing database is removed, so the new chunks replace it entirely instead of
            // adding to it.
            if (dbFile.exists()) dbFile.delete()

            return@withContext runCatching {
                dbFile.createNewFile()
                FileOutputStream(dbFile).use { fos ->
                    dataArr.forEach { chunk ->
                        ensureActive() // 检查协程是否被取消
                        // Chunks are written one after another in list order. An empty list leaves
                        // an empty file.
                        fos.write(chunk)
                    }
                    fos.flush()
                    // The data is forced to storage before success is reported, so a read right
                    // after a save sees the complete file.
                    fos.fd.sync()
                }
            }
        }

    /**
     * 便捷方法 - Java调用读取视频列表
     */
    @JvmStatic
    fun readVideoDataJava(callback: VideoDataCallback?) {
        // Each call creates a new MainScope that is never cancelled here. The callback runs on the
        // main thread, and any throwable that is not an Exception is wrapped in one.
        MainScope().launch {
            readVideoData()
                .onSuccess { (videoList, dateList) ->
                    callback?.onSuccess(videoList, dateList)
                }
                .onFailure { callback?.onFailed(it as? Exception ?: Exception(it)) }
        }
    }

    /**
     * 便捷方法 - Java调用读取视频事件
     */
    @JvmStatic
    fun readVideoEventJava(gmZone: Float, callback: Callback<List<VideoEvent>>?) {
        MainScope().launch {
            readVideoEvent(gmZone)
                .onSuccess { callback?.onSuccess(it) }
                .onFailure { callback?.onFailed(it as? Exception ?: Exception(it)) }
        }
    }

    /**
     * 便捷方法 - Java调用保存文件
     */
    @JvmStatic
    fun saveFileJava(
        userId: String,
        deviceId: String,
        dataList: List<ByteArray>,
        callback: Callback<Void?>?
    ) {
        // Only the ids change. Privacy, watch times and intervals keep whatever setPlaybackInfo
        // last set.
        this.userId = userId
        this.deviceId = deviceId
        MainScope().launch {
            saveFile(dataList)
                .onSuccess { callback?.onSuccess(null) }
                .onFailure { callback?.onFailed(it as? Exception ?: Exception(it)) }
        }
    }

    /**
     * The Java overloads allow both trailing intervals to be left out. Null ids are accepted here,
     * but every later read or save then fails.
     */
    @JvmOverloads
    @JvmStatic
    fun setPlaybackInfo(
        userId: String?,
        deviceId: String?,
        isPrivate: Boolean,
        watchTimes: String?,
        videoInterval: Int = 61,
        eventInterval: Int = 30
    ) {
        this.userId = userId
        this.deviceId = deviceId
        this.isPrivate = isPrivate
        this.videoInterval = videoInterval
        this.eventInterval = eventInterval
        this.watchTimes = watchTimes
    }
}
