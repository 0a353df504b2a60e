/*
 * Extends BaseBean with a nullable FMDataInfo list that, unlike FMAlbumData's, is publicly
 * settable.
 */
package com.bridarex.happy_music.data

import com.bridarex.baselib.bean.BaseBean

class FMData : BaseBean() {
    var data: MutableList<FMDataInfo>? = null
}
