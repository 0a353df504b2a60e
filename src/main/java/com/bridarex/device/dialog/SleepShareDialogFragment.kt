/*
 * Shows a bottom share sheet with a preview of the image whose path arrives in the `imgPath`
 * argument, plus two share actions and a cancel action. Each action calls the ShareListener and
 * then dismisses. Callers use `newInstance`, which stores the path and puts the listener in a
 * companion field shared by all instances, then call `showDialog`. `onAttach` caches the activity,
 * `onCreateDialog` builds the view, and `onStart` positions the window. `ownListener` records
 * which listener this fragment installed, so `onDestroy` clears the shared field only when it
 * still holds that listener.
 */
package com.bridarex.device.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bridarex.baselib.util.GlideImageLoader
import com.bridarex.device.R

class SleepShareDialogFragment : DialogFragment() {
    private var activity: Activity? = null
    private var imagePath: String? = null
    /**
     * Set by `newInstance`. It is compared by identity in `onDestroy`, so a listener installed
     * later for another fragment survives this one's destruction.
     */
    private var ownListener: ShareListener? = null


    /**
     * Any exception from `show` is caught and not rethrown. Callers get no signal when the sheet
     * fails to appear.
     */
    public fun showDialog(fm: FragmentManager) {
        try {
            this.show(fm, "SleepRecordShareFragment")
        } catch (e: Exception) {
            "show SleepRecordShare error:$e"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared listener only if no newer fragment has replaced it.
        if (listener === ownListener) listener = null
        ownListener = null
        activity = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.activity = this.getActivity()
    }

    override fun onStart() {
        super.onStart()
        val dialog = this.getDialog()
        if(dialog != null) {
            val window = dialog.getWindow()
            if(window != null) {
                // Gives the window a transparent background and pins it to the bottom. The size
                // and gravity are applied only when an activity was cached in `onAttach`.
                window.setBackgroundDrawable(ColorDrawable(0))
                val dm = DisplayMetrics()
                if (activity != null) {
                    activity!!.getWindowManager().getDefaultDisplay().getMetrics(dm)
                    val params = window.getAttributes()
                    params.gravity = Gravity.BOTTOM
                    params.width = -1
                    params.height = -2
                    window.setAttributes(params)
                }
            }

        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing key yields "", and so does a null stored value. In both cases the preview
        // image is skipped below.
        imagePath = this.arguments?.getString("imgPath", "")
        val builder = AlertDialog.Builder(activity)
        val view = layoutInflater.inflate(R.layout.dialog_fragment_baby_sleep_share, null)
        builder.setView(view)
        val shareWechat = view.findViewById<TextView>(R.id.shareWechat)
        val shareFriend = view.findViewById<TextView>(R.id.shareFriend)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        val sharePic = view.findViewById<ImageView>(R.id.sharePicIv)
        if (imagePath?.isNotEmpty() == true) GlideImageLoader.loadRoundedImage(
            activity,
            imagePath,
            10,
            sharePic
        )
        // The listener is called before `dismiss`, with "" instead of a null path. With no
        // listener set, the button only dismisses.
        shareWechat.setOnClickListener { listener?.onWechatShare(imagePath ?: ""); dismiss() }
        shareFriend.setOnClickListener { listener?.onFriendShare(imagePath ?: ""); dismiss() }
        cancel.setOnClickListener { listener?.onCancel(); dismiss() }
        return builder.show()
    }
    companion object {
        /**
         * Shared by every instance. Each `newInstance` call overwrites it, so only the most recent
         * listener is notified.
         */
        private var listener: ShareListener? = null
        fun newInstance(imgPath: String?, listener: ShareListener?): SleepShareDialogFragment {
            val args = Bundle().apply {
                putString("imgPath", imgPath)
            }
            return SleepShareDialogFragment().apply {
                arguments = args
                SleepShareDialogFragment.listener = listener
                ownListener = listener
            }
        }
    }

    interface ShareListener {
        fun onWechatShare(imgPath: String)
        fun onFriendShare(imgPath: String)
        fun onCancel()
    }
}
