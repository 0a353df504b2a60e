/*
 * Wraps one non-null WebsocketData as the data payload of a serializable BaseBean response.
 */
package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable

data class WebsocketRespData(
    val data: WebsocketData
) : BaseBean(), Serializable
