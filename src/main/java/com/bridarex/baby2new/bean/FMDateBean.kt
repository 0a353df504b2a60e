/*
 * Carries a nullable list of FMBean entries; absent data stays null.
 */
package com.bridarex.baby2new.bean

import com.bridarex.baselib.bean.BaseBean

class FMDateBean : BaseBean() {
    var data: List<FMBean>? = null

}
