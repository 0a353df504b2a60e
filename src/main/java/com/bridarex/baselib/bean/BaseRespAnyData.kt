/*
 * Response bean extending BaseBean with one nullable payload of any type.
 */
package com.bridarex.baselib.bean

import java.io.Serializable

data class BaseRespAnyData(var data: Any?) : BaseBean(), Serializable
