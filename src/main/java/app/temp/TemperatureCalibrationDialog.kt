/*
 * Provides the temperature calibration dialogs. The first is a bottom sheet that shows the
 * measured distance and current reading and asks for the real temperature. The second is a smaller
 * tips dialog. showCalibrationDialog inflates the sheet, bindViews fills its texts and wires
 * validation, and the showing flag blocks a second sheet until a dismissal clears it. Typed input
 * is checked by CalibrationInputWatcher as it changes and again on confirm. Only values in
 * 36.0..42.0 reach onConfirm, after which the sheet closes. showTempTipsDialog sets and clears the
 * same flag but does not check it.
 */
package app.temp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import com.blankj.utilcode.util.SpanUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.baby3.R
import com.bridarex.baselib.util.ScreenUtils
import com.blankj.utilcode.util.ColorUtils

class TemperatureCalibrationDialog {
    /**
     * Set to true after either dialog is shown and back to false by that dialog's dismiss
     * listener; callers can read it but only this class writes it.
     */
    var showing = false
        private set

    fun showCalibrationDialog(activity: Activity, tempDistance: String, temp: String, onConfirm:(result: Float)->Unit) {
        // A call while a dialog is showing is ignored, and its onConfirm is never used.
        if (showing) {
            return
        }
        val dialog = BottomSheetDialog(activity, R.style.BottomSheetDialogStyle)
        // The throwaway FrameLayout only supplies layout params, and the view is not attached to
        // it.
        val view = activity.layoutInflater.inflate(R.layout.baby3_dialog_temp_calibration, FrameLayout(activity), false)
        bindViews(activity, view, tempDistance, temp, dialog, onConfirm)
        dialog.setContentView(view)
        // Any dismissal, whether confirm, swipe or back, clears showing so the next call can open
        // a sheet.
        dialog.setOnDismissListener { showing = false }
        dialog.show()
        showing = true
    }

    fun bindViews(activity: Activity, view: View, tempDistance: String, temp: String, dialog: BottomSheetDialog, onConfirm:(result: Float)->Unit) {
        val title = view.findViewById<TextView>(R.id.titleView)
        val distanceView = view.findViewById<TextView>(R.id.tempDistanceView)
        val tempView = view.findViewById<TextView>(R.id.tempView)
        val inputTempTitle = view.findViewById<TextView>(R.id.inputTempTitle)
        val inputTempView = view.findViewById<AppCompatEditText>(R.id.inputTempView)
        val inputTempLayout = view.findViewById<RelativeLayout>(R.id.inputTempLayout)
        val inputTempError = view.findViewById<TextView>(R.id.inputTempErrorView)
        val confirmLayout = view.findViewById<CardView>(R.id.confirmCardView)
        val confirm = view.findViewById<TextView>(R.id.confirm)
        inputTempView.addTextChangedListener(CalibrationInputWatcher(inputTempError, inputTempLayout, activity, inputTempView))
        inputTempError.text = activity.resources.getString(R.string.calibration_input_error)
        title.text = activity.resources.getString(R.string.calibration_temp_data)
        // The distance is appended as given, e.g. "12" gives the label followed by "12cm".
        distanceView.text = activity.resources.getString(R.string.calibration_distance) + tempDistance + "cm"
        var normalTemp = false
        // A temp that doesn't parse as a number counts as 0. Readings outside 36.0..42.0 inclusive
        // are shown as "--℃".
        if ((temp.toFloatOrNull() ?: 0f) in 36.0..42.0) {
            normalTemp = true
        }
        // A valid temperature outside 36.9..37.5 is highlighted in red
        if (!normalTemp || temp.toFloat() in 36.9..37.5) {
            // For example, "37.2" shows as 37.2℃, while "35.1" or "abc" show as --℃.
            tempView.text = activity.resources.getString(R.string.calibration_temp_now) + if (normalTemp) temp + "℃" else "--℃"
        } else {
            // For example, "38.5" shows the label in black and "38.5℃" in red.
            SpanUtils.with(tempView).append(activity.resources.getString(R.string.calibration_temp_now)).setForegroundColor(ColorUtils.getColor(R.color.basis_black))
                .append(temp + "℃").setForegroundColor(ColorUtils.getColor(R.color.doorbell_red)).create()
        }
        inputTempTitle.text = activity.resources.getString(R.string.calibration_temp_real)
        inputTempView.hint = activity.resources.getString(R.string.calibration_input_hint)
        confirm.text = activity.resources.getString(R.string.calibration_confirm)
        confirmLayout.setOnClickListener {
            // An empty field marks the box illegal, shows the error and leaves the sheet open.
            if (inputTempView.text.toString().isEmpty()) {
                inputTempLayout.setBackground(activity.resources.getDrawableForDensity(R.drawable.baby3_temp_input_illegal, 0, null))
                inputTempError.visibility = View.VISIBLE
                inputTempView.setText("")
                return@setOnClickListener
            }
            // Input that does not parse counts as 0 and is rejected; "42.5" is rejected and "36"
            // is accepted.
            if ((inputTempView.text.toString().toFloatOrNull() ?: 0f) !in 36.0f..42.0f) {
                inputTempLayout.setBackground(activity.resources.getDrawableForDensity(R.drawable.baby3_temp_input_illegal, 0, null))
                inputTempError.visibility = View.VISIBLE
                inputTempView.setText("")
                return@setOnClickListener
            }
            // The text passed both checks above, so toFloat succeeds and onConfirm runs before the
            // dismiss.
            inputTempView.getText()?.toString()?.toFloat()?.also { onConfirm(it) }
            dialog.dismiss()
        }
    }

