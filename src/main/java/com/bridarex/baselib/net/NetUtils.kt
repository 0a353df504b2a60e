/*
 * Checks that the configured server answers, and keeps a network time in MMKV under a single key.
 * checkDomain probes the base URL with a HEAD request. If the probe fails, it switches
 * ServerConfig.baseUrl to a fixed fallback host and then calls back on the main thread. Times come
 * from a numeric server string, a parsed server date, or the Date header of public hosts, and
 * saveNetworkTime stores each one. When parsing throws, parseServerDate falls back to
 * syncNetworkTime.
 */
package com.bridarex.baselib.net

import app.config.ServerConfig
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 网络时间与域名检测管理
 */
object NetUtils {

    /** 是否正在同步中（防止重复同步） */
    @Volatile
    private var syncInProgress = false

    /**
     * 检查域名是否可用
     */
    fun checkDomain(onResult: () -> Unit) {
        // The blocking probe runs on IO, and onResult runs on Main whether the base URL was kept
        // or replaced.
        MainScope().launch(Dispatchers.IO) {
            try {
                if (!isUrlReachable("${ServerConfig.baseUrl}bind/bind/getZeroTime")) {
                    ServerConfig.baseUrl = ServerConfig.host("http://203.0.113.10:80/")
                }
            } catch (e: Exception) {
                ServerConfig.baseUrl = ServerConfig.host("http://203.0.113.10:80/")
            }
            withContext(Dispatchers.Main) {
                onResult()
            }
        }
    }

    /** 判断指定URL是否可达 */
    fun isUrlReachable(url: String): Boolean {
        // Connect and read timeouts of 3 seconds bound how long this blocking call can hold its
        // thread.
        val client = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            .url(url)
            .head()
            .build()

        // Only a successful (2xx) status counts as reachable; any exception, timeouts included,
        // gives false.
        return try {
            val resp = client.newCall(request).execute()
            val success = resp.isSuccessful
            resp.close()
            success
        } catch (e: Exception) {
            false
        }
    }

    /** 从URL解析时间 */
    fun fetchTimeFromUrl(urlString: String) {
        val url = URL(urlString)
        val uc = url.openConnection()
        // A failing connect propagates to the caller, so syncNetworkTime moves on to the next
        // host. The connection is released either way, and uc.date is 0 when there is no Date
        // header.
        val time = try {
            uc.connect()
            uc.date
        } finally {
            (uc as? HttpURLConnection)?.disconnect()
        }
        saveNetworkTime(time)
        NetUtils::class.simpleName
        "当前网络时间=$time 数据来源[$urlString]"
    }

    /** 保存网络时间 */
    fun saveNetworkTime(time: Long) {
        MMKV.defaultMMKV().encode("current_network_time", time)
    }

    fun getCurrentNetworkTime(): Long {
        return MMKV.defaultMMKV().decodeLong("current_network_time", 0)
    }

    /** 保存服务器时间 */
    fun saveServerTime(serverTime: String) {
        try {
            // Non-numeric input makes toLong throw and leaves the stored time unchanged.
            saveNetworkTime(serverTime.toLong())
        } catch (e: Exception) {
            NetUtils::class.simpleName
            "获取服务器时间失败=$serverTime"
        }
    }

    /** 依次从网络时间源同步时间 */
    fun syncNetworkTime() {
        val urls = arrayOf(
            "http://www.baidu.com",
            "http://time.windows.com"
        )

        // Checking and setting the flag under the object's lock lets only one sync run at a time;
        // overlapping calls return at once.
        synchronized(this) {
            if (syncInProgress) return
            syncInProgress = true
        }
        MainScope().launch(Dispatchers.IO) {
            // The loop stops at the first host that does not throw.
            for (url in urls) {
                try {
                    fetchTimeFromUrl(url)
                    break
                } catch (e: Exception) {
                    NetUtils::class.simpleName
                    "解析服务器时间出错[$e]"
                }
            }
            // The flag is cleared even when every host failed, so a later call can retry.
            syncInProgress = false
        }
    }

    /** 解析后台返回的时间并保存 */
    fun parseServerDate(date: String) {
        try {
            val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
            val serverTime = sdf.parse("${date}00:00")?.time
            if (serverTime != null) {
                NetUtils::class.simpleName
                "当前网络时间=$serverTime 数据来源[后台api]"
                saveNetworkTime(serverTime)
            }
        } catch (e: Exception) {
            NetUtils::class.simpleName
            "解析服务器时间出错[$e]"
            syncNetworkTime() // 解析失败时改用网络时间源同步
        }
    }
}
