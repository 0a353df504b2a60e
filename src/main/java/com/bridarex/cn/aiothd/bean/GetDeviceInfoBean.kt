package com.bridarex.cn.aiothd.bean

import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.DataBean

/**
 * The user's devices, own and shared (bind/bind/getDeviceByUserId), with the server's cloud time.
 */
class GetDeviceInfoBean : BaseBean() {
    val data: MutableList<DataBean>? = null
    val cloudTime: String? = null
}
