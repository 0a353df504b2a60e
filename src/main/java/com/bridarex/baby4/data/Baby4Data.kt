package com.bridarex.baby4.data

import com.bridarex.tencent_iot.data.BabyCameraData

/** The state of the baby camera of type 37 as its replies carry it. */
class Baby4Data : BabyCameraData() {
    /** Room temperature and humidity as the calibration page shows them ("0" before a reply). */
    var temp: String = "0"
    var humi: String = "0"
    var TRACK_ENABLE: String = ""
    var DRAW_MASK: String = ""
}
