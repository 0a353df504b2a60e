/*
 * Waits 100 ms, then shows a centered toast: the success text when the file size is positive,
 * otherwise the failure text.
 */
package com.bridarex.baby4.activity

import com.bridarex.baby4.R
import com.bridarex.baselib.util.ToastUtil
import kotlinx.coroutines.delay

internal suspend fun Baby4PlayBackActivity.announceRecordResult(filesSize: Long) {
    delay(100)
    val messageRes = if (filesSize > 0) R.string.toast_record_ok else R.string.toast_record_fail
    ToastUtil.showCenter(this, getString(messageRes))
}
