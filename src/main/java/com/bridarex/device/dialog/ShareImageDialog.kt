/*
 * newInstance puts the file path in the fragment's arguments and keeps the listener in a plain
 * field. onCreateDialog reads the path back, inflates the sheet and wraps it in an AlertDialog.
 * Each share button closes the sheet first and then hands the path to the listener. With a null
 * listener, every button only closes the sheet.
 */
package com.bridarex.device.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bridarex.device.R

/**
 * The web page's share sheet for a screenshot it saved: WeChat friends, Moments or cancel. The
 * listener gets the picture's path; the sheet closes on any choice.
 */
class ShareImageDialog : DialogFragment() {

    interface OnShareListener {
        fun onShareWechat(filePath: String)
        fun onShareMoment(filePath: String)
    }

    private var listener: OnShareListener? = null

    companion object {
        private const val PATH = "path"

        @JvmStatic
        fun newInstance(filePath: String, listener: OnShareListener?): ShareImageDialog =
            ShareImageDialog().apply {
                arguments = Bundle().apply { putString(PATH, filePath) }
                this.listener = listener
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing argument becomes an empty string, so the listener always gets a non-null path.
        val path = arguments?.getString(PATH).orEmpty()
        val view = layoutInflater.inflate(R.layout.dialog_share_image, null)
        view.findViewById<View>(R.id.shareWechat).setOnClickListener {
            dismiss()
            listener?.onShareWechat(path)
        }
        view.findViewById<View>(R.id.shareMoment).setOnClickListener {
            dismiss()
            listener?.onShareMoment(path)
        }
        view.findViewById<View>(R.id.shareCancel).setOnClickListener { dismiss() }
        return AlertDialog.Builder(requireContext()).setView(view).create()
    }

    fun showDialog(manager: FragmentManager?) {
        // A null manager shows nothing. Otherwise the fragment is added under the tag given to
        // show.
        manager ?: return
        show(manager, "ShareImageDialog")
    }
}
