/*
 * Downloads images and visitor files into folders under the app's file root and returns their
 * local paths through callbacks. A file already on disk is reused instead of fetched again. The
 * two cover loaders build a cache path and pass it to cacheFile, which decodes the download as a
 * bitmap and saves it as PNG on an IO coroutine, then reports on the main thread; visitor files go
 * through OssUtils instead. One MMKV string under "ActionIsGot" holds a single action id and flag,
 * written by saveActionGot and read by isActionGot. The date helpers extend expiry dates and
 * classify how close a membership is to expiring.
 */
package com.bridarex.vip.manager

import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.net.NetUtils
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.vip.data.UserVipData
import com.tencent.mmkv.MMKV

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import app.config.AppConstants
import app.config.ServerConfig

object DataUtils {

    private val rootDir = AppConstants.FILE_ROOT
    private val priceCoverDir = rootDir + "/PriceCover"
    private val actionCoverDir = rootDir + "/ActionCover"

    private fun invokeCallback(callback: (String) -> Unit, path: String) {
        callback(path)
    }

    fun loadActionCover(name: String?, onSuccess: (String) -> Unit) {
        if (name.isNullOrEmpty()) {
            return
        }
        FileUtils.createOrExistsDir(actionCoverDir)
        val cachePath = actionCoverDir + "/" + name
        // The same name serves as the remote object key appended to the host and as the local file
        // name.
        cacheFile(ServerConfig.host("https://example-bucket.oss-cn-shenzhen.example/") + name, cachePath, onSuccess)
    }

