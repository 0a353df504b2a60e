package com.bridarex.cn.aiothd.bean

import com.bridarex.baselib.bean.BaseBean

/**
 * The products the user can add (user/hmbb/product/list).
 */
class AddDeviceResBean : BaseBean() {
    var data: List<AddDeviceResMsgBean> = emptyList()
}
