/*
 * Checks whether the device's active Wi-Fi can reach the internet, and requests a connection to a
 * named WPA2 Wi-Fi network and then tests internet access over that specific network. Results
 * always go back through an onResult callback. Probes run on Dispatchers.IO inside the activity's
 * lifecycleScope, so a destroyed activity cancels them and onResult is then never called. The
 * networkCallback and receiver fields are shared between the connect path and unregisterCallbacks,
 * which should be called once the caller is done, so the system network request is released.
 */
package com.bridarex.baselib.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * wifi配网工具类，用于判断当前WiFi是否可用、能否上网，并提供连接指定WiFi的能力。
 */

/**
 * @param activity 用于生命周期作用域和 Toast 展示
 */
class WifiCheckUtils(private val activity: AppCompatActivity) {

    /**
     * Obtained from the activity context and reused for requesting and releasing networks, while
     * isWifiNetworkActive looks up its own instance.
     */
    private val connectivityManager: ConnectivityManager =
        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val wifiManager: WifiManager =
        activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** Android 10+ 使用的 WiFi 网络回调 */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Android 9 及以下使用的 WiFi 状态变化广播接收器 */
    private var receiver: BroadcastReceiver? = null

    /**
     * 检查当前已连接的 WiFi 是否可用（是否能上网）
     * @param onResult 验证结果回调，true 表示当前 WiFi 可用
     */
    fun checkCurrentWifiStatus(onResult: (Boolean) -> Unit) {
        // Fails fast without any network I/O when the system itself does not report validated
        // Wi-Fi.
        val isWifiValid = isWifiNetworkActive()
        if (!isWifiValid) {
            ToastUtil.showCenter(activity, "当前 WiFi 不可用，请检查网络设置")
            onResult(false)
            return
        }

        // lifecycleScope launches on the main thread; pingInternet switches to IO internally, so
        // onResult and the toast run on the main thread.
        activity.lifecycleScope.launch {
            val isInternetReachable = pingInternet()
            if (isInternetReachable) {
                onResult(true)
            } else {
                ToastUtil.showCenter(activity, "当前网络连接不稳定，可能无法配网")
                onResult(false)
            }
        }
    }

    /**
     * 判断当前 WiFi 网络是否活跃，并具有互联网能力
     * @return true 表示当前激活的是 WiFi 并且有网络访问能力
     */
    private fun isWifiNetworkActive(): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, for example with all radios off, yields false before capabilities are
        // read.
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false

        // All three must hold: Wi-Fi with INTERNET but not VALIDATED, as on a network the system
        // could not verify, returns false.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * 尝试通过指定 SSID 和密码连接 WiFi
     * @param ssid    要连接的 WiFi 名称（SSID）
     * @param password WiFi 密码
     * @param onResult 验证结果回调，true 表示能上网，false 表示无法上网或连接失败
     */
    fun connectWifi(ssid: String, password: String, onResult: (Boolean) -> Unit) {
        // Any exception thrown while building or registering the request ends here, and onResult
        // receives false in that case.
        runCatching {
            connectAndroidQ(ssid, password, onResult)
        }.onFailure {
            onResult(false)
        }
    }

    /**
     * Android 10+ 使用 WifiNetworkSpecifier 和 NetworkCallback 实现 WiFi 连接
     * 网络可用后检测是否能访问互联网
     */
    private fun connectAndroidQ(ssid: String, password: String, onResult: (Boolean) -> Unit) {
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()

        // Dropping the INTERNET capability lets the request match the specified network even
        // without validated internet, and reachability is checked afterwards by canReachInternet.
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // Releases any earlier request so only one callback is registered at a time, and ignores
        // errors if it was already unregistered.
        networkCallback?.let { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // Each onAvailable call starts its own probe, so onResult can run more than once
                // for a single request.
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    val isInternetReachable = canReachInternet(network)
                    // The child coroutine inherits the lifecycle scope but hops to Main, so the
                    // caller receives the result on the UI thread.
                    launch(Dispatchers.Main) { onResult(isInternetReachable) }
                }
            }

