package com.bridarex.baby2.base

import com.bridarex.baby2.data.Baby2Data
import com.bridarex.tencent_iot.BabyCameraApp
import com.bridarex.tencent_iot.TencentIOT

/**
 * The baby camera of type 30 while its pages are open: the camera Baby2MainActivity was opened
 * with, its link over Tencent IoT Video, the state its last reply carried, and the pages opened
 * from the live view.
 */
class Baby2App private constructor() {

    /** The monitor's surface is gone: its stream has nothing to draw on. */
    fun onDeviceDestroy() {
        TencentIOT.getInstance().stopStream()
    }

    companion object : BabyCameraApp<Baby2Data>(Baby2Data::class.java) {
        val instance: Baby2App by lazy { Baby2App() }
    }
}
