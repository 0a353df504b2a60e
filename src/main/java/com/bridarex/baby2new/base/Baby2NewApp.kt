package com.bridarex.baby2new.base

import com.bridarex.baby2.activity.Baby2SongPlayerActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2new.data.Baby2NewData
import com.bridarex.tencent_iot.BabyCameraApp

/**
 * The baby camera of types 34 and 38 while its pages are open: the camera Baby2NewMainActivity was
 * opened with, its link over Tencent IoT Video, the state its last reply carried, and the pages
 * opened from the live view.
 */
class Baby2NewApp private constructor() {
    companion object : BabyCameraApp<Baby2NewData>(Baby2NewData::class.java) {
        /** The song player the lullaby page opens: baby2's, on this camera, as baby2plus and baby3 do. */
        fun songPlayerPage(): Class<*> {
            lendTo(Baby2App)
            return Baby2SongPlayerActivity::class.java
        }
    }
}
