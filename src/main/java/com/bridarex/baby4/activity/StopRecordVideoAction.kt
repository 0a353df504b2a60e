/*
 * After a 100 ms pause, shows a centred toast saying whether the recording succeeded.
 */
package com.bridarex.baby4.activity

import com.bridarex.baby4.R
import com.bridarex.baselib.util.ToastUtil
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun Baby4PlayBackActivity.stopRecordVideoAction(
    filesSize: Long,
) {
    delay(100.milliseconds)
    ToastUtil.showCenter(
        this, if (filesSize > 0) {
            getString(
                R.string.toast_record_ok
            )
        } else {
            getString(R.string.toast_record_fail)
        })

}
