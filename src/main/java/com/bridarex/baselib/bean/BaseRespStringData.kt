/*
 * Response bean extending BaseBean with a single nullable String payload.
 */
package com.bridarex.baselib.bean

import java.io.Serializable

data class BaseRespStringData(var data: String?) : BaseBean(), Serializable
