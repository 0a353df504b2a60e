/*
 * Fetches visitor records from the given URL, parses the response body as a Visitor with Gson and
 * hands its data list to onSuccess, or passes any failure to HttpUtils.handleFailure.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Visitor
import com.bridarex.cloud.data.VisitorData

suspend fun visitorManagerRequest(
    url:String,
    params: HashMap<String,String>,
    onSuccess: (List<VisitorData>) -> Unit,
    context: Context, onFailed: () -> Unit
){
    var httpUtil = HttpUtils
    val result = httpUtil.request(url, params, true)
    result.onSuccess {
        // A response without a data list gives onSuccess an empty list, never null.
        onSuccess(
            Gson().fromJson(
                it,
                Visitor::class.java
            ).data.orEmpty())
    }.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
