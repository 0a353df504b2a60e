/*
 * Drives one camera session for a floating window. init stores the camera, its VideoMonitor and
 * three callbacks; start registers a shared listener and reconnects; close tears the session down.
 * Progress comes through listener events: a session result of 2 starts channel 0, a channel result
 * of 2 starts video, optional sound and the monitor, and the monitor's ready event posts onReady.
 * Frame statistics decide when onPlay runs. init must come before start, since start and close do
 * nothing while camera is null.
 */
package com.bridarex.decoding.floatWindow

import com.DalleNex.IOTC.MyCamera
import com.tutk.IOTC.Camera
import com.tutk.IOTC.IOTCAPIs
import com.tutk.IOTC.VideoMonitor
import com.tutk.IOTC.camera.InterfaceCtrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.nio.charset.StandardCharsets
import command.CameraCommands

class TuTkHelper {
    private var videoMonitor: VideoMonitor? = null
    private var camera: MyCamera? = null
    /**
     * Set by start and read only when the channel connects, to decide whether sound to the phone
     * is started.
     */
    private var isVolumeMute: Boolean = false
    private var onPlay : (()->Unit)? = null
    private var onReady : (()->Unit)? = null
    var onConnect: (() -> Unit)? = null
    /**
     * The listener is unregistered before pending commands are removed, display and channel 0 are
     * stopped and the camera disconnects; the monitor is detached even when camera is null.
     */
    fun close() {
        videoMonitor?.TK_deattachCamera()
        camera?.let { mCamera ->
            mCamera.TK_unregisterIOTCListener(mSimpleIRegisterIOTCListener);
            mCamera.TK_removeAllCmd();
            mCamera.TK_stopShow();
            mCamera.TK_stop(0);
            mCamera.TK_stopSoundToPhone(0)
            mCamera.TK_disconnect();
        }
    }

    fun init(
        camera: MyCamera?,
        videoMonitor: VideoMonitor?,
        onConnect:()->Unit,
        onReady: () -> Unit,
        onPlay:  () -> Unit,
    ) {
        this.camera = camera
        this.videoMonitor = videoMonitor
        this.onConnect = onConnect
        this.onReady = onReady

        this.onPlay = onPlay
    }

    // all callback !!!
    private val mSimpleIRegisterIOTCListener = object : InterfaceCtrl.SimpleIRegisterIOTCListener() {
        override fun receiveSessionInfo(cam: Camera, resultCode: Int) {
            "receiveSessionInfo  resultCode=$resultCode"
            // Only result code 2 starts channel 0 and sends "start"; any other code is ignored.
            if (resultCode == 2) {
                this@TuTkHelper.camera?.TK_start(0)
                CameraCommands.sendCommand(this@TuTkHelper.camera, "start")
            }
        }

        override fun receiveChannelInfo(cam: Camera, avChannel: Int, resultCode: Int) {
            "receiveChannelInfo  rc=$resultCode"
            // onConnect is posted to the main dispatcher, while the remaining steps run on the
            // listener's thread without waiting for it.
            if (resultCode == 2) {
                // when camera really connected
                FloatWindowReceiver.scope.launch(Dispatchers.Main) {
                    onConnect?.invoke()
                }
                CameraCommands.sendCommand(this@TuTkHelper.camera, "start")
                this@TuTkHelper.camera?.TK_startShow(0, false, false, false)
                if (!isVolumeMute) this@TuTkHelper.camera?.TK_startSoundToPhone(0, true)
                // Detaching first keeps the monitor bound to this camera only, even if the channel
                // event arrives again.
                videoMonitor?.TK_deattachCamera()
                videoMonitor?.TK_attachCamera(this@TuTkHelper.camera, 0)
                // The ready callback also hops to the main dispatcher before calling onReady.
                videoMonitor?.TK_setMonitorListener(object : InterfaceCtrl.SimpleMonitorListener() {
                    override fun monitorIsReady(avChannel: Int, bitmap: Boolean) {
                        FloatWindowReceiver.scope.launch(Dispatchers.Main) {
                            onReady?.invoke()
                        }
                    }
                })
            }
        }

        override fun receiveFrameDataForMediaCodec(
            camera: Camera,
            avChannel: Int,
            buf: ByteArray,
            length: Int,
            pFrmNo: Int,
            pFrmInfoBuf: ByteArray,
            isIframe: Boolean,
            codecId: Int
        ) {
            if (isIframe) "receiveFrameDataForMediaCodec  buf:${buf.size} " +
                    "length:$length pFrmNo:$pFrmNo pFrmInfoBuf:${pFrmInfoBuf.size} codecId:$codecId"
        }

        override fun receiveIOCtrlData(
            camera: Camera,
            avChannel: Int,
            avIOCtrlMsgType: Int,
            data: ByteArray
        ) {
            "receiveChannelInfo avIOCtrlMsgType=$avIOCtrlMsgType  data=${
                String(
                    data, StandardCharsets.UTF_8
                )
            }"
        }

        override fun receiveFrameInfo(
            camera: Camera,
            avChannel: Int,
            bitRate: Long,
            frameRate: Int,
            onlineNm: Int,
            frameCount: Int,
            incompleteFrameCount: Int
        ) {
            "receiveFrameInfo bitRate:$bitRate frameRate:$frameRate onlineNm:$onlineNm frameCount:$frameCount incompleteFrameCount:$incompleteFrameCount"
            // All three values must be positive: bitRate 512, frameRate 15, onlineNm 1 calls
            // onPlay, but frameRate 0 does not. onPlay runs directly on the listener's thread and
            // can fire on every qualifying report.
            if (bitRate > 0 && frameRate > 0 && onlineNm > 0)
                onPlay?.invoke()
        }

        override fun receiveFrameData(camera: Camera, avChannel: Int, videoWidth: Int, videoHeight: Int, isWifi: Boolean) {
            if (isWifi) "receiveFrameData  videoWidth:$videoWidth  videoHeight:$videoHeight"
        }
    }

    fun start(isVolumeMute: Boolean) {
        this.isVolumeMute = isVolumeMute
        // Sets the session alive timeout to 30 before any connection is opened.
        IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30)
        // do when open
        camera?.let{ mCamera->
            mCamera.TK_registerIOTCListener(mSimpleIRegisterIOTCListener)
            mCamera.TK_removeAllCmd()
            // Disconnecting before connecting makes a repeated start begin from a fresh connection
            // instead of reusing an old one.
            mCamera.TK_disconnect()
            mCamera.TK_connect(mCamera.getIpAddress(), mCamera.getServerAddress(), mCamera.getServerName())

        }

    }
}
