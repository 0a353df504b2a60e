package com.bridarex.cn.aiothd.bean

import com.bridarex.baselib.bean.BaseBean

/**
 * The scenes (rooms) a device can be placed in (user/scene/list).
 */
class SceneData : BaseBean() {
    var data: List<SceneDataInfo> = ArrayList()

    fun is_success(): Int = getIs_success()
}
