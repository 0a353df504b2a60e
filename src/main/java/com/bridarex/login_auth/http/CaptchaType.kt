package com.bridarex.login_auth.http

/**
 * What an SMS code is asked for; type is the value sent to user/sms/sendVerify.
 */
enum class CaptchaType(val type: Int) {
    REGISTER(1),
    CHANGE(2),
    NEW_PHONE(3)
}
