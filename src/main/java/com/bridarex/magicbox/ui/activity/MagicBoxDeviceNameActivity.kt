/*
 * Lets the user rename a device and returns the updated device to the screen that opened it. The
 * device arrives as a serialized DeviceData under "deviceData" and is kept in deviceData, which
 * deviceUpdate reads. Its current name, or a default, fills a length-limited field with a live
 * counter. The title bar's right button, after a confirm dialog, sends the trimmed name to the
 * server, and only a successful response writes the name back and closes the screen.
 */
package com.bridarex.magicbox.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.dialog.ConfirmDialog
import app.input.MaxLengthInputFilter
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.widget.ClearEditText
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.app.bindView
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.utils.IntentHelper
import coroutine.withIO
import coroutine.withMain
import ext.applyStyle
import response.isSuccessful
import ext.squircleShape
import kotlinx.coroutines.launch
import ext.applyStatusBarPadding

class MagicBoxDeviceNameActivity : BaseMagicBoxActivity() {

    /**
     * Null when the bundle has no DeviceData; deviceUpdate then sends device type 0 and an empty
     * device id.
     */
    var deviceData: DeviceData? = null

    private val titleBar by bindView<TitleBar>(R.id.titleBar)
    private val nameInput by bindView<ClearEditText>(R.id.inputName)
    private val limitTextView by bindView<TextView>(R.id.limitNameSizeTv)
    /**
     * Shared by the input filter and the counter text, so the field and the "n/18" label agree.
     */
    private val maxLength = 18

    override fun getLayoutId(): Int {
        return R.layout.magic_box_device_name_activity
    }


    override fun initData() {

        // The safe cast gives null, not an exception, when the extra is missing or of another
        // type.
        deviceData = getBundle()?.getSerializable("deviceData") as? DeviceData


        // Uses the default name resource when there is no device or the device has no name.
        nameInput?.setText(deviceData?.deviceName ?: getString(R.string.dev_default_name_magic_box))
    }

    override fun initView() {
        // Assigning the array replaces any filters the layout may have set on this field.
        nameInput?.filters = arrayOf(MaxLengthInputFilter(maxLength, this))
        getRootLayout()?.applyStatusBarPadding()
        titleBar?.applyStyle()
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {

            override fun onLeftClick(titleBar: TitleBar?) {
                super.onLeftClick(titleBar)
                onBackClick()
            }

            override fun onRightClick(bar: TitleBar?) {
                super.onRightClick(bar)
                // Trimmed, so a name of only spaces counts as empty and the button does nothing.
                val inputName = nameInput.text?.toString()?.trim() ?: ""

                if (inputName.isEmpty()) {
                    return
                }
                // The request runs only from onConfirm; cancelling leaves the name and screen
                // unchanged.
                ConfirmDialog.show(
                    getContext(),
                    getString(R.string.dialog_modify_dev_name_title),
                    getString(R.string.dialog_modify_dev_name_content),
                    getString(R.string.dialog_modify_dev_name_cancel),
                    getString(R.string.common_confirm),
                    onConfirm = {
                        deviceUpdate(inputName)
                    })
            }
        })
        initNameCounter()
    }

    fun deviceUpdate(inputName: String) {
        showLoading()
        lifecycleScope.launch {
            withIO {
                val deviceId = deviceData?.deviceId ?: ""
                // Runs inside withIO, so the network call stays off the main thread.
                val response = MagicBoxHttpUtils.setupDeviceParams(deviceData?.deviceType ?: 0, deviceId, deviceData?.styleId.toString(), deviceData?.textStyleId.toString(), inputName)
                // Called before the response is checked, so loading ends on success, failure and a
                // null response alike.
                hideLoading()
                // A null response shows no toast, sets no result and keeps the screen open.
                response?.let {
                    if (it.isSuccessful()) {
                        ToastUtil.showWithIcon(getContext(), it.message)
                        // Result and finish run on the main thread; the caller gets deviceData,
                        // with the new name, back under the same "deviceData" key.
                        withMain {
                            deviceData?.deviceName = inputName
                            val intent = Intent()
                            intent.putExtra("deviceData", deviceData)
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                    } else {
                        // On failure the server message is shown and the user can edit and try
                        // again.
                        ToastUtil.showCenter(getContext(), it.message)
                    }
                }
            }

        }
    }

    @SuppressLint("SetTextI18n")
    private fun initNameCounter() {
        // The first count uses trimmed text, while onTextChanged counts the raw text; with "Box "
        // this shows 3/18 until the next edit.
        val str = nameInput.text?.toString()?.trim() ?: ""
        limitTextView?.setText("${str.length}/$maxLength")
        nameInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                limitTextView?.setText("${s?.length}/$maxLength")
                // An empty field styles the right button as inactive, matching the empty check in
                // onRightClick.
                if (s.isNullOrEmpty()) {
                    titleBar?.rightView?.setTextColor(getColor(R.color.basis_gray))
                    titleBar?.rightView?.squircleShape(false)
                } else {
                    titleBar?.rightView?.setTextColor(getColor(R.color.app_color))
                    titleBar?.rightView?.squircleShape(true)
                }
            }

            override fun afterTextChanged(s: Editable?) {
                if (s?.isNotEmpty() == true) {
                    // Deleting edits s and fires the watcher again, so each leading space of a
                    // pasted "  a" is removed in turn.
                    if (s[0] == ' ') {
                        s.delete(0, 1)
                    }
                }
            }
        })
    }
    companion object {
        /**
         * Puts deviceData under the same "deviceData" key initData reads, and opens this screen
         * for a result with activityCallback.
         */
        fun start(deviceData: DeviceData?, activity: BaseMagicBoxActivity, activityCallback: BaseMagicBoxActivity.ActivityResultListener) {
            val intent = Bundle()
            intent.putSerializable("deviceData", deviceData)
            IntentHelper.startActivityForResult(intent, MagicBoxDeviceNameActivity::class.java, activity, activityCallback)
        }
    }
}
