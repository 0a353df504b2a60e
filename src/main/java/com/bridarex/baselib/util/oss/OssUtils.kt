/*
 * Keeps one OSS client built from short-lived STS credentials, and uses it to upload files, sign
 * object URLs and download objects into local cache folders. start runs a loop that asks the
 * server for new credentials every 800000 ms. StsCallback passes each successful reply to
 * initOSSClient, which builds a new client and puts it in ossClient. Downloads run as coroutines
 * in the shared IO scope and are tracked in downloadJobs, so cancelDownloads can stop them. Each
 * download reports a local path, or an empty string on failure. While ossClient is null, the
 * methods that need it return null or an empty string, and some of them start a credential fetch.
 */
package com.bridarex.baselib.util.oss

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.GeneratePresignedUrlRequest
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.bridarex.baselib.bean.OssBean
import com.bridarex.baselib.filter.HttpUtils
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.FileSizeUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.ScreenUtils
import app.config.AppConstants
import app.config.ServerConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.function.Function
import kotlin.coroutines.resume
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

object OssUtils {

    /**
     * Handle of the refresh loop launched by start; stop cancels it and sets it back to null.
     */
    private var refreshJob: Job? = null
    /**
     * Null until the first STS reply has been turned into a client; every later successful refresh
     * replaces it.
     */
    private var ossClient: OSS? = null
    private val TAG = OssUtils::class.java.simpleName
    /**
     * With SupervisorJob, a download or refresh coroutine that fails does not cancel the scope or
     * the other coroutines in it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Guarded by the OssUtils monitor; each download job adds itself and removes itself when it
     * completes.
     */
    private val downloadJobs = ArrayList<Job>()

    @JvmStatic
    fun uploadAndGetUrl(tempFile: File, filename: String?): String? {
        // putObject and the presign call both run on the caller's thread. Any exception returns
        // null, including the one thrown by !! when no client exists yet.
        return try {
            ossClient!!.putObject(PutObjectRequest("simtoo", filename, tempFile.absolutePath))
            val presignUrl = GeneratePresignedUrlRequest("simtoo", filename)
            ossClient!!.presignConstrainedObjectURL(presignUrl)
        } catch (e: Exception) {
            null
        }
    }

    /** Uploads the local file under objectName; the type tags what the object is for (the bucket is the same). */
    @JvmStatic
    fun upload(type: OssType?, localPath: String?, objectName: String?): String? =
        if (localPath.isNullOrEmpty()) null else uploadAndGetUrl(File(localPath), objectName)

    /**
     * 下载头相框资源并获取地址
     */
    @JvmStatic
    fun downloadHeadCover(remoteName: String?, onSuccess: Function<String, Any>) {
        // An empty name gives "" at once, with no download.
        if (remoteName.isNullOrEmpty()) {
            onSuccess.apply("")
            return
        }

        val localName = "${AppConstants.FILE_ROOT}/HeadCover/${remoteName}"
        if (FileUtils.isFileExists(localName)) {
            // 本地文件过小视为无效
            if (FileSizeUtil.getFileSize(localName, 1) <= 1) {
                FileUtils.delete(localName)
            } else {
                // A cached file above the size limit is reused as it is, without checking the
                // remote object.
                onSuccess.apply(localName)
                return
            }
        }

        // If the download fails, the empty file is deleted and the caller gets a presigned URL for
        // the remote object instead. That URL is "" if no client exists yet.
        FileUtils.createOrExistsFile(localName)
        downFromOSS(remoteName, localName) { path ->
            if (path.isEmpty()) {
                FileUtils.delete(localName)
                onSuccess.apply(getPresignedUrl(remoteName))
            } else {
                onSuccess.apply(localName)
            }
        }
    }

    /**
     * Works the same way as downloadHeadCover, but caches under the PagTemplate folder.
     */
    @JvmStatic
    fun downloadPagTemplate(remoteName: String?, onSuccess: Function<String, Any>) {
        if (remoteName.isNullOrEmpty()) {
            onSuccess.apply("")
            return
        }

        val localName = "${AppConstants.FILE_ROOT}/PagTemplate/${remoteName}"
        if (FileUtils.isFileExists(localName)) {
            // 本地文件过小视为无效
            if (FileSizeUtil.getFileSize(localName, 1) <= 1) {
                FileUtils.delete(localName)
            } else {
                onSuccess.apply(localName)
                return
            }
        }

        FileUtils.createOrExistsFile(localName)
        downFromOSS(remoteName, localName) { path ->
            if (path.isEmpty()) {
                FileUtils.delete(localName)
                onSuccess.apply(getPresignedUrl(remoteName))
            } else {
                onSuccess.apply(localName)
            }
        }
    }

