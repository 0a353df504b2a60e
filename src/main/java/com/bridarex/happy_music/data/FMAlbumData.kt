/*
 * Extends BaseBean with a nullable FMAlbumInfo list that only this class can reassign.
 */
package com.bridarex.happy_music.data

import com.bridarex.baselib.bean.BaseBean

class FMAlbumData : BaseBean() {
    var data: MutableList<FMAlbumInfo>? = null
        private set
}
