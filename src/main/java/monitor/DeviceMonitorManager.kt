/*
 * Keeps up to three live camera sessions, each keyed by a caller-chosen session id and bound to
 * one monitor view. open picks a connect path by device type: a Tencent P2P path that starts
 * asynchronously after fetching P2P info, a StreamClient path for type 9, or a MyCamera path
 * otherwise. Each path records the objects it creates in a Session, and stopSession reads those
 * fields back to choose the matching teardown. The shared instance comes from a lazy singleton in
 * the companion.
 */
package monitor

import android.app.Activity
import android.view.View
import camera.CameraAccounts
import camera.CameraCommands
import com.DalleNex.IOTC.MyCamera
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.simtutk.widget.SVideoMonitor
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tutk.IOTC.IOTCAPIs
import com.tutk.IOTC.VideoMonitor
import app.config.ServerConfig
import app.camera.stream.StreamClient

class DeviceMonitorManager {
    /**
     * Only the fields of the path that connected it are set, and stopSession relies on that to
     * choose its teardown.
     */
    class Session {
        var sessionId = 0
        var deviceKey = ""
        var camera : MyCamera? = null
        var sdkCamera: StreamClient? = null
        var videoMonitor: VideoMonitor? = null
        var svideoMonitor: SVideoMonitor? = null
        var tencentMonitor: TencentMonitor?=null
        var tencentIot : TencentIOT?=null
        /**
         * Set at the start of teardown and checked by the pending P2P info callback, so a stopped
         * Tencent session never starts its service.
         */
        var stopped = false
    }

    /**
     * Ordered oldest first, so index 0 is the one evicted when the limit is reached.
     */
    private val monitors = mutableListOf<Session>()
    /**
     * Receives the session id on stopById, stopAll and eviction, but not when open replaces a
     * session with the same id.
     */
    private var stopListener: ((Int) -> Unit)? = null


    /**
     * Reusing an id stops the old session without notification and puts the new one in the same
     * slot, keeping list order. A new id is appended, after evicting the oldest if needed.
     * Example: with ids 1, 2 and 3 open, opening 4 stops 1 and leaves 2, 3, 4.
     */
    fun open(activity: Activity, device: DeviceInfoEntity, sessionId: Int, monitorView: View) {
        for (session in monitors) {
            if (session.sessionId != sessionId) continue
            stopSession(session, false)
            val fresh = Session()
            connectDevice(activity, fresh, device, sessionId, monitorView)
            // The loop returns right after this set, so iteration never continues over the changed
            // list.
            monitors[monitors.indexOf(session)] = fresh
            return
        }
        // 最多保留 3 个会话，超出时停止最早的一个
        if (monitors.size >= 3) {
            stopSession(monitors.removeAt(0))
        }
        val session = Session()
        connectDevice(activity, session, device, sessionId, monitorView)
        monitors.add(session)
    }

    private fun connectDevice(activity: Activity, session: Session, device: DeviceInfoEntity, sessionId: Int, monitorView: View) {
        // monitorView must match the chosen path (TencentMonitor, SVideoMonitor or VideoMonitor),
        // otherwise the cast in the connect method throws ClassCastException.
        if(ServerConfig.isGroupFive(device.deviceType)){
            connectTencent(activity,session,device,sessionId,monitorView)
        }else{
            connectTutk(session, device, sessionId, monitorView)
        }
    }

    fun setStopListener(listener: (Int) -> Unit) {
        stopListener = listener
    }

    private fun connectTencent(activity: Activity, session: Session, device: DeviceInfoEntity, sessionId: Int, monitorView: View){
        session.sessionId = sessionId
        // stopSession passes this key to stopService, and a non-empty key is also what selects the
        // Tencent teardown branch.
        session.deviceKey = device.productId+"/"+device.p2pDeviceName
        session.tencentMonitor = monitorView as TencentMonitor
        session.tencentIot = TencentIOT()
        // The callback may arrive after the session was stopped or replaced; the stopped check
        // then skips starting the service.
        DeviceRequestParams.fetchP2pInfo(device.p2pDeviceName, device.productId) { p2pInfo ->
            if (!session.stopped) startTencentService(session,activity,device,p2pInfo)
        }
    }

