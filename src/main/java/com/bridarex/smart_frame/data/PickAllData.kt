/*
 * Gson response wrapper: a PickData list plus an integer flag read from the JSON key is_success.
 */
package com.bridarex.smart_frame.data

import com.google.gson.annotations.SerializedName

data class PickAllData(
    val data: List<PickData>,
    @SerializedName("is_success")
    val isSuccess: Int
)
