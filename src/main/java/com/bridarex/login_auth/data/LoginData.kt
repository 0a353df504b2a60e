/*
 * Wraps a login response: non-null user data, an optional message and an integer success flag.
 */
package com.bridarex.login_auth.data

data class LoginData(
    val data: LoginUserData,
    val msg: String?,
    val is_success: Int
)
