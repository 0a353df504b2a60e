/*
 * Wraps a StreamClient session that streams a camera's video into an SVideoMonitor. Call init
 * first to supply the camera, monitor and callbacks, and set context. Then start registers render
 * and status listeners, connects using the camera's addresses, starts stream, display and, unless
 * in statistics mode, audio on channel 0, and attaches the monitor. close undoes these steps.
 * Session result 2 triggers onConnect, each frame triggers onPlay, and render start or error
 * triggers onReady or a toast; all except onPlay are posted to the main thread through
 * FloatWindowReceiver.scope.
 */
package com.bridarex.decoding.floatWindow

import android.content.Context
import app.camera.stream.CameraDataCallback
import app.camera.stream.StreamClient
import com.DalleNex.IOTC.MyCamera
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.decoding.R
import com.bridarex.simtutk.widget.SVideoMonitor
import com.tutk.IOTC.IOTCAPIs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.ByteUtils

class SimTuTkHelper {
   private var sCamera : StreamClient?=null

    private var camera :MyCamera?=null
    private var sVideoMonitor:SVideoMonitor?=null

    var onConnect :(()->Unit) ?=null

    var onReady :(()->Unit) ?=null

    private var onPlay : (()->Unit)?=null

    /**
     * Must be set before the render listener can report an error, because error() reads it with
     * !!.
     */
    var context: Context?=null

    private val simpleIRegisterIOTCListener: CameraDataCallback =
        object : CameraDataCallback() {
            override fun receiveFrameInfo(
                camera: StreamClient,
                sessionChannel: Int,
                avChannel: Int,
                bitmap: Boolean,
                camera_paramer: Boolean,
                connectState: Boolean,
                timestamp: Int,
                videoSource: ByteArray,
            ) {
                val value = ByteUtils.toHexString(videoSource)
                var s = " receiveFrameInfo: "+value

                // Unlike onConnect and onReady, this runs directly on the callback's thread, once
                // for each receiveFrameInfo call.
                onPlay?.invoke()
            }

            override fun receiveIOCtrlData(
                camera: StreamClient,
                sessionChannel: Int,
                avChannel: Int,
                videoSource: ByteArray,
            ) {
                var str = String(videoSource).replace("\uFFFD","")
                var s = "receiveIOCtrlData length="+videoSource.size +" params=" +str
            }

            override fun receiveSessionInfo(camera: StreamClient, resultCode: Int) {
                // Only resultCode 2 leads to onConnect; every other code is ignored apart from the
                // local string.
                if(resultCode == 2){
                    FloatWindowReceiver.scope.launch(Dispatchers.Main) {
                        onConnect?.invoke()
                    }
                }
                var s = " receiveSessionInfo: resultCode = $resultCode"
            }
        }

    /**
     * If start was never called, sCamera is still null, so only the monitor detach takes effect.
     * The status listener is removed before the streams stop and the session disconnects.
     */
    fun close(){
        sVideoMonitor?.detachCamera()
        sCamera?.removeStatusListener(simpleIRegisterIOTCListener)
        sCamera?.stopAllShow()
        sCamera?.stopSoundToPhone(0)
        sCamera?.stopAll()
        sCamera?.disconnect()
    }

    /**
     * Only stores references; nothing connects until start.
     */
    fun init(camera: MyCamera?,
             sVideoMonitor: SVideoMonitor?,
             onConnect:()->Unit,
             onReady:()->Unit,
             onPlay:()->Unit
    ){
        this.camera = camera
        this.sVideoMonitor = sVideoMonitor
        this.onConnect = onConnect
        this.onReady = onReady
        this.onPlay = onPlay
    }

    /**
     * Passing true skips startSoundToPhone, so the stream plays without audio.
     */
    fun start(isStatistics :Boolean=false){
        sVideoMonitor ?.setOnSurfaceRenderListener(object :SVideoMonitor.SurfaceRenderListener{
            override fun start() {
                FloatWindowReceiver.scope.launch(Dispatchers.Main) {
                    onReady?.invoke()
                }
            }

            override fun error() {
                FloatWindowReceiver.scope.launch(Dispatchers.Main) {
                    ToastUtil.showCenter(context,context!!.getString(R.string.decoder_init_failed))
                }
            }

        })
        // Each start creates a new client, and close acts on the most recent one.
        sCamera = StreamClient()
        // Sets the library's session keep-alive timeout to 30 before connecting.
        IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30)
        sCamera?.addStatusListener(simpleIRegisterIOTCListener)
        // With a null camera no connection is attempted, but the stream and display calls below
        // still run.
        camera ?.let{
            sCamera?.connect(it.getIpAddress(), it.getServerAddress(), it.getServerName())
        }
        sCamera?.startStream(0)
        sCamera?.startShow(0, false, false, false)
        if (!isStatistics){
            sCamera?.startSoundToPhone(0 ,true)
        }
        // Attaches the monitor on channel 0, the same channel used for the stream and display.
        sVideoMonitor?.attachCamera(sCamera, 0)
    }
}