    internal class CalibrationInputWatcher(private val errorView: TextView, private val layout: RelativeLayout, private val activity: Activity, private val input: AppCompatEditText) :
        TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, i: Int, i2: Int, i3: Int) {}
        override fun onTextChanged(s: CharSequence?, i: Int, i2: Int, i3: Int) {}
        /**
         * Empty text returns early, which also covers the re-entry caused by input.setText("")
         * below.
         */
        override fun afterTextChanged(editable: Editable?) {
            if (editable == null || editable.isEmpty()) {
                return
            }
            // A single character is treated as unfinished input, e.g. "3", so it clears the error
            // rather than being range-checked.
            if (editable.length == 1) {
                errorView.visibility = View.GONE
                layout.background = activity.resources.getDrawableForDensity(R.drawable.baby3_temp_input_legal, 0, null)
                return
            }
            // From the second character on, the text is parsed: "37" passes, while "35" marks the
            // box illegal and clears the field.
            if (editable.toString().toFloat() in 36.0f..42.0f) {
                errorView.visibility = View.GONE
                layout.background = activity.resources.getDrawableForDensity(R.drawable.baby3_temp_input_legal, 0, null)
            } else {
                layout.background = activity.resources.getDrawableForDensity(R.drawable.baby3_temp_input_illegal, 0, null)
                errorView.visibility = View.VISIBLE
                input.setText("")
            }
        }
    }

    /**
     * Temperature 0.0 selects the repeat tips text and any other value selects the begin tips;
     * touching outside or pressing back closes it.
     */
    fun showTempTipsDialog(context: Context, temperature: Double) {
        val dialog = Dialog(context, R.style.BaseDialogFullStyle)
        val view = LayoutInflater.from(context).inflate(R.layout.baby3_dialog_temp_tips, FrameLayout(context), false)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        // Without a window the method returns before show, leaving showing unchanged.
        val window = dialog.window ?: return
        val lp = window.attributes
        window.setGravity(Gravity.BOTTOM)
        // The width is 85% of the screen, e.g. 1080 px gives 918 px, and the dialog sits at the
        // bottom.
        lp.width = (ScreenUtils.getScreenWidth(context) * 0.85).toInt()
        val contentView = view.findViewById<TextView>(R.id.content)
        val closeView = view.findViewById<TextView>(R.id.close)
        window.setAttributes(lp)
        contentView.text = context.resources.getString(if (temperature == 0.0) R.string.calibration_repeat_tips else R.string.calibration_begin_tips)
        closeView.setOnClickListener{ dialog.dismiss() }
        // It shares the showing flag with the bottom sheet, so closing the tips dialog also clears
        // it.
        dialog.setOnDismissListener{ showing = false }
        dialog.show()
        showing = true
    }

}
