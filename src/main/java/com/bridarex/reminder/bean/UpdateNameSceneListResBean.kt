/*
 * Response bean whose data is a nullable list of scene entries.
 */
package com.bridarex.reminder.bean

import com.bridarex.baselib.bean.BaseBean

class UpdateNameSceneListResBean : BaseBean() {

    var data: List<UpdateNameSceneListResMsgBean>? = null
}