    /**
     * 从oss获取资源文件(此处资源文件必须同oss文件名称一致)
     *
     * @param remoteFileName 服务器文件对应名称
     * @param path 映射本地地址
     * @param onSuccess 下载结果回调函数，传递本地绝对路径
     */
    @JvmStatic
    @Synchronized
    fun downFromOSS(remoteFileName: String?, path: String?, onSuccess: (String) -> Unit) {
        // Blank input deletes the target path and reports "" on the caller's thread. Every other
        // outcome is reported from a coroutine on Main.
        if (remoteFileName.isNullOrBlank() || path.isNullOrBlank()) {
            FileUtils.delete(path)
            onSuccess("")
            return
        }

        // The 5000 ms timeout covers the whole transfer, because downloadObject suspends until the
        // OSS callback fires. When the timeout expires, the cancellation cancels the OSS task
        // through invokeOnCancellation.
        val downloadJob = scope.launch(Dispatchers.IO) {
            withTimeout(5000) {
                try {
                    downloadObject(remoteFileName, path) { result ->
                        scope.launch(Dispatchers.Main) { onSuccess(result) }
                    }
                } catch (e: InterruptedException) {
                    // An interrupted transfer removes the partial file and reports "".
                    FileUtils.delete(path)
                    withContext(Dispatchers.Main) { onSuccess("") }
                }
            }
        }
        // If the job has already finished, invokeOnCompletion runs its handler at once. The
        // handler still runs after the add, so no finished job stays in the list.
        synchronized(OssUtils) { downloadJobs.add(downloadJob) }
        downloadJob.invokeOnCompletion { synchronized(OssUtils) { downloadJobs.remove(downloadJob) } }
    }

    /**
     * 创建自己的okhttp
     */
    private fun buildOkHttpClient(conf: ClientConfiguration): OkHttpClient? {
        return try {
            // The host is built from conf's protocol and captured by the hostname verifier below.
            val host = URI("${conf.getHttpProtocol()}://oss.aliyuncs.com").host
            val okhttpBuilder = OkHttpClient.Builder()
                .followRedirects(conf.isFollowRedirectsEnable)
                .followSslRedirects(conf.isFollowRedirectsEnable)
                .retryOnConnectionFailure(true)
                .cache(null)
                .hostnameVerifier { hostname, session -> verifyHostname(host, hostname, session) }

            // set max request
            val dispatcher = Dispatcher()
            okhttpBuilder.run {
                // maxRequestsPerHost is changed only for a positive setting; otherwise OkHttp's
                // default stays.
                dispatcher.maxRequests = conf.getMaxConcurrentRequest()
                if (conf.getMaxConcurrentRequestsPerHost() > 0) {
                    dispatcher.maxRequestsPerHost = conf.getMaxConcurrentRequestsPerHost()
                }
                // conf keeps its timeouts in milliseconds. initOSSClient sets them to 15000,
                // giving 15 s for connect, read and write.
                connectTimeout(conf.getConnectionTimeout().toLong(), TimeUnit.MILLISECONDS)
                readTimeout(conf.getSocketTimeout().toLong(), TimeUnit.MILLISECONDS)
                writeTimeout(conf.getSocketTimeout().toLong(), TimeUnit.MILLISECONDS)
                dispatcher(dispatcher)
                // A proxy is used only when conf has both a host and a port other than zero.
                if (conf.getProxyHost() != null && conf.getProxyPort() != 0) {
                    proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(conf.getProxyHost(), conf.getProxyPort())))
                }
            }

            okhttpBuilder.build()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Verify the hostname of the certificate used by the other end of a certain socket is the expected hostname.
     *
     * @param hostname expected hostname the local end expected to connected
     * @param socketPeerName the socket peer's hostname
     * @param remoteSocketSslSession the socket ssl session
     * @return true or false
     */
    private fun verifyHostname(hostname: String?, socketPeerName: String?, remoteSocketSslSession: SSLSession?): Boolean {
        // The session certificate is checked against the socket peer's hostname with the platform
        // default verifier.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(socketPeerName, remoteSocketSslSession)
    }

