package com.bridarex.feed_diary.base

import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.feed_diary.R

/**
 * Base of the care diary's screens (adding a baby, the Record* screens): the signed-in user and
 * what a request to the diary's server ends with. A saved record closes the screen; the Feed tab
 * loads the day's records again when it comes back.
 */
open class DiaryActivity : BaseActivity2() {

    /** The signed-in user, who owns or last changes a record. */
    fun currentUserId(): String = SpUtils.getString(this, "USERUID") ?: ""

    /** The server took the record: the screen closes. */
    fun onRecordSaved() {
        hideLoading()
        finish()
    }

    /** The server did what was asked and says so: its word is shown and the screen closes. */
    fun showSuccessMsg(msg: String?) {
        ToastUtil.showCenter(this, msg)
        onRecordSaved()
    }

    /** The server refused: its word is shown and the screen stays. */
    fun showMessage(msg: String?) {
        hideLoading()
        ToastUtil.showCenter(this, msg)
    }

    /** The request did not reach the server. */
    fun onRequestFailed() {
        showMessage(getString(R.string.no_net))
    }
}
