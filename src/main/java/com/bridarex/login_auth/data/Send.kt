/*
 * Pairs an integer success flag with a message that, unlike LoginData's, is non-null.
 */
package com.bridarex.login_auth.data

data class Send(
    val is_success: Int,
    val msg: String
)
