/*
 * Queues selected items as rows in the upload table, then uploads them one at a time in a single
 * background coroutine. Each row moves from 0 to 1 and ends at 2 or -1. Rows that lack a deviceId
 * or babyId are encrypted and uploaded through OssFileUtils and then reported with saveCloudFiles.
 * All other rows go through backupCloudFiles. The running flag and uploadJob are shared state:
 * each new start or stop cancels the previous job, and every status change is saved right away, so
 * observeAllRecords follows the progress.
 */
package com.bridarex.cloud.database

import android.content.Context
import androidx.lifecycle.LiveData
import com.blankj.utilcode.util.FileUtils
import com.bridarex.cloud.data.CloudBackupData
import com.bridarex.cloud.data.MarvellousDateData
import com.bridarex.cloud.data.MarvellousInfoData
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.manager.OssFileUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object UploadUtils {

    private var running: Boolean = false
    private var uploadJob: Job? = null

    fun queueMarvellousUploads(
        context: Context,
        userId: String,
        marvellousList: List<MarvellousDateData>,
        onCache: () -> Unit,
    ) {
        // Setting the flag ends the old loop at its next check, and cancel ends the job at its
        // next suspension point.
        running = false
        uploadJob?.cancel()
        val uploadRecords = getAllRecords(context)
        // all() is true on an empty table too. If any row is still unfinished, every old row is
        // kept, and those rows are run again with the new ones.
        if (uploadRecords.all { it.uploadStatus == 2 }) {
            clearAllRecords(context)
        }
        // Only entries with select set become records, and each one takes the date of its parent
        // group.
        val records = marvellousList.flatMap {
            it.info.filter { info -> info.select }.map { info -> createUploadRecord(it, info, userId) }
        }.filter { record ->
            // A baby or image that already has a stored row is not queued a second time.
            if (record.babyId.isNotEmpty()) {
                /**
                 * An empty userId makes both checks return false, so every record passes.
                 */
                !hasRecordForBaby(context, userId, record.babyId)
            } else {
                !hasRecordForImage(context, userId, record.img)
            }
        }
        // Rows are written before the job starts, so its unfinished query sees them with status 0.
        insertFiles(context, records)
        startUploadTask(context)
        // Runs as soon as the job is launched, not after the uploads finish.
        onCache()
    }

    fun hasRecordForImage(context: Context, userId: String?, img: String): Boolean {
        return if (userId.isNullOrEmpty()) {
            false
        } else {
            UploadDatabase.getDatabase(context).getUploadFileDao().findByBabyAndImage(userId, img) != null
        }
    }

    fun hasRecordForBaby(context: Context, userId: String?, babyId: String): Boolean {
        return if (userId.isNullOrEmpty()) {
            false
        } else {
            UploadDatabase.getDatabase(context).getUploadFileDao().findByBabyAndRemote(userId, babyId) != null
        }
    }

    /**
     * Only a finished row (status 2) is removed. Waiting or failed rows stay queued.
     */
    fun deleteUploadedRecord(context: Context, userId: String?, babyId: String?) {
        val dao = UploadDatabase.getDatabase(context).getUploadFileDao()
        if (!userId.isNullOrEmpty() && !babyId.isNullOrEmpty()) {
            val record = dao.findByBabyAndRemote(userId, babyId)
            if (record != null && record.uploadStatus == 2) {
                dao.delete(record)
            }
        }
    }

    /**
     * Deletes unfinished rows as well, so a later start finds nothing to upload.
     */
    fun stopUploadTask(context: Context) {
        running = false
        uploadJob?.cancel()
        clearAllRecords(context)
    }

    fun clearAllRecords(context: Context) {
        val list = getAllRecords(context)
        UploadDatabase.getDatabase(context).getUploadFileDao().deleteAll(list)
    }

    fun getAllRecords(context: Context): List<UploadRecord> {
        return UploadDatabase.getDatabase(context).getUploadFileDao().queryAll()
    }

    fun observeAllRecords(context: Context): LiveData<List<UploadRecord>> {
        return UploadDatabase.getDatabase(context).getUploadFileDao().observeAll()
    }

    /**
     * Maps one info entry to a waiting row. cloudImg goes to mediaType and cloudVideo to subType,
     * and a null cloudUrl or video becomes "". The current time places the row last in the
     * ascending order.
     */
    private fun createUploadRecord(
        marvellous: MarvellousDateData,
        info: MarvellousInfoData,
        userId: String,
    ): UploadRecord {
        val record = UploadRecord()
        record.babyId = info.babyId
        record.userId = userId
        record.deviceId = info.deviceId
        record.mediaType = info.cloudImg
        record.subType = info.cloudVideo
        record.cloudUrl = info.cloudUrl.orEmpty()
        record.img = info.img
        record.video = info.video.orEmpty()
        record.secretName = info.secretName
        record.thumbnail = info.thumbnail
        record.createTime = info.createTime
        record.date = marvellous.date
        record.updateTime = System.currentTimeMillis()
        record.uploadStatus = 0
        return record
    }

    // Updates the stored row matching the record, or inserts it if none exists yet
    private fun saveOrUpdateFile(context: Context, record: UploadRecord) {
        // Rows match on babyId when it is set and on img otherwise, the same rule the queue filter
        // uses. Copying rowId lets @Update, which matches by primary key, overwrite the stored
        // row.
        val dao = UploadDatabase.getDatabase(context).getUploadFileDao()
        val existing = if (record.babyId.isNotEmpty()) {
            dao.findByBabyAndRemote(record.userId, record.babyId)
        } else {
            dao.findByBabyAndImage(record.userId, record.img)
        }
        if (existing != null) {
            record.rowId = existing.rowId
            dao.update(record)
        } else {
            dao.insert(record)
        }
    }

    private fun insertFiles(context: Context, list: List<UploadRecord>) {
        // An exception here, such as an ABORT conflict, is caught, so startUploadTask still runs
        // afterwards.
        try {
            UploadDatabase.getDatabase(context).getUploadFileDao().insertAll(list)
        } catch (e: Exception) {
            val message = e.message
            "insertFile出现异常[$message]"
        }
    }

    fun startUploadTask(context: Context) {
        uploadJob?.cancel()
        running = true

        // Runs on IO threads. The empty handler stops an exception from being reported further,
        // and the job simply ends.
        uploadJob = MainScope().launch(Dispatchers.IO + CoroutineExceptionHandler { _, _ -> }) {
            ensureActive()

            // This list is fixed when the job starts, so rows added later wait for the next start.
            // Rows left at 1 by an interrupted run are included because they are not 2.
            val initialRecords = queryUnfinishedFiles(context)
            // Failed rows are set back to waiting and retried in this run, since they are already
            // in the list.
            initialRecords.filter { it.uploadStatus == -1 }.forEach {
                it.uploadStatus = 0
                saveOrUpdateFile(context, it)
            }
            var index = 0
            val size = initialRecords.size
            "启动后台备份任务[$size]"

            // The loop stops when running is cleared or when every fetched row has been visited
            // once.
            while (running && index != initialRecords.size) {
                val record = initialRecords[index]
                // Rows without a userId are skipped and keep their status.
                if (record.userId.isEmpty()) {
                    index++
                    continue
                }
                record.uploadStatus = 1
                saveOrUpdateFile(context, record)

                ensureActive()
                delay(500.toDuration(DurationUnit.MILLISECONDS))
                ensureActive()
                // Suspends until the chosen upload calls its callback, so only one upload is ever
                // in flight. Each path calls the callback once for each outcome.
                suspendCancellableCoroutine { continuation ->
                    if (record.deviceId.isEmpty() || record.babyId.isEmpty()) {
                        uploadToOss(context, record) {
                            continuation.resume(Unit)
                        }
                    } else {
                        uploadBackupFile(context, record) {
                            continuation.resume(Unit)
                        }
                    }
                    continuation.invokeOnCancellation { }
                }
                index++
                ensureActive()
                delay(500.toDuration(DurationUnit.MILLISECONDS))
                ensureActive()
            }
        }
    }

    private fun queryUnfinishedFiles(context: Context): List<UploadRecord> {
        return UploadDatabase.getDatabase(context).getUploadFileDao().queryUnfinished()
    }

    /**
     * Asks the server to back up this babyId. Any failureFiles in the result, or a request
     * failure, marks the row -1; otherwise it becomes 2.
     */
    private fun uploadBackupFile(context: Context, record: UploadRecord, callback: () -> Unit) {
        HttpUtils.backupCloudFiles(
            context,
            record.userId,
            record.deviceId,
            listOf(record.babyId),
            isBackground = true,
            onSuccess = { data: CloudBackupData ->
                if (!data.failureFiles.isNullOrEmpty()) {
                    record.uploadStatus = -1
                    saveOrUpdateFile(context, record)
                } else {
                    record.uploadStatus = 2
                    saveOrUpdateFile(context, record)
                }
                callback()
            },
            onFailure = {
                record.uploadStatus = -1
                saveOrUpdateFile(context, record)
                callback()
            }
        )
    }

    /**
     * The type argument is "video" only when a video path is set. On success the remote path
     * becomes cloudUrl, and status 2 waits until reportUploadedFile succeeds.
     */
    private fun uploadToOss(context: Context, record: UploadRecord, callback: () -> Unit) {
        OssFileUtils.encryptFile(
            record.userId,
            record.date,
            record.img,
            if (record.video.isEmpty()) "" else "video",
            { remotePath, cachePath, thumbPath ->

                record.cloudUrl = remotePath
                // The encrypted cache file is deleted only for image-only rows, while the
                // thumbnail file is always deleted.
                if (record.video.isEmpty()) {
                    FileUtils.delete(cachePath)
                }
                FileUtils.delete(thumbPath)
                reportUploadedFile(context, record, callback)
            },
            {
                record.uploadStatus = -1
                saveOrUpdateFile(context, record)
                // cloudUrl may still be "" here, because it is only set on success.
                OssFileUtils.clearCache(record.userId, record.deviceId, record.cloudUrl, record.date)
                callback()
            }
        )
    }

    /**
     * Reports the uploaded remote path to the server. Success marks the row 2; failure marks it -1
     * and clears the cache built for it.
     */
    private fun reportUploadedFile(context: Context, record: UploadRecord, callback: () -> Unit) {
        HttpUtils.saveCloudFiles(
            context,
            record.userId,
            listOf(record.cloudUrl),
            isBackground = true,
            onSuccess = {
                record.uploadStatus = 2
                saveOrUpdateFile(context, record)
                callback()
            },
            onFailure = {
                record.uploadStatus = -1
                saveOrUpdateFile(context, record)
                OssFileUtils.clearCache(record.userId, record.deviceId, record.cloudUrl, record.date)
                callback()
            }
        )
    }

}
