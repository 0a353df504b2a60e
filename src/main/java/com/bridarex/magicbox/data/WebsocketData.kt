/*
 * Holds a session ID, a WebSocket URL and an expiresAt Long; none of the fields may be null.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class WebsocketData(
    val sessionId: String,
    val wsUrl: String,
    val expiresAt: Long
) : Serializable
