/*
 * Extends BaseBean with a mutable, nullable DataBean list that stays null until assigned.
 */
package com.bridarex.feed_diary.data

import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.DataBean

class GalraRaBean:BaseBean() {
    var data:List<DataBean>?=null
}
