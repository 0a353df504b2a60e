/*
 * Gson-mapped response wrapper: the is_success JSON field fills isSuccess, and equality, hash and
 * text form use isSuccess and msg.
 */
package com.bridarex.time_diary.http

import com.google.gson.annotations.SerializedName

class TimeDiaryBaseData {
    @SerializedName("is_success")
    var isSuccess: Int = 0
    val is_success: Int get() = isSuccess
    /**
     * lateinit: reading msg, including through equals, hashCode or toString, throws until Gson or
     * a caller sets it.
     */
    lateinit var msg: String
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimeDiaryBaseData) return false
        if (this.isSuccess != other.isSuccess) return false
        if (this.msg != other.msg) return false
        return true
    }

    override fun hashCode(): Int {
        var result = isSuccess.hashCode()
        result = 31 * result + msg.hashCode()
        return result
    }

    override fun toString(): String {
        return "TimeDiaryBaseData(is_success=$isSuccess, msg=$msg)"
    }

}