            // These overrides only delegate to the base class and change no behaviour.
            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                super.onBlockedStatusChanged(network, blocked)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties
            ) {
                super.onLinkPropertiesChanged(network, linkProperties)
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
            }

            override fun onLost(network: Network) {
                super.onLost(network)
            }

            // Called when no matching network could be provided, and reported as false on the main
            // thread.
            override fun onUnavailable() {
                super.onUnavailable()
                activity.lifecycleScope.launch(Dispatchers.Main) { onResult(false) }
            }
        }

        // The callback stays registered after a result arrives, and only unregisterCallbacks or a
        // later connectWifi call releases it.
        connectivityManager.requestNetwork(networkRequest, networkCallback!!)
    }

    /**
     * 用于验证给定网络是否可以访问互联网
     */
    private fun canReachInternet(network: Network): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL("https://www.baidu.com")
            // Opening the connection through this Network object binds the socket to the requested
            // Wi-Fi, not to the default network.
            connection = network.openConnection(url) as HttpURLConnection
            connection.apply {
                connectTimeout = 3000
                readTimeout = 3000
                requestMethod = "HEAD"
                // With redirects off, a 3xx answer is not followed and its code is compared
                // directly, so a 302 counts as unreachable.
                instanceFollowRedirects = false
            }

            val responseCode = connection.responseCode

            // Only 200 or 204 count as success, and the finally block still disconnects after this
            // return.
            return responseCode == HttpURLConnection.HTTP_NO_CONTENT || responseCode == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            // Timeouts after 3000 ms, DNS failures and any other exception all map to false.
            false
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Android 9 及以下兼容方式中使用的广播接收器
     * 监听 WiFi 连接状态变化，判断是否已连接到目标 SSID
     */
    @Suppress("DEPRECATION")
    private inner class LegacyWifiReceiver(
        private val ssid: String,
        private val onResult: (Boolean) -> Unit
    ) : BroadcastReceiver() {

        /**
         * Reacts only to Wi-Fi network state broadcasts whose NetworkInfo reports a completed
         * connection.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION == intent?.action) {
                val netInfo =
                    intent?.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                if (netInfo?.isConnected == true) {
                    val wifiInfo = wifiManager.connectionInfo
                    // The system reports SSIDs wrapped in quotes, so a reported value of "Home"
                    // with quotes becomes Home before comparing with the target.
                    if (wifiInfo.ssid.replace("\"", "") == ssid) {
                        findAndTestNetworkLegacy(onResult)
                    }
                }
            }
        }
    }

    /**
     * 查找当前已连接的 WiFi 网络并验证是否可以访问互联网（适用于 Android 9 以下）
     */
    @Suppress("DEPRECATION")
    private fun findAndTestNetworkLegacy(onResult: (Boolean) -> Unit) {
        // Only the first network with Wi-Fi transport is tested, because the loop breaks after
        // launching its probe.
        val networks = connectivityManager.allNetworks
        for (network in networks) {
            val caps = connectivityManager.getNetworkCapabilities(network)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    val result = canReachInternet(network)
                    // Listeners are released on the IO thread before the result is posted to Main.
                    unregisterCallbacks()
                    launch(Dispatchers.Main) { onResult(result) }
                }
                break
            }
        }
    }

    /**
     * 解除之前注册的网络回调或广播接收器，避免内存泄漏
     */
    fun unregisterCallbacks() {
        // One try block covers both steps, so an exception while unregistering the callback skips
        // clearing it and releasing the receiver.
        try {
            networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
            networkCallback = null

            receiver?.let { activity.unregisterReceiver(it) }
            receiver = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 验证当前网络是否可以连接互联网，IP请求互联网IP地址，53端口(DNS端口), timeout超时时间
     */
    suspend fun pingInternet(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Success means only that a TCP handshake completed within 2000 ms, and no DNS query
            // is sent.
            val socket = java.net.Socket()
            val address = java.net.InetSocketAddress("223.5.5.5", 53) // 阿里 DNS IP 地址
            socket.connect(address, 2000) // timeout 2s
            socket.close()
            true
        } catch (e: IOException) {
            false
        }
    }
}
