/*
 * Shares the device in two chained requests: checkShareAccount turns the typed account into a user
 * id, then setShareDevice grants the share with that id. On success the history is saved and the
 * page closes. The loading indicator stays up across both requests, and whichever step ends the
 * chain hides it.
 */
package com.bridarex.device_share.activity

import android.view.View
import android.widget.EditText
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device_share.R
import share2.DeviceShareApi

/**
 * Shares the device with another account: the account is checked (its user id comes back as
 * attach), the share is set with the kind picked on the manage page ("position") as its
 * permission status, and the share is kept in the history. Extras: position, deviceId,
 * deviceName, deviceType.
 */
class DeviceShareSetAccountActivity : BaseActivity2() {

    private var accountEdit: EditText? = null
    /**
     * Sent as the share's permission value; stays 0 when the extra is absent.
     */
    private var position = 0
    private var deviceId = ""
    private var deviceName = ""
    private var deviceType = 0

    override fun getLayoutId(): Int = R.layout.activity_device_share_set_account

    override fun onLayoutInit() {
        super.onLayoutInit()
        // Missing extras leave the defaults, and an empty deviceId then makes every confirm tap do
        // nothing.
        intent?.extras?.let {
            position = it.getInt("position", 0)
            deviceId = it.getString("deviceId").orEmpty()
            deviceName = it.getString("deviceName").orEmpty()
            deviceType = it.getInt("deviceType", 0)
        }
        accountEdit = findViewById(R.id.shareAccountEdit)
        setClickViews(R.id.shareConfirmView)
    }

    override fun onClick(v: View) {
        // The account is trimmed first, so one made only of spaces counts as empty.
        val account = accountEdit?.text?.toString()?.trim().orEmpty()
        // Any other view, an empty account or no device id returns before loading is shown.
        if (v.id != R.id.shareConfirmView || account.isEmpty() || deviceId.isEmpty()) return
        showLoading()
        DeviceShareApi.checkShareAccount(this, account, deviceId, { checked ->
            if (500713 == checked.is_success) {
                // This reply code sends the user to the login page instead of showing an error
                // code.
                hideLoading()
                Router.jumpToLogin(mContext, true, true)
            } else if (1 == checked.is_success && !checked.attach.isNullOrEmpty()) {
                // attach is checked non-empty just above, so the !! cannot fail here.
                share(checked.attach!!, account)
            } else {
                hideLoading()
                ToastUtil.showErrorCode(mContext, checked.is_success)
            }
        }, ::hideLoading)
    }

    private fun share(shareUid: String, account: String) {
        // The six nulls leave the share's other fields unset. A failed request only hides loading,
        // with no message.
        DeviceShareApi.setShareDevice(this, shareUid, account, deviceId, position, null, null, null, null, null, null, { bean ->
            hideLoading()
            if (1 == bean.is_success) {
                // The current time in milliseconds is sent as text, and both outcomes of this save
                // are ignored, so a failed save still shows the toast and closes the page.
                DeviceShareApi.saveShareHistory(this, account, deviceName, deviceType, System.currentTimeMillis().toString(), {}, {})
                ToastUtil.showDefault(mContext, getString(R.string.share_device_done))
                finish()
            } else {
                ToastUtil.showErrorCode(mContext, bean.is_success)
            }
        }, ::hideLoading)
    }
}
