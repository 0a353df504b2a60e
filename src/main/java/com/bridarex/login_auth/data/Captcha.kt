/*
 * Holds five nullable captcha strings; every field is var, so values can be reassigned after
 * construction.
 */
package com.bridarex.login_auth.data

data class Captcha(
    var captcha_id:String?,
    var captcha_output:String?,
    var gen_time:String?,
    var lot_number:String?,
    var pass_token:String?

)
