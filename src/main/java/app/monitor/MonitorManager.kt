/*
 * Keeps up to three camera video streams, one slot per channel, each drawn into a view the caller
 * supplies. openMonitor replaces the slot for the same channel or appends a new one, evicting the
 * oldest when the list is full. startStream then picks a Tencent P2P, a session-based TUTK or a
 * MyCamera TUTK path by device type and stores the handles in the slot. stopSlot tears the stream
 * down from those handles. The volatile stopped flag lets the Tencent callbacks skip a slot that
 * was stopped before they ran.
 */
package app.monitor

import android.view.View
import com.DalleNex.IOTC.MyCamera
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.simtutk.widget.SVideoMonitor
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tutk.IOTC.IOTCAPIs
import com.tutk.IOTC.VideoMonitor
import app.camera.stream.StreamClient
import app.config.ServerConfig
import camera.CameraStatsUtils
import config.TutkConfig

class MonitorManager {
    private val slots = ArrayList<MonitorSlot>()

    /**
     * Holds the handles of one stream; the fields that are set tell stopSlot which backend to tear
     * down.
     */
    class MonitorSlot {
        // Volatile, so a write in stopSlot is visible to the Tencent callbacks wherever they run.
        @Volatile
        var stopped = false
        var channel = 0
        var camera: MyCamera? = null
        var videoMonitor: VideoMonitor? = null
        var session: StreamClient? = null
        var sVideoMonitor: SVideoMonitor? = null
        var tencentMonitor: TencentMonitor? = null
        var tencentIot: TencentIOT? = null
        // Stays empty for TUTK slots; stopSlot takes the Tencent branch only when it is non-empty.
        var streamKey = ""
    }

    /**
     * Receives the channel of a slot that is about to be stopped.
     */
    private var stopListener: ((Int) -> Unit)? = null

    /**
     * Also counts stopped slots, since stopChannel leaves them in the list.
     */
    val capacity: Int
        get() = slots.size

    /**
     * If a slot already has this channel, it is stopped and a new slot takes its place. Otherwise a
     * new slot is appended, so index 0 is always the oldest one opened.
     */
    fun openMonitor(
        activity: android.app.Activity,
        deviceInfoEntity: DeviceInfoEntity,
        channel: Int,
        view: View,
    ) {
        val existing = slots.find { it.channel == channel }
        if (existing != null) {
            stopSlot(existing, false)
            val replacement = MonitorSlot()
            startStream(activity, replacement, deviceInfoEntity, channel, view)
            // The replacement takes the old slot's index, so the eviction order is unchanged.
            slots[slots.indexOf(existing)] = replacement
            return
        }

        // Keep at most three slots; the oldest one is stopped first.
        if (slots.size >= 3) {
            // Example: with slots on channels 1, 2 and 3, a request for 4 stops channel 1,
            // notifying the listener, and leaves 2, 3 and 4.
            stopSlot(slots.removeAt(0))
        }

        val slot = MonitorSlot()
        startStream(activity, slot, deviceInfoEntity, channel, view)
        slots.add(slot)
    }

    fun setStopListener(stop: (Int) -> Unit) {
        stopListener = stop
    }

    private fun startStream(
        activity: android.app.Activity,
        slot: MonitorSlot,
        deviceInfoEntity: DeviceInfoEntity,
        channel: Int,
        view: View,
    ) {
        val deviceType = deviceInfoEntity.deviceType

        // Tencent devices return here; that path sets its own channel, so the assignment below
        // covers only TUTK.
        if (ServerConfig.isGroupFive(deviceType)) {
            startTencentStream(activity, slot, deviceInfoEntity, channel, view)
            return
        }

        // TUTK/IOTC streaming; device type 9 uses the SVideoMonitor session path.
        IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30)
        slot.channel = channel

