/*
 * Response bean extending BaseBean with a single non-null Boolean payload.
 */
package com.bridarex.baselib.bean

import java.io.Serializable

data class BaseRespBoolData(var data: Boolean) : BaseBean(), Serializable
