package com.bridarex.baby2plus.base

import com.bridarex.baby2.activity.Baby2PlayBackActivity
import com.bridarex.baby2.activity.Baby2SongPlayerActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2plus.data.Baby2PlusData
import com.bridarex.tencent_iot.BabyCameraApp
import com.bridarex.tencent_iot.TencentIOT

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

    companion object : BabyCameraApp<Baby2PlusData>(Baby2PlusData::class.java) {
        val instance: Baby2PlusApp by lazy { Baby2PlusApp() }

        /**
         * The SD-card playback page. This module has none of its own; baby2's plays the record of
         * the same kind of camera over the same link once Baby2App holds this camera.
         */
        fun playBackPage(): Class<*> {
            lendTo(Baby2App)
            return Baby2PlayBackActivity::class.java
        }

        /** The song player the lullaby pages open: baby2's, on this camera, as the playback page. */
        fun songPlayerPage(): Class<*> {
            lendTo(Baby2App)
            return Baby2SongPlayerActivity::class.java
        }
    }
}