    /**
     * The first fetch comes only after the first 800000 ms delay, about 13.3 minutes. Callers that
     * need a client sooner must call fetchStsData themselves.
     */
    fun start() {
        refreshJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                ensureActive()
                delay(800000L)
                fetchStsData()
            }
        }
    }

    /**
     * Cancelling the job ends the delay/fetch loop at its next suspension point.
     */
    fun stop() {
        refreshJob?.cancel()
        refreshJob = null
    }

    private fun createStsCredentialProvider(oss: String): OSSStsTokenCredentialProvider {
        // The reply data is converted by HttpUtils.ossInfo and parsed into the key id, secret and
        // security token.
        val ossInfo = Gson().fromJson<OssBean.OssBeanInfo>(HttpUtils.ossInfo(oss), OssBean.OssBeanInfo::class.java)
        return OSSStsTokenCredentialProvider(ossInfo.AccessKeyId, ossInfo.AccessKeySecret, ossInfo.SecurityToken)
    }

    /**
     * retryCount goes through StsCallback to initOSSClient. Starting from 0, a failed client build
     * fetches again with 1, 2 and 3, so there are at most three extra fetches.
     */
    fun fetchStsData(retryCount: Int = 0) {
        val url = ServerConfig.getBodyFromServer("order/sts/v3/getStsData", "", 0)
        OkHttp3Utils.getInstance().getAsync(url, StsCallback(retryCount))
    }

    @Synchronized
    fun cancelDownloads() {
        // Iterates over a copy because each cancelled job's completion handler removes it from
        // downloadJobs. That handler can run on this thread, since the monitor is reentrant.
        for (job in downloadJobs.toList()) {
            try {
                job.cancel()
            } catch (e: Exception) {
            }
        }
        downloadJobs.clear()
    }

    /**
     * Reports through onFetched exactly once on every path that is not cancelled.
     */
    private suspend fun downloadObject(objName: String?, objPath: String?, onFetched: (String) -> Unit) {
        if (objName.isNullOrBlank() || objPath.isNullOrBlank()) {
            onFetched("")
            return
        }

        // A local copy keeps this download on one client even if a refresh replaces ossClient in
        // the meantime.
        val ossClientLocal = ossClient
        if (ossClientLocal == null) {
            // With no client, a credential fetch starts and the download fails at once. It is not
            // retried once the client exists.
            fetchStsData()
            onFetched("")
            return
        }

        val request = GetObjectRequest("simtoo", objName)
        // Waits for the transfer, so that the caller's timeout and cancelDownloads cancel it.
        suspendCancellableCoroutine<Unit> { cont ->
            val task = ossClientLocal.asyncGetObject(request, DownloadCallback(objPath, { onFetched(it); cont.resume(Unit) }, objName))
            // Cancelling the coroutine through the timeout or cancelDownloads also cancels the OSS
            // task.
            cont.invokeOnCancellation { task.cancel() }
        }
    }

    @JvmStatic
    fun getPresignedUrl(objectName: String?): String {
        try {
            val client = ossClient
            if (client != null) {
                // The signed URL is valid for 1800 seconds.
                return client.presignConstrainedObjectURL("simtoo", objectName, 1800)
            }
            // No client yet: a credential fetch starts and "" is returned.
            fetchStsData()
        } catch (e: ClientException) {
        }
        return ""
    }

    /**
     * Runs on IO. The SDK itself retries a failed request up to 3 times (maxErrorRetry).
     */
    private fun initOSSClient(data: String, retryCount: Int) {
        scope.launch(Dispatchers.IO) {
            try {
                OSSLog.enableLog()
                val conf = ClientConfiguration().apply {
                    connectionTimeout = 15 * 1000
                    socketTimeout = 15 * 1000
                    maxErrorRetry = 3
                    setOkHttpClient(buildOkHttpClient(this))
                }
                // Each successful STS response replaces the client. downloadObject works on its
                // own local copy of the reference.
                // The endpoint follows the setting app.server (ServerConfig.host) when it is set.
                ossClient = OSSClient(Utils.getApp(), ServerConfig.host("oss-cn-shenzhen.aliyuncs.com"), createStsCredentialProvider(data), conf)
            } catch (e: Exception) {
                // A failed build (bad credentials JSON, for example) fetches again until
                // retryCount reaches 3.
                if (retryCount < 3) fetchStsData(retryCount + 1)
            } finally {
                // cancel() here is on the launched coroutine's own scope. It ends only this job,
                // not the shared scope.
                cancel()
            }
        }
    }

    /**
     * Streams the object into the local file and accepts it only if the byte count matches the
     * content length the server reported.
     */
    private class DownloadCallback(
        private val local: String,
        private val onFetched: (String) -> Unit,
        private val remote: String
    ) : OSSCompletedCallback<GetObjectRequest, GetObjectResult> {

        override fun onSuccess(request: GetObjectRequest?, result: GetObjectResult) {
            try {
                val total = result.getContentLength()
                var written = 0L
                result.getObjectContent().use { inputStream ->
                    FileOutputStream(local).use { outputStream ->
                        val buffer = ByteArray(8192)
                        var len: Int
                        while (inputStream.read(buffer).also { len = it } != -1) {
                            outputStream.write(buffer, 0, len)
                            written += len
                        }
                    }
                }
                // Example: total is 10240 but the stream ends after 8192 bytes, so the file is
                // deleted and "" is reported.
                if (written != total) {
                    FileUtils.delete(local)
                    onFetched("")
                } else {
                    // The media scan runs only for complete files.
                    ScreenUtils.scanMediaFile(Utils.getApp(), local)
                    onFetched(local)
                }
            } catch (e: Exception) {
                // Any read or write error also deletes the partial file.
                FileUtils.delete(local)
                onFetched("")
            }
        }

        /**
         * Client and service errors are handled the same way: the file is deleted and "" is
         * reported.
         */
        override fun onFailure(request: GetObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
            FileUtils.delete(local)
            onFetched("")
        }
    }

    private class StsCallback(private val retryCount: Int) : JsonCallback<OssBean>() {

        /**
         * A null bean, or any is_success value other than 1, leaves the current client unchanged
         * and starts no retry.
         */
        override fun onSuccess(bean: OssBean?) {
            if (bean == null) return
            if (1 == bean.is_success) {
                initOSSClient(bean.data, retryCount)
            }
        }

        /**
         * A network error is ignored. The current client, if any, stays in use until a later fetch
         * succeeds.
         */
        override fun onError(call: Call, e: IOException) {
        }
    }
}
