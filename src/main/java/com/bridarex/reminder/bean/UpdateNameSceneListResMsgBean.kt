/*
 * One scene entry with its id, name and creation time, plus a checked flag that starts false.
 */
package com.bridarex.reminder.bean

import com.bridarex.baselib.bean.BaseBean

class UpdateNameSceneListResMsgBean : BaseBean() {

    var createTime: String? = null

    var sceneId: String? = null

    var isChecked: Boolean = false

    var sceneName: String? = null
}
