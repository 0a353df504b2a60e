package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.CloudBackup
import com.bridarex.cloud.data.CloudBackupData

internal suspend fun postCloudFilesRequest(url: String, params: HashMap<String, String>,
                             onSuccess: (CloudBackupData) -> Unit, context: Context, onFailed: () -> Unit)
{
    /**
     * 获取同步云端备份文件列表
     */
    HttpUtils.request(url, params, showLoading = true).onSuccess {
        // Requested with showLoading = true. A parse error thrown here escapes to the caller
        // rather than reaching onFailed.
        onSuccess(Gson().fromJson(it, CloudBackup::class.java).data)
    }.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
