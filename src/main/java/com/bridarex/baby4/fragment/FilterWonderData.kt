/*
 * Looks at the first limit entries in turn. For each entry that has info items, it decrypts the
 * thumbnail of the last item and passes the result, with its index, to addWonderItem.
 */
package com.bridarex.baby4.fragment

import com.bridarex.baby2new.data.Baby2NewMarvellousBean
import com.bridarex.baselib.util.SimFileUtils
import app.config.AppConstants

fun Baby4DeviceFragment.filterWonderData(
    limit: Int,
    data: List<Baby2NewMarvellousBean.DataBeanX.DataBean>,
) {
    // data must hold at least limit entries, or indexing throws.
    for (i in 0 until limit) {
        // An entry with empty info is skipped, so no callback runs for its index.
        if (data[i].info.size <= 0) continue
        val last = data[i].info.size - 1
        val thumbnail = data[i].info[last].thumbnail
        val secret = data[i].info[last].secretName
        val deviceId = getCamera()?.deviceId.orEmpty()
        SimFileUtils.setImageDecrypt(
            activity,
            AppConstants.IMAGE_DIR,
            deviceId,
            thumbnail,
            secret
        ) { s ->
            addWonderItem(i, limit, s)
        }
    }
}
