/*
 * Asks the server for OTA version info for the device stored on the activity and updates page
 * state on the main thread. A success that carries data and a message other than the localized
 * no-new-version text stores otaInfo and latestVersion, then calls setLoading(false).
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.R
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.activity.MagicBoxFirmwareUpdateActivity.PageState
import coroutine.withMain
import resource.ResourceUtils
import response.ResponseChecker
import version.VersionUtils

/**
 * Fetch the OTA version for [hwType] and update the page with the result: a successful response
 * carrying a new version stores it, a failed response shows [PageState.GET_VERSION_FAILED].
 */
suspend fun MagicBoxFirmwareUpdateActivity.loadOtaVersion(hwType: Int) {
    // With no device data, type 0 and an empty id are still sent in the request.
    val type = deviceData()?.deviceType ?: 0
    val id = deviceData()?.deviceId ?: ""
    val response = MagicBoxHttpUtils.otaVersion(type, id, hwType)
    if (response == null) {
        withMain {
            updatePageState(PageState.GET_VERSION_FAILED)
        }
        return
    }
    response.let {
        if (ResponseChecker.isSuccess(it)) {
            val data = it.data
            // No new version is detected by matching the server message against the app's
            // localized string, so a success that has data but carries that exact message still
            // takes the else branch.
            if (data != null && ResourceUtils.getStringById(R.string.dialog_no_new_version) != it.message) {
                otaInfo = data
                latestVersion = VersionUtils.formatVersionNum(data.versionNum)
                withMain {
                    setLoading(false)
                }
            } else {
                withMain {
                    setLoading(true)
                }
            }
        } else {
            withMain {
                updatePageState(PageState.GET_VERSION_FAILED)
            }
        }
    }
}
