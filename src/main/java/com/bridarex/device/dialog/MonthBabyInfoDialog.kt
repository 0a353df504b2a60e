/*
 * Presents a bottom-anchored dialog fragment that shows one remote image, fetched through a
 * presigned URL, and runs a click callback when the image card is tapped. newInstance puts the
 * image key in the arguments and the callback in a companion field; onAttach keeps the context,
 * onCreateDialog builds the view and starts the image load, and onStart sizes the window.
 * showDialog sets two private DialogFragment flags by reflection before adding the fragment in a
 * transaction.
 */
package com.bridarex.device.dialog

import com.bridarex.baselib.util.ScreenUtils

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.device.R

class MonthBabyInfoDialog : DialogFragment() {

    /**
     * Filled from the "img" argument in onCreateDialog; a missing key gives an empty string.
     */
    private var imgUrl: String? = null
    /**
     * Set in onAttach, which runs before onCreateDialog and onStart, so the Glide and screen-size
     * calls see it.
     */
    private var appContext: Context? = null

    companion object {
        /**
         * One slot for the whole class: each newInstance call replaces the callback for every
         * instance, including one already on screen, and setClickBabyCallback(null) clears it.
         */
        private var babyClickCallback: (() -> Unit)? = null
        fun newInstance(imgUrl: String?, clickBaby: (() -> Unit)): MonthBabyInfoDialog {
            val args = Bundle()
            val fragment = MonthBabyInfoDialog()
            args.putString("img", imgUrl)
            fragment.arguments = args
            setClickBabyCallback(clickBaby)
            return fragment
        }

        fun setClickBabyCallback(clickBaby: (() -> Unit)?) {
            babyClickCallback = clickBaby
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.appContext = context
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        // Window changes wait for onStart, when the dialog exists; the transparent background lets
        // only the card's own shape show.
        if (dialog != null) {
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val dm = DisplayMetrics()
                if (activity != null) {
                    (requireActivity().windowManager).defaultDisplay.getMetrics(dm)
                    window.attributes.apply {
                        gravity = Gravity.BOTTOM
                        // Anchored at the bottom at 80% of screen width and 95% of screen height,
                        // e.g. 1080 x 2400 gives 864 x 2280; skipped when activity is null.
                        width = (ScreenUtils.getScreenWidth(appContext) * 0.8).toInt()
                        height = (ScreenUtils.getScreenHeight(appContext) * 0.95).toInt()
                    }.let {
                        window.attributes = it
                    }
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.let {
            imgUrl = it.getString("img", "")
        }
        val mBuilder = AlertDialog.Builder(activity)
        val inflate: View = layoutInflater.inflate(R.layout.dialog_fragment_month_baby_info, null)
        mBuilder.setView(inflate)
        val imgBg = inflate.findViewById<AppCompatImageView>(R.id.iv_bg)
        val cancel = inflate.findViewById<AppCompatImageView>(R.id.addInfoCancel)
        val content = inflate.findViewById<CardView>(R.id.contentLayout)
        // The stored value, an empty string included, goes to OssUtils as is, and the result
        // decides between loading and closing.
        OssUtils.getPresignedUrl(imgUrl).let { url ->
            if (url.isNullOrEmpty()) {
                // When the resolved URL is null or empty, dismiss() runs instead of loading the image.
                dismiss()
            } else {
                // The load is skipped if GlideProvider returns null for the context.
                GlideProvider.getRequestManager(appContext)?.load(url)?.into(imgBg)
            }
        }
        cancel.setOnClickListener { dismiss() }
        // dismiss() runs before the callback; the cancel button only calls dismiss().
        content.setOnClickListener {
            dismiss()
            babyClickCallback?.invoke()
        }
        // The builder's show() both creates and displays the AlertDialog, and that same instance
        // becomes the fragment's dialog.
        val mDialog = mBuilder.show()
        return mDialog
    }

    fun showDialog(manager: FragmentManager?, tag: String?) {
        // 通过反射重置显示状态字段，再用事务添加弹窗
        try {
            // getDeclaredField throws NoSuchFieldException when DialogFragment has no field by
            // that name; it is caught and printed, and showing goes on.
            val mDismissed = DialogFragment::class.java.getDeclaredField("mDismissed")
            mDismissed.isAccessible = true
            mDismissed[this] = false
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        try {
            // Both flags are set before the transaction, so they are in place when the fragment is
            // attached and its dialog created.
            val mShownByMe = DialogFragment::class.java.getDeclaredField("mShownByMe")
            mShownByMe.isAccessible = true
            mShownByMe[this] = true
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        // With a null manager no transaction is made and nothing appears; commit() queues the add
        // rather than running it at once.
        val ft = manager?.beginTransaction()
        ft?.add(this, tag)
        ft?.commit()
    }
}
