package com.bridarex.cloud.http

/**
 * The status of an invitation to share the drive: sent and not yet answered, accepted (the status
 * of an account the drive is shared with), or refused.
 */
enum class InviteType(val type: Int) {
    RE_INVITE(0),
    ACCEPT(1),
    REFUSE(2)
}