    private fun connectTutk(session: Session, device: DeviceInfoEntity, sessionId: Int, monitorView: View) {
        // Applied to the IOTC library before every TUTK connect, not stored per session.
        IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30)
        session.sessionId = sessionId
        if (device.deviceType == 9) {
            val streamClient = StreamClient()
            streamClient.connect(device.tutkId, CameraAccounts.defaultAccount, device.devicePassword)
            streamClient.startStream(0)
            streamClient.startShow(0, false, false, false)
            val svideoMonitor = monitorView as SVideoMonitor
            svideoMonitor.attachCamera(streamClient, 0)
            session.sdkCamera = streamClient
            session.svideoMonitor = svideoMonitor
        } else {
            val builder = MyCamera.CameraBuilder()
            val camera = MyCamera(builder.withIpAddress(device.tutkId))
            // Clears queued commands and any earlier connection before connecting, then starts
            // channel 0 and its display before the view attaches.
            camera.TK_removeAllCmd()
            camera.TK_disconnect()
            camera.TK_connect(device.tutkId, CameraAccounts.defaultAccount, device.devicePassword)
            camera.TK_start(0)
            camera.TK_startShow(0, false, false, false)
            val videoMonitor = monitorView as VideoMonitor
            // Detaches whatever camera the view still shows before attaching this one.
            videoMonitor.TK_deattachCamera()
            videoMonitor.TK_attachCamera(camera, 0)
            session.camera = camera
            session.videoMonitor = videoMonitor
            // Paired with the stop command that stopSession sends before detaching.
            CameraCommands.sendCommand(camera, "start")
        }
    }

    /**
     * Stops every session with this id but leaves them in the list, so they still count toward
     * capacity.
     */
    fun stopById(sessionId: Int) {
        for (session in monitors) {
            if (session.sessionId != sessionId) continue
            stopSession(session)
        }
    }

    /**
     * Notifies the listener before tearing down. A session with none of the path fields set is
     * only marked stopped.
     */
    private fun stopSession(session: Session?, notify: Boolean = true) {
        if (session == null) return
        session.stopped = true
        if (notify) stopListener?.invoke(session.sessionId)
        if (session.sdkCamera != null && session.svideoMonitor != null) {
            session.svideoMonitor?.detachCamera()
            session.sdkCamera?.stopAllShow()
            session.sdkCamera?.stopAll()
            session.sdkCamera?.disconnect()
        } else if (session.camera != null && session.videoMonitor != null) {
            // The device gets the stop command first, then the view detaches before show, channel
            // 0 and the connection are stopped.
            CameraCommands.sendCommand(session.camera!!, "stop")
            session.videoMonitor?.TK_deattachCamera()
            session.camera?.TK_stopShow()
            session.camera?.TK_stop(0)
            session.camera?.TK_disconnect()
        } else if(session.deviceKey.isNotEmpty() && session.tencentMonitor != null){
            session.tencentIot?.stopStream()
            session.tencentIot?.stopService(session.deviceKey)
        }
    }

    /**
     * Stops each session with notification, then empties the list.
     */
    fun stopAll() {
        for (session in monitors) {
            stopSession(session)
        }
        monitors.clear()
    }

    /**
     * Counts every session in the list, stopped ones included.
     */
    val capacity: Int
        get() = monitors.size

    companion object {
        /**
         * Built on the first read of instance; Kotlin's default lazy mode synchronizes that first
         * creation.
         */
        private val lazyInstance: Lazy<DeviceMonitorManager> = lazy {
            createInstance()
        }

        val instance: DeviceMonitorManager
            get() = lazyInstance.value

        /**
         * 创建新的管理器实例
         */
        private fun createInstance() = DeviceMonitorManager()

        /**
         * Status changes reported by startService are forwarded together with the same session.
         */
        private fun startTencentService(session: Session,activity: Activity,device: DeviceInfoEntity,p2pInfo: String){
            session.tencentIot?.startService(activity,device.deviceId,device.productId,device.p2pDeviceName,p2pInfo) { state ->
                onTencentStatus(session,state)
            }
        }

        /**
         * Any other status value is ignored.
         */
        private fun onTencentStatus(session: Session,state: Int){
            when(state){
                // 状态 1004 时开始拉流
                1004 -> {
                    session.tencentIot?.startStream(session.tencentMonitor, "high",0, true)
                }
            }
        }
    }
}
