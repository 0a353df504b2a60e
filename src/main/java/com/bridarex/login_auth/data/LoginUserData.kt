/*
 * Carries the user record nested in LoginData; all fourteen fields are nullable strings, so
 * callers must handle absent values, even for time-named fields kept as text.
 */
package com.bridarex.login_auth.data

data class LoginUserData(
    val appType: String?,
    val createTime: String?,
    val getuiRegisterId: String?,
    val img: String?,
    val keyInfo: String?,
    val memberExpirationTime: String?,
    val model: String?,
    val phone: String?,
    val phoneType: String?,
    val registerId: String?,
    val status: String?,
    val updateTime: String?,
    val userId: String?,
    val userName: String?
)
