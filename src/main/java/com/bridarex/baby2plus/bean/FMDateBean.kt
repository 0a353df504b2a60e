/*
 * Wraps a nullable, reassignable list of FMBean items under data.
 */
package com.bridarex.baby2plus.bean

import com.bridarex.baselib.bean.BaseBean

class FMDateBean:BaseBean(){
    var data: List<FMBean>? = null
}
