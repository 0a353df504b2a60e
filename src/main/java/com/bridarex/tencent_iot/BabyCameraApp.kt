package com.bridarex.tencent_iot

import android.app.Activity
import android.content.Context
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.tencent_iot.data.BabyCameraData
import com.bridarex.tencent_iot.device.IOTCamera
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A baby camera on Tencent IoT Video while its module's pages are open: the camera the module's
 * main page was opened with, its link, the state its last reply carried (as [dataClass]), and the
 * pages opened from the live view. Each camera module's App companion is one of these.
 */
open class BabyCameraApp<D : BabyCameraData>(private val dataClass: Class<D>) {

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
    var data: D? = null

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
            Gson().fromJson(json, dataClass)?.let { data = it }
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

    /** Hands this camera's link to another module's pages that serve this camera too. */
    fun lendTo(other: BabyCameraApp<*>) {
        other.camera = camera
        other.saveDeviceBase(productId)
        other.saveSecret(secret)
    }
}
