package com.bridarex.baby3.data

import com.bridarex.tencent_iot.data.BabyCameraData

/** The state of the baby camera of type 33 as its replies carry it. */
class Baby3Data : BabyCameraData() {
    var MI48_IMG_SHOW: String = ""
    var QUILT_COVER_SENSE: String = ""
    var QUILT_COVER_NOTIFY: String = ""
    var QUILT_COVER: String = ""
    var BODY_TEMP_NOTIFY: String = ""
    var BODY_TEMP_DISTANCE_ACTIVITY: String = ""
    var BODY_TEMP_DISTANCE: String = ""
    var BODY_TEMP: String = ""
    /** Room temperature and humidity as the calibration page shows them ("0" before a reply). */
    var temp: String = "0"
    var humi: String = "0"
    var SPIT_SENSE: String = ""
    var SPIT_NOTIFY: String = ""
    var SPIT: String = ""
}
