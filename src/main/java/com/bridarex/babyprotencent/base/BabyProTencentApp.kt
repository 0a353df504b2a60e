package com.bridarex.babyprotencent.base

import com.bridarex.baby2.activity.Baby2PlayBackActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.babyprotencent.data.BabyProTencentData
import com.bridarex.tencent_iot.BabyCameraApp

/**
 * The baby camera of type 32 while its pages are open: the camera BabyProTencentMainActivity was
 * opened with, its link over Tencent IoT Video, the state its last reply carried, and the pages
 * opened from the live view.
 */
class BabyProTencentApp private constructor() {
    companion object : BabyCameraApp<BabyProTencentData>(BabyProTencentData::class.java) {
        /**
         * The SD-card playback page. This module has none of its own; baby2's plays the record of
         * the same kind of camera over the same link once Baby2App holds this camera.
         */
        fun playBackPage(): Class<*> {
            lendTo(Baby2App)
            return Baby2PlayBackActivity::class.java
        }

        /** The fence state from the camera's last reply; null until one arrives. */
        fun getFenceInfo(): String? = data?.FENCE
    }
}
