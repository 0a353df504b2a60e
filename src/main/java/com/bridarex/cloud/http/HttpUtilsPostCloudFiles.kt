/*
 * Posts params to url, parses the reply as CloudBackup and gives its data to onSuccess; a failed
 * request goes to HttpUtils.handleFailure, which receives onFailed.
 */
package com.bridarex.cloud.http

import android.content.Context

import com.google.gson.Gson
import com.bridarex.cloud.data.CloudBackup
import com.bridarex.cloud.data.CloudBackupData

suspend fun postCloudFiles(
    url: String, params: HashMap<String, String>,
    onSuccess: (CloudBackupData) -> Unit, context: Context, onFailed: () -> Unit
) {
    val result = HttpUtils.request(url, params, true)
    if (result.isSuccess) {
        // The reply text is parsed as it is; nothing here decodes it.
        val base64 = result.getOrThrow()
        Gson().fromJson(base64, CloudBackup::class.java).let {
            val data = it.data
            onSuccess.invoke(data)

        }
    }
    result.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)

    }

}