    fun cacheFile(url: String, cachePath: String, onSuccess: (String) -> Unit) {
        // Any existing file at cachePath counts as cached, with no check that it decodes.
        if (FileUtils.isFileExists(cachePath)) {
            // Both branches post onSuccess through launch on Main, so it runs after cacheFile
            // returns rather than inside the call.
            MainScope().launch(Dispatchers.Main) {
                onSuccess(cachePath)
            }
        } else {
            MainScope().launch(Dispatchers.IO) {
                try {
                    (URL(url).openConnection().getInputStream()).use {
                        // If the stream does not decode as a bitmap, nothing is written and the
                        // block exits early.
                        val bitmap = BitmapFactory.decodeStream(it) ?: return@use
                        FileUtils.createOrExistsFile(cachePath)
                        FileOutputStream(cachePath).use { output ->
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // This is reached after a successful save and after a caught exception alike, so
                // onSuccess receives cachePath in both cases.
                MainScope().launch(Dispatchers.Main) {
                    onSuccess(cachePath)
                }
            }
        }
    }

    fun loadVisitorFile(path: String?, onComplete: (String) -> Unit) {
        // A path with no slash still gets a callback, with an empty string, whereas the cover
        // loaders return without calling back.
        if (path.isNullOrEmpty() || !path.contains("/")) {
            onComplete("")
            return
        }
        // For "t1/n1/f.png", files go under root/visitor/t1/n1 as f.png; for "t1/f.png", name and
        // last segment are both f.png, giving root/visitor/t1/f.png/f.png.
        val split = path.split("/")
        val time = split[0]
        val name = split[1]
        val localDir = rootDir + "/visitor/" + time + "/" + name
        FileUtils.createOrExistsDir(localDir)
        val localPath = localDir + "/" + split[split.size - 1]
        if (FileUtils.isFileExists(localPath)) {
            onComplete(localPath)
        } else {
            OssUtils.downFromOSS(path, localPath) {
                invokeCallback(onComplete, it)
            }
        }
    }

    fun loadPriceCover(imageUrl: String, onSuccess: (String) -> Unit) {
        if (imageUrl.isEmpty()) {
            return
        }
        FileUtils.createOrExistsDir(priceCoverDir)
        val cachePath = priceCoverDir + "/" + imageUrl
        cacheFile(ServerConfig.host("https://example-bucket.oss-cn-shenzhen.example/") + imageUrl, cachePath, onSuccess)
    }

    fun isActionGot(actionId: String): Boolean {
        // Only one action is remembered, stored as "id,flag", so any other id yields false.
        val local = MMKV.defaultMMKV().decodeString("ActionIsGot")
        if (local.isNullOrEmpty() || !local.contains(",")) {
            return false
        }
        return try {
            val split = local.split(",")
            // For the stored value "a1,true", actionId a1 gives true; toBoolean accepts only
            // "true", ignoring case.
            val isGot = split[0] == actionId && split[1].toBoolean()
            return isGot
        } catch (e: Exception) {
            false
        }
    }

    fun addDaysToDate(dateString: String?, days: Int): String {
        val formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd", Locale.getDefault())
        // Null or unparsable input falls back to today.
        val currentDate = runCatching { LocalDate.parse(dateString, formatter) }.getOrDefault(LocalDate.now())
        // Dates in the past are counted from today
        val expirationDate = (currentDate.coerceAtLeast(LocalDate.now()) as LocalDate).plusDays(days.toLong())
        // A date five days ahead plus 30 days gives 35 days from today.
        return expirationDate.format(formatter)
    }

    fun getVipCardTypeIds(): List<Int> {
        return listOf(9, 30, 34, 38, 31, 33, 37)
    }

    fun getExpirationType(expirationTime: String?, networkTime: String?, preWarnDays: Int = 7): ExpirationType {
        if (expirationTime.isNullOrEmpty()) { return ExpirationType.Normal }
        val format = SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.getDefault())
        // A bare date is read as the end of that day.
        val date = format.parse(if (expirationTime.contains("23:59:59")) expirationTime else "$expirationTime 23:59:59")
        date ?: return ExpirationType.Normal
        val time = date.time
        val currentNetworkTime = try {
            // networkTime is read as epoch milliseconds; when it is null, the NetUtils time is
            // used.
            networkTime?.toLong() ?: NetUtils.getCurrentNetworkTime()
        } catch (e: Exception) {
            // Server time could not be parsed; fall back to the cached network time
            NetUtils.getCurrentNetworkTime()
        }
        val distance = time - currentNetworkTime
        // Integer division truncates toward zero, so 36 hours left gives 1 and 36 hours past gives
        // -1; anything under a day either way gives 0, which the next branch splits by the sign of
        // distance.
        val days = (distance / (24 * 60 * 60 * 1000L)).toInt()
        return when {
            // With preWarnDays 7: 10 days left is Normal, 3 is Nearly, 20 days past is Transition,
            // 60 past is Expiration, and over 120 past is Initial.
            days > preWarnDays -> ExpirationType.Normal
            days in 1..preWarnDays -> ExpirationType.Nearly
            days == 0 -> if (distance > 0) ExpirationType.Nearly else ExpirationType.Transition
            days in -30..-1 -> ExpirationType.Transition
            days in -120..-31 -> ExpirationType.Expiration
            else -> ExpirationType.Initial
        }
    }

    fun isVipInitial(data: UserVipData?): Boolean {
        // systemTimestamp supplies the network time, so only an expiry more than 120 days past, or
        // missing data, counts as initial.
        return data == null || data.memberExpirationTime.isNullOrEmpty() || getExpirationType(data.memberExpirationTime, data.systemTimestamp) == ExpirationType.Initial
    }

    /**
     * The splash screen skips the advert once its promotion has been claimed: the advert is the
     * promotion, under the id isActionGot keeps.
     */
    fun shouldSkipAdvert(advertId: String?): Boolean {
        return !advertId.isNullOrEmpty() && isActionGot(advertId)
    }

    /** The same as saveActionGot, under the name the login screen calls when it clears state. */
    fun setCurrent(actionId: String, isGot: Boolean) {
        saveActionGot(actionId, isGot)
    }

    fun saveActionGot(actionId: String, isGot: Boolean) {
        // An empty id clears the stored value, which isActionGot then reads as false for every id.
        if (actionId.isEmpty()) {
            MMKV.defaultMMKV().encode("ActionIsGot", "")
        } else {
            MMKV.defaultMMKV().encode("ActionIsGot", "$actionId,$isGot")
        }
    }
}
