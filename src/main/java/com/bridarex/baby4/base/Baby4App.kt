package com.bridarex.baby4.base

import android.app.Activity
import com.bridarex.baby4.data.Baby4Data
import com.bridarex.tencent_iot.BabyCameraApp
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera

/**
 * The baby camera of type 37 while its pages are open: the camera Baby4MainActivity was opened
 * with, its link over Tencent IoT Video, the state its last reply carried, and the pages opened
 * from the live view.
 */
class Baby4App private constructor() {
    companion object : BabyCameraApp<Baby4Data>(Baby4Data::class.java) {
        /** The camera's last state stands for the signed-in device link; null until a reply arrives. */
        fun getAccount(): Baby4Data? = data

        fun getDeviceKey(): String = productId

        /** The live view is back: the stream is released and the link closed shortly after. */
        fun onLiveViewShown() = release()

        fun onLiveViewReady() = disconnect()

        fun setCurrentDevice(device: IOTCamera?) {
            camera = device
        }

        /** While the main page lives, every reply and push of the camera keeps data current. */
        private val messageCallback = object : TencentIOT.OnCommandCallback {
            override fun commandRequest(id: String, requestCmd: String) = updateDeviceData(requestCmd)
            override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {
                if (data != null) updateDeviceData(String(data, 0, minOf(len, data.size)))
            }
            override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}
            override fun onInfoSEI(info: String?) {}
        }

        fun setMessageCallback() = TencentIOT.getInstance().registerCallback(messageCallback)

        fun removeMessageCallback() = TencentIOT.getInstance().unregisterCallback(messageCallback)

        /** The main page is in front again (back from the background): it is the current page, and a dropped link is opened again. */
        fun registerSwitchBackgroundBroadcast(activity: Activity) {
            setCurrentActivity(activity)
            onForeground()
        }
    }
}
