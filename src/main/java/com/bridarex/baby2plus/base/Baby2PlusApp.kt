package com.bridarex.baby2plus.base

import android.app.Activity
import android.content.Context
import com.blankj.utilcode.util.Utils
import com.bridarex.baby2.activity.Baby2PlayBackActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2plus.data.Baby2PlusData
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The baby camera of type 31 while its pages are open: the camera Baby2PlusMainActivity was opened
 * with, its link over Tencent IoT Video, the state its last reply carried, and the pages opened
 * from the live view.
 */
class Baby2PlusApp private constructor() {

    /** The monitor's surface is gone: its stream has nothing to draw on. */
    fun onDeviceDestroy() {
        TencentIOT.getInstance().stopStream()
    }

    companion object {
        val instance: Baby2PlusApp by lazy { Baby2PlusApp() }

        var camera: IOTCamera? = null

        /** The link's id, "productId/deviceName", that commands and files go to. */
        var productId: String = ""
            private set

        val deviceName: String
            get() = camera?.deviceName ?: ""

        val deviceId: String
            get() = camera?.deviceId ?: ""

        var secret: String = ""
            private set

        /** The state from the camera's last reply; null until one arrives. */
        var data: Baby2PlusData? = null

        /** The link's last status (TencentIOT.CONNECTED, DISCONNECTED, CONNECTED_FAILED), 0 before any. */
        var status = 0
            private set

        private var connecting = false
        private val statusCallbacks = CopyOnWriteArrayList<TencentIOT.OnDeviceStatusCallback>()
        private val activities = CopyOnWriteArrayList<WeakReference<Activity>>()
        private var currentActivity: WeakReference<Activity>? = null

        fun appContext(): Context = Utils.getApp()

        fun saveDeviceBase(base: String) {
            productId = base
        }

        fun saveSecret(secret: String) {
            this.secret = secret
        }

        /** Keeps a camera reply (a JSON object with REQUEST_CMD) as the current state. */
        fun updateDeviceData(json: String?) {
            if (json.isNullOrEmpty()) return
            try {
                Gson().fromJson(json, Baby2PlusData::class.java)?.let { data = it }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /** The lullabies the camera holds, Music0 to Music5, empty slots left out. */
        fun getLullabyList(): List<String> {
            val d = data ?: return emptyList()
            return listOf(d.Music0, d.Music1, d.Music2, d.Music3, d.Music4, d.Music5).filter { it.isNotEmpty() }
        }

        fun addDeviceStatusCallback(callback: TencentIOT.OnDeviceStatusCallback) {
            if (!statusCallbacks.contains(callback)) statusCallbacks.add(callback)
        }

        fun removeDeviceStatusCallback(callback: TencentIOT.OnDeviceStatusCallback) {
            statusCallbacks.remove(callback)
        }

        /** Opens the link: the P2P info from the server, then the service; each status goes to the callbacks. */
        fun initDevice() {
            val c = camera ?: return
            val name = c.deviceName ?: return
            val product = c.productId ?: return
            if (connecting) return
            connecting = true
            DeviceRequestParams.fetchP2pInfo(name, product) { info ->
                if (info.isEmpty()) {
                    connecting = false
                    onStatus(TencentIOT.CONNECTED_FAILED)
                    return@fetchP2pInfo
                }
                TencentIOT.getInstance().startService(appContext(), c.deviceId ?: "", product, name, info) {
                    connecting = false
                    onStatus(it)
                }
            }
        }

        private fun onStatus(code: Int) {
            status = code
            for (callback in statusCallbacks) callback.status(code)
        }

        /** Closes the link; the callbacks stay for the next one. */
        fun resetConnection() {
            connecting = false
            status = 0
            TencentIOT.getInstance().stopService(productId)
        }

        fun reconnect() {
            resetConnection()
            initDevice()
        }

        /** Back from the background: a link that is not up is opened again. */
        fun onForeground() {
            if (status != TencentIOT.CONNECTED && !connecting) reconnect()
        }

        /** The pages are closed: the link, the state and the callbacks go. */
        fun disconnect() {
            resetConnection()
            data = null
            statusCallbacks.clear()
        }

        /**
         * The SD-card playback page. This module has none of its own; baby2's plays the record of
         * the same kind of camera over the same link once Baby2App holds this camera.
         */
        fun playBackPage(): Class<*> {
            Baby2App.camera = camera
            Baby2App.saveDeviceBase(productId)
            Baby2App.saveSecret(secret)
            return Baby2PlayBackActivity::class.java
        }

        fun release() {
            TencentIOT.getInstance().stopStream()
            data = null
        }

        fun setCurrentActivity(activity: Activity) {
            currentActivity = WeakReference(activity)
        }

        fun addActivity(activity: Activity) {
            activities.removeAll { it.get() == null || it.get() == activity }
            activities.add(WeakReference(activity))
        }

        /** Closes the pages opened from the live view (each that called addActivity). */
        fun backToMain() {
            for (ref in activities) ref.get()?.takeIf { !it.isFinishing }?.finish()
            activities.clear()
        }
    }
}
