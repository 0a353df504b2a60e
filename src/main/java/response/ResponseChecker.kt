package response

import com.bridarex.baselib.bean.BaseBean

/** Reads the app's reply envelope: is_success 1 is a success, 500713 a sign-in that ran out. */
object ResponseChecker {
    fun isSuccess(bean: BaseBean?): Boolean = bean != null && bean.is_success == 1

    fun needRelogin(bean: BaseBean?): Boolean = bean != null && bean.is_success == 500713

    fun check(bean: BaseBean?): Boolean = isSuccess(bean)
}

fun BaseBean.isSuccess(): Boolean = ResponseChecker.isSuccess(this)

fun BaseBean.isSuccessful(): Boolean = ResponseChecker.isSuccess(this)

fun isResponseOk(bean: BaseBean?): Boolean = ResponseChecker.isSuccess(bean)
