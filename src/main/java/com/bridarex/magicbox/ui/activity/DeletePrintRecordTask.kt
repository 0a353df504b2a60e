/*
 * Deletes the current print record on the server and shows the server's message. On success, it
 * hands the deleted record back to the caller as a result and closes the screen.
 */
package com.bridarex.magicbox.ui.activity

import android.app.Activity
import android.content.Intent
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import response.ResponseChecker

/** 删除打印记录 */
internal suspend fun MagicBoxPrintDetailActivity.deletePrintRecordTask() {
    // A missing printData sends id -1 to the server.
    val id = printData?.id ?: -1L
    val bean = MagicBoxHttpUtils.deletePrintRecord(id)
    if (bean != null) {
        ToastUtil.showCenter(context, bean.message)
        hideLoading()
        if (ResponseChecker.isSuccess(bean)) {
            val intent = Intent()
            intent.putExtra("deletePrintData", printData)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    } else {
        hideLoading()
    }
}
