/*
 * show keeps one flag per device id in its own preference store and builds a CommonDialog from the
 * application's string resources. The flag is written before the dialog appears, so a prompt that
 * is cancelled or dismissed is not offered again for that device.
 */
package com.bridarex.device.tencent

import android.app.Dialog
import androidx.fragment.app.FragmentManager
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.device.R
import listener.DialogActionListener

/**
 * The live view's prompt to set up the camera's smart care: shown once a camera, its confirm button
 * opens the page the caller names.
 */
object BabyTencentAISettingDialog {

    private const val SHOWN = "BabyTencentAISettingDialog"

    @JvmStatic
    fun show(manager: FragmentManager?, ageInMonths: Int, deviceId: String?, onSetting: () -> Unit) {
        // A null device id gives the key shown_null, and every null id shares that key.
        val key = "shown_$deviceId"
        if (SPUtils.getInstance(SHOWN).getBoolean(key)) return
        // The activity comes from the manager's first fragment. With no manager, no fragment or a
        // fragment without an activity, the method returns before setting the flag, so a later
        // call can still show the prompt.
        val activity = manager?.fragments?.firstOrNull()?.activity ?: return
        SPUtils.getInstance(SHOWN).put(key, true)
        val resources = Utils.getApp().resources
        CommonDialog(activity)
            .setContent(resources.getString(R.string.babypro2_setting_ai))
            .setCancelText(resources.getString(R.string.Cancel))
            .setConfirmText(resources.getString(R.string.confirm))
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                // The dialog is dismissed before onSetting runs.
                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    onSetting()
                }
            })
            .show()
    }
}
