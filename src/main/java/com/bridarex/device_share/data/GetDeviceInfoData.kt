/*
 * Response model pairing a cloud time string with a nullable list of device entries.
 */
package com.bridarex.device_share.data

import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.DataBean

class GetDeviceInfoData : BaseBean() {

    var cloudTime: String? = null

    var data: List<DataBean>? = null

}
