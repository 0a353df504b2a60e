package com.bridarex.baby3.base

import com.bridarex.baby2.activity.Baby2MessagePlayerActivity
import com.bridarex.baby2.activity.Baby2PlayBackActivity
import com.bridarex.baby2.activity.Baby2SongPlayerActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby3.data.Baby3Data
import com.bridarex.tencent_iot.BabyCameraApp

/**
 * The baby camera of type 33 while its pages are open: the camera Baby3MainActivity was opened
 * with, its link over Tencent IoT Video, the state its last reply carried, and the pages opened
 * from the live view.
 */
class Baby3App private constructor() {
    companion object : BabyCameraApp<Baby3Data>(Baby3Data::class.java) {
        /**
         * The SD-card playback page. This module has none of its own; baby2's plays the record of
         * the same kind of camera over the same link once Baby2App holds this camera.
         */
        fun playBackPage(): Class<*> {
            lendTo(Baby2App)
            return Baby2PlayBackActivity::class.java
        }

        /** The message tab's clip player: baby2's, on this camera, as the playback page. */
        fun messagePlayerPage(): Class<*> {
            lendTo(Baby2App)
            return Baby2MessagePlayerActivity::class.java
        }

        /** The song player the lullaby pages open: baby2's, on this camera, as the playback page. */
        fun songPlayerPage(): Class<*> {
            lendTo(Baby2App)
            return Baby2SongPlayerActivity::class.java
        }
    }
}
