/*
 * Response model with one read-only nullable attach string, null by default.
 */
package com.bridarex.device_share.data

import com.bridarex.baselib.bean.BaseBean

class ShareToUserData : BaseBean() {

    val attach: String? = null

}
