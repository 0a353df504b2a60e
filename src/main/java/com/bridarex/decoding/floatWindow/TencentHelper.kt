/*
 * Drives a camera's live stream into a floating-window monitor. init stores the camera, monitor,
 * context and three callbacks, and start must follow to create the TencentIOT instance and
 * register a surface-render listener on the monitor. When the monitor reports a surface,
 * connectTencent fetches P2P info, starts the service and, on the CONNECTED state, calls
 * streamTencent. Render events call onPlay and surface destruction calls close. All of this work
 * is launched in FloatWindowReceiver.scope on Dispatchers.IO.
 */
package com.bridarex.decoding.floatWindow

import android.content.Context
import android.view.Surface
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.decoding.R
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds

internal class TencentHelper {
    private var iotCamera: IOTCamera? = null

    private var tencentMonitor: TencentMonitor? = null

    private var tencentIOT: TencentIOT? = null

    private var context: Context? = null

    /** 连接设备回调 */
    private var onConnect: (() -> Unit)? = null

    /** 播放器准备回调 */
    private var onReady: (() -> Unit)? = null

    /** 播放中回调 */
    internal var onPlay: (() -> Unit)? = null

    /** 是否静音 */
    private var isVolumeMute: Boolean = false

    /**
     * Only stores references, and nothing connects until start runs. The callbacks are later
     * invoked from IO coroutines, so they run off the main thread.
     */
    fun init(
        context: Context?,
        iotCamera: IOTCamera?,
        tencentMonitor: TencentMonitor?,
        onConnect: () -> Unit,
        onReady: () -> Unit,
        onPlay: () -> Unit,
    ) {
        this.context = context
        this.iotCamera = iotCamera
        this.tencentMonitor = tencentMonitor
        this.onConnect = onConnect
        this.onReady = onReady
        this.onPlay = onPlay
    }

    fun start(isVolumeMute: Boolean) {
        this.isVolumeMute = isVolumeMute
        // A new TencentIOT is made on each call. connectTencent, streamTencent and close reach it
        // through safe calls, so they do nothing with it before start has run.
        tencentIOT = TencentIOT()

        tencentMonitor?.setOnSurfaceRenderListener(
            object : TencentMonitor.OnSurfaceRenderListener {
                override fun start(surface: Surface) {
                    // The connection begins only once the monitor has a surface, so the stream has
                    // somewhere to render.
                    FloatWindowReceiver.scope.launch(Dispatchers.IO) { connectTencent() }
                }

                override fun render() {
                    FloatWindowReceiver.scope.launch(Dispatchers.IO) { onPlay?.invoke() }
                }

                override fun destroy() {
                    FloatWindowReceiver.scope.launch(Dispatchers.IO) { close() }
                }
            }
        )
    }

    /** 连接腾讯云 */
    internal fun connectTencent() {
        // Fires before the camera fields are checked, so it still runs when a missing deviceName,
        // productId or deviceId makes the method return early.
        onConnect?.invoke()

        val iotCamera = this.iotCamera ?: return
        val deviceName = iotCamera.deviceName ?: return
        val productId = iotCamera.productId ?: return
        val deviceId = iotCamera.deviceId ?: return

        DeviceRequestParams.fetchP2pInfo(deviceName, productId) { p2pInfo ->
            if (p2pInfo.isEmpty()) {
                // An empty P2P info string ends the attempt with a toast and no retry.
                showErrorTips()
                return@fetchP2pInfo
            }
            tencentIOT?.startService(context ?: Utils.getApp(), deviceId, productId, deviceName, p2pInfo) {
                // Every state the service reports is passed to the camera after toInt(), including
                // states other than CONNECTED.
                this@TencentHelper.iotCamera?.setBabyState(it.toInt())

                // The handler catches failures thrown inside this coroutine, whether from
                // streamTencent, close or the recursive connectTencent. It shows the failure
                // toast, waits two seconds, navigates to the "/app/MainActivity" route and then
                // closes.
                FloatWindowReceiver.scope.launch(
                    Dispatchers.IO + object : CoroutineExceptionHandler {
                        override val key: CoroutineContext.Key<*> = CoroutineExceptionHandler.Key

                        override fun handleException(context: CoroutineContext, exception: Throwable) {
                            ToastUtil.showCenter(this@TencentHelper.context, this@TencentHelper.context?.resources?.getString(R.string.tencent_device_p2p_info_failed))
                            FloatWindowReceiver.scope.launch(context = Dispatchers.IO) {
                                delay(2.seconds)
                                ARouter.getInstance().build("/app/MainActivity").navigation()
                                close()
                            }
                        }
                    }
                ) {
                    // 1004: connection ready, start streaming; otherwise reconnect
                    if (it == TencentIOT.CONNECTED) {
                        streamTencent()
                    } else {
                        // Retry path: wait two seconds, close, wait two more, then connect again.
                        // onConnect fires again on each pass, and this repeats as long as the
                        // reported state differs from CONNECTED.
                        delay(2.seconds)
                        close()
                        delay(2.seconds)

                        connectTencent()
                    }
                }
            }
        }
    }

    private fun showErrorTips() {
        ToastUtil.showCenter(context ?: Utils.getApp(), "获取数据失败，请退出重试")
    }

    /** 拉取流 */
    internal fun streamTencent() {
        // The stream starts only when a monitor was given. The mute flag is the one stored by
        // start.
        tencentMonitor?.let { tencentIOT?.startStream(it, "high", 0, isVolumeMute) }
        FloatWindowReceiver.scope.launch(Dispatchers.IO) {
            // onReady fires two seconds after startStream, whether or not a frame has rendered
            // yet.
            delay(2.seconds)
            onReady?.invoke()
        }
    }

    /**
     * Does nothing unless start has created tencentIOT and a camera was set. The service key is
     * "productId/deviceName": for productId P and deviceName D it stops "P/D". tencentIOT is not
     * cleared, so repeated calls send the same stop.
     */
    fun close() {
        tencentIOT?.let {
            iotCamera?.let { camera ->
                it.stopService("${camera.productId}/${camera.deviceName}")
            }
        }
    }
}
