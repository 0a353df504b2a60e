package com.bridarex.cloud.http

/**
 * Which received invitations to list: those not yet answered (NEW, the InviteType RE_INVITE
 * status) or all of them.
 */
enum class InviteMsgType(val type: Int) {
    ALL(-1),
    NEW(0)
}
