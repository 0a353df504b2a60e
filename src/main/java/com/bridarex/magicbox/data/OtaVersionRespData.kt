/*
 * BaseBean response whose data is nullable, so readers must handle a missing OtaVersionData.
 */
package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable

data class OtaVersionRespData(val data: OtaVersionData?) : BaseBean(), Serializable