        if (deviceType == 9) {
            val session = StreamClient().apply {
                connect(deviceInfoEntity.tutkId, TutkConfig.account, deviceInfoEntity.devicePassword)
                startStream(0)
                startShow(0, false, false, false)
            }
            // The view must match the backend: any other view type throws ClassCastException here,
            // after the session has already connected.
            val sVideoMonitor = view as SVideoMonitor
            sVideoMonitor.attachCamera(session, 0)
            slot.session = session
            slot.sVideoMonitor = sVideoMonitor
        } else {
            val camera = MyCamera(MyCamera.CameraBuilder().withUid(deviceInfoEntity.tutkId)).apply {
                TK_removeAllCmd()
                TK_disconnect()
                TK_connect(deviceInfoEntity.tutkId, TutkConfig.account, deviceInfoEntity.devicePassword)
                TK_start(0)
                TK_startShow(0, false, false, false)
            }
            val videoMonitor = view as VideoMonitor
            videoMonitor.TK_deattachCamera()
            videoMonitor.TK_attachCamera(camera, 0)
            slot.camera = camera
            slot.videoMonitor = videoMonitor
            CameraStatsUtils.logState(camera, "start")
        }
    }

    private fun startTencentStream(
        activity: android.app.Activity,
        slot: MonitorSlot,
        deviceInfoEntity: DeviceInfoEntity,
        channel: Int,
        view: View,
    ) {
        slot.channel = channel
        // Example: productId "P1" and p2pDeviceName "cam" give "P1/cam", the key later passed to
        // stopService.
        slot.streamKey = "${deviceInfoEntity.productId}/${deviceInfoEntity.p2pDeviceName}"
        slot.tencentMonitor = view as TencentMonitor
        slot.tencentIot = TencentIOT()
        // The key from this lookup starts the service only if the slot was not stopped in the
        // meantime.
        DeviceRequestParams.fetchP2pInfo(deviceInfoEntity.p2pDeviceName, deviceInfoEntity.productId) { key ->
            if (!slot.stopped) startTencentService(slot, activity, deviceInfoEntity, key)
        }
    }

    private fun startTencentService(
        slot: MonitorSlot,
        activity: android.app.Activity,
        deviceInfoEntity: DeviceInfoEntity,
        initKey: String,
    ) {
        // Streaming begins only on a CONNECTED code while the slot is still live; all other codes
        // are ignored.
        slot.tencentIot?.startService(
            activity,
            deviceInfoEntity.deviceId,
            deviceInfoEntity.productId,
            deviceInfoEntity.p2pDeviceName,
            initKey
        ) { code ->
            if (code == TencentIOT.CONNECTED && !slot.stopped) {
                slot.tencentIot?.startStream(slot.tencentMonitor, "high", 0, true)
            }
        }
    }

    /**
     * Matching slots stay in the list after stopping. A later openMonitor on the same channel
     * replaces them.
     */
    fun stopChannel(channel: Int) {
        val toRemove = slots.filter { it.channel == channel }
        toRemove.forEach { stopSlot(it) }
    }

    /**
     * Null is ignored. The listener hears the channel before teardown unless notify is false, as when
     * openMonitor replaces a slot whose row shows the new stream. The view is detached first,
     * then show, stream and connection are stopped in that order.
     */
    fun stopSlot(slot: MonitorSlot?, notify: Boolean = true) {
        if (slot == null) return
        slot.stopped = true
        if (notify) stopListener?.invoke(slot.channel)
        // Only one branch runs, chosen by which handle pair startStream filled in.
        if (slot.session != null && slot.sVideoMonitor != null) {
            slot.sVideoMonitor?.detachCamera()
            slot.session?.stopAllShow()
            slot.session?.stopAll()
            slot.session?.disconnect()
        } else if (slot.camera != null && slot.videoMonitor != null) {
            CameraStatsUtils.logState(slot.camera, "stop")
            slot.videoMonitor?.TK_deattachCamera()
            slot.camera?.TK_stopShow()
            slot.camera?.TK_stop(0)
            slot.camera?.TK_disconnect()
        } else if (slot.streamKey.isNotEmpty() && slot.tencentMonitor != null) {
            slot.tencentIot?.stopStream()
            slot.tencentIot?.stopService(slot.streamKey)
        }
    }

    fun stopAll() {
        // Each slot notifies the listener before the list is emptied.
        slots.forEach { stopSlot(it) }
        slots.clear()
    }

    companion object {
        /**
         * Kotlin's lazy defaults to synchronized initialization, so the instance is created once,
         * on first access.
         */
        private val lazyInstance = lazy { MonitorManager() }
        val instance by lazyInstance
    }
}
