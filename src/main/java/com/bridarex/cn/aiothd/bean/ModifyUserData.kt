package com.bridarex.cn.aiothd.bean

import com.bridarex.login_auth.data.LoginUserData

/**
 * The answer to a profile change (nickname, head portrait): the account as it is now.
 */
class ModifyUserData(val is_success: Int, val msg: String?, val data: LoginUserData?)
