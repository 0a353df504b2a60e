/*
 * Shows a dialog fragment built from an inflated notice layout with two text actions and a close
 * icon. The two actions only forward to a listener, and the close icon dismisses the fragment. The
 * host is expected to call setListener before the user taps. show3 adds the fragment through a
 * transaction after resetting DialogFragment's internal shown flags. onStart then gives the window
 * a transparent background and centers it with a width taken from the screen width.
 */
package selritro

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.bridarex.baby2.R
import com.bridarex.baselib.util.ScreenUtils

import java.lang.reflect.Field

class SelriTroDialog : DialogFragment() {

    /**
     * Each callback receives the fragment itself, so the handler decides whether to dismiss it;
     * neither action closes the dialog on its own.
     */
    interface SelriTroListener {
        fun onHelpVideoClicked(dialog: DialogFragment)
        fun onBreathSettingClicked(dialog: DialogFragment)
    }

    /**
     * Stays null until setListener is called, and the safe calls make taps on the two actions do
     * nothing while it is null.
     */
    private var listener: SelriTroListener? = null

    @SuppressLint("CheckResult")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val dialog: AlertDialog
        val dialogView =
            LayoutInflater.from(requireActivity())
                .inflate(R.layout.baby2_breath_notice_dialog, null)
        builder.setView(dialogView)
        val toHelpVideo = dialogView.findViewById<TextView>(R.id.toHelpVideo)
        val toBreathSet = dialogView.findViewById<TextView>(R.id.toBreathSetting)
        val closeIv = dialogView.findViewById<ImageView>(R.id.closeIv)

        toHelpVideo.setOnClickListener {
            listener?.onHelpVideoClicked(this)
        }

        toBreathSet.setOnClickListener {
            listener?.onBreathSettingClicked(this)
        }
        closeIv.setOnClickListener {
            // Dismissing while allowing state loss avoids the exception a normal dismiss raises
            // once the host's state has been saved.
            dismissAllowingStateLoss()
        }
        // show() both creates and displays the AlertDialog, and that same instance becomes the
        // fragment's dialog.
        dialog = builder.show()
        return dialog
    }


    /**
     * Replaces any earlier listener; passing null turns the two action taps into no-ops.
     */
    fun setListener(listener: SelriTroListener?) {
        this.listener = listener
    }

    // Resets the dismissed/shown state via reflection before adding the dialog
    fun show3(fragmentManager: FragmentManager?, tag: String?) {
        // The fields are looked up by the names "mDismissed" and "mShownByMe" on DialogFragment. Each write is
        // tried on its own, and a failed lookup only prints a stack trace and still lets the add
        // below run.
        try {
            val dismissed: Field = DialogFragment::class.java.getDeclaredField("mDismissed")
            dismissed.setAccessible(true)
            dismissed.set(this, false)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        try {
            val shown: Field = DialogFragment::class.java.getDeclaredField("mShownByMe")
            shown.setAccessible(true)
            shown.set(this, true)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        // With a null fragmentManager the safe calls skip add and commit, so the dialog is never
        // shown, yet the flags above have already been changed.
        val ft: FragmentTransaction? = fragmentManager?.beginTransaction()
        ft?.add(this, tag)
        ft?.commit()
    }

    override fun onStart() {
        super.onStart()
        // Returns early when dialog is null. Otherwise its result must be a Dialog, or the cast
        // throws.
        if (dialog == null) {
            return
        }
        val dialog = dialog as Dialog
        // Without a window there is nothing to style, so the background and size stay unchanged.
        val window = dialog!!.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dm = DisplayMetrics()
        val activity = requireActivity()
        if (activity != null) {
            activity.windowManager.defaultDisplay.getMetrics(dm)
            //width为宽的80%
            val params = window.attributes
            params.gravity = Gravity.CENTER
            // For a screen 1080 px wide this gives 1080 * 0.8 = 864.0, truncated to 864 px.
            params.width = (ScreenUtils.getScreenWidth(activity) * 0.8).toInt()
            window.attributes = params
        }
    }
}
