/*
 * Response model holding a nullable list of shared-device entries, each carrying device identity,
 * bind times, permission flags and user details.
 */
package com.bridarex.device_share.data

import com.bridarex.baselib.bean.BaseBean

class ShareNewManageData : BaseBean() {

    var data: List<DataBean>? = null

    /**
     * Permission and video fields are plain Ints defaulting to 0, and deviceName is typed Any?, so
     * it takes a value of any type.
     */
    class DataBean {
         var bindTime: String? = null
         var deviceId: String? = null
         var deviceName: Any? = null
         var deviceType = 0
        // Never hands out or stores null; falls back to an empty string
        var img: String? = null
             get() = field ?: ""
             set(value) {
                 field = value ?: ""
             }
         /**
          * Held as a Long defaulting to 0, unlike bindTime, which is a nullable string.
          */
         var lastBindTime: Long = 0
         var permissionAudio = 0
         var permissionControl = 0
         var permissionPush = 0
         var permissionReview = 0
         var permissionStatus = 0
         var phone: String? = null
         var realVideo = 0
         var settings: String? = null
         var shareName: String? = null
         var uId: String? = null
         var userName: String? = null
         var wonderfulVideo = 0
    }
}
