/*
 * Holds a user's membership state; memberExpirationTime is declared in the class body, so equals,
 * copy and toString skip it, and its getter reformats the stored text on every read.
 */
package com.bridarex.vip.data

data class UserVipData(
    val isMemberExpiration: Boolean,
    val phone: String,
    val systemTimestamp: String,
    val userId: String
) {
    /**
     * 会员截至时间（含空格时只取日期部分，并把'-'换成'/'）
     */
    var memberExpirationTime: String? = null
    get() =  if(field != null && !field.isNullOrEmpty()){
        // For example "yyyy-MM-dd HH:mm" becomes "yyyy/MM/dd"; null, empty or space-free values
        // come back unchanged.
        if(field!!.contains(" ")){
            val list = field!!.split(" ")
            if (list[0].contains("-")){
                list[0].replace("-","/")
            }else{
                list[0]
            }
        }else{
            field
        }
    }else{
        field
    }
}
