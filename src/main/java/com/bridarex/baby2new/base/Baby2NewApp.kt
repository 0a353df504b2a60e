package com.bridarex.baby2new.base

import com.bridarex.baby2new.data.Baby2NewData
import com.bridarex.tencent_iot.BabyCameraApp

/**
 * The baby camera of types 34 and 38 while its pages are open: the camera Baby2NewMainActivity was
 * opened with, its link over Tencent IoT Video, the state its last reply carried, and the pages
 * opened from the live view.
 */
class Baby2NewApp private constructor() {
    companion object : BabyCameraApp<Baby2NewData>(Baby2NewData::class.java)
}
