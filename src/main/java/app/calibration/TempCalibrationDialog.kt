/*
 * Shows a bottom sheet where the user sees the measured distance and temperature and types the
 * real temperature, plus a separate tips dialog. showCalibrationDialog inflates the layout and
 * hands the views to bindCalibrationViews, which fills in the texts. It also wires a
 * TempInputWatcher for checking each edit and onConfirmClicked for the final check. Only a value
 * in 36..42 reaches onConfirm, after which the sheet is dismissed. Both dialogs share the showing
 * flag, which is set after show() and cleared by each dismiss listener, so while the tips dialog
 * is open showCalibrationDialog returns without doing anything.
 */
package app.calibration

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
import com.blankj.utilcode.util.ColorUtils
import com.bridarex.baselib.util.ScreenUtils
import app.dialog2.BottomSheetInputDialog

class TempCalibrationDialog {
    /**
     * Guard against stacking dialogs; it is written by both show methods and both dismiss
     * listeners.
     */
    private var showing = false

    fun showCalibrationDialog(
        activity: Activity,
        tempDistance: String,
        temp: String,
        onConfirm: (Float) -> Unit
    ) {
        if (showing) {
            return
        }
        val bottomSheetDialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)
        // Inflating against a throwaway FrameLayout with attachToRoot false gives the root its
        // layout params without attaching it anywhere.
        val contentView =
            activity.layoutInflater.inflate(R.layout.baby3_dialog_temp_calibration, FrameLayout(activity), false)
        bindCalibrationViews(activity, contentView, tempDistance, temp, bottomSheetDialog, onConfirm)
        bottomSheetDialog.setContentView(contentView)
        // Registered before show(), so any way the sheet closes (confirm, back or swipe) clears
        // the guard.
        bottomSheetDialog.setOnDismissListener { showing = false }
        bottomSheetDialog.show()
        // Set only after show() returns; if inflation or binding throws first, the guard stays
        // false.
        showing = true
    }

    /**
     * 绑定标定弹窗的各个视图元素
     */
    private fun bindCalibrationViews(
        context: Activity,
        contentView: View,
        initialTempDistance: String,
        initialTemp: String,
        dialog: BottomSheetDialog,
        onConfirm: (Float) -> Unit
    ) {
        val titleView = contentView.findViewById<TextView>(R.id.titleView)
        val tempDistanceView = contentView.findViewById<TextView>(R.id.tempDistanceView)
        val tempView = contentView.findViewById<TextView>(R.id.tempView)
        val inputTempTitle = contentView.findViewById<TextView>(R.id.inputTempTitle)
        val tempInputView = contentView.findViewById<AppCompatEditText>(R.id.inputTempView)
        val inputTempLayout = contentView.findViewById<RelativeLayout>(R.id.inputTempLayout)
        val inputTempErrorView = contentView.findViewById<TextView>(R.id.inputTempErrorView)
        val confirmCardView = contentView.findViewById<CardView>(R.id.confirmCardView)
        val confirmView = contentView.findViewById<TextView>(R.id.confirm)

        tempInputView.addTextChangedListener(
            TempInputWatcher(
                inputTempErrorView,
                inputTempLayout,
                context,
                tempInputView
            )
        )

        inputTempErrorView.text = context.resources.getString(R.string.calibration_input_error)
        titleView.text = context.resources.getString(R.string.calibration_temp_data)
        tempDistanceView.text =
            context.resources.getString(R.string.calibration_distance) + initialTempDistance + "cm"
        // initialTemp must parse as a float; tempValid holds for 36.0 through 42.0 inclusive.
        val temp = initialTemp.toFloat().toDouble()
        val tempValid = temp in 36.0..42.0
        // a valid temperature outside the normal range is highlighted
        if (tempValid && temp !in 36.9..37.5) {
            // Example: 38.2 is valid and outside 36.9..37.5, so it takes this branch, while 37.0
            // falls to the else branch as plain text.
            SpanUtils.t(tempView)
                .a(context.resources.getString(R.string.calibration_temp_now))
                .m(ColorUtils.getColor(R.color.basis_black))
                .a(initialTemp + "℃")
                .m(
                    ColorUtils.getColor(
                        R.color.doorbell_red
                    )
                )
                .f()
        } else {
            // Readings outside 36..42, such as 45, are shown as "--℃" instead of the raw number.
            tempView.text =
                context.resources.getString(R.string.calibration_temp_now) + (if (tempValid) initialTemp else "--") + "℃"
        }
        inputTempTitle.text = context.resources.getString(R.string.calibration_temp_real)
        tempInputView.hint = context.resources.getString(R.string.calibration_input_hint)
        confirmView.text = context.resources.getString(R.string.calibration_confirm)

        // The click listener sits on the card, not on the inner confirm TextView.
        confirmCardView.setOnClickListener {
            onConfirmClicked(
                tempInputView,
                inputTempLayout,
                context,
                inputTempErrorView,
                dialog,
                onConfirm,
                it
            )
        }
    }

    /**
     * Checks each edit as it happens: a single character passes as unfinished input, and longer
     * text must parse into 36..42 or it is marked illegal and wiped.
     */
    private class TempInputWatcher(
        private val inputTempErrorView: TextView,
        private val inputTempLayout: RelativeLayout,
        private val context: Activity,
        private val tempInputView: AppCompatEditText
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // 不需要处理
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // 不需要处理
        }

        override fun afterTextChanged(input: Editable?) {
            // This also ends the nested call caused by setText("") below, which fires this watcher
            // again with empty text.
            if (input.isNullOrEmpty()) {
                return
            }

            // A single character such as "3" cannot be judged yet, so the error is hidden and the
            // legal background is restored without parsing.
            val inputNumber = if (input.length == 1) {
                inputTempErrorView.visibility = View.GONE
                inputTempLayout.background =
                    context.resources
                        .getDrawableForDensity(R.drawable.baby3_temp_input_legal, 0, null)
                return
            } else {
                input.toString().toFloat()
            }

            // Example: typing "3" and then "35" gives 35, which is outside 36..42, so the field is
            // marked illegal and cleared; "37" passes, and "37.5" later passes too.
            val tempValid = inputNumber in 36f..42f
            if (tempValid) {
                inputTempErrorView.visibility = View.GONE
                inputTempLayout.background =
                    context.resources
                        .getDrawableForDensity(R.drawable.baby3_temp_input_legal, 0, null)
            } else {
                inputTempLayout.background =
                    context.resources
                        .getDrawableForDensity(R.drawable.baby3_temp_input_illegal, 0, null)
                inputTempErrorView.visibility = View.VISIBLE
                tempInputView.setText("")
            }
        }
    }

    /**
     * 确认按钮点击事件处理
     */
    private fun onConfirmClicked(
        tempInputView: AppCompatEditText,
        inputTempLayout: RelativeLayout,
        context: Activity,
        inputTempErrorView: TextView,
        dialog: BottomSheetDialog,
        onConfirm: (Float) -> Unit,
        view: View
    ) {
        // Empty or non-numeric text becomes 0f, which fails the range check and shows the same
        // error as any out-of-range value.
        val inputData = tempInputView.text.toString()
        val inputFloat = if (inputData.isEmpty()) 0f else (inputData.toFloatOrNull() ?: 0f)
        if (inputFloat in 36f..42f) {
            // Parses the same text again; it was already found in range above, so the callback
            // receives the checked value.
            tempInputView.text?.let { onConfirm.invoke(it.toString().toFloat()) }
            // Dismissing fires the listener set in showCalibrationDialog, which clears showing.
            dialog.dismiss()
        } else {
            inputTempLayout.background =
                context.resources
                    .getDrawableForDensity(R.drawable.baby3_temp_input_illegal, 0, null)
            inputTempErrorView.visibility = View.VISIBLE
            tempInputView.setText("")
        }
    }

    /**
     * Shows a tips dialog anchored to the bottom at 85% of screen width; a tempDiff of exactly 0.0
     * picks the repeat text, and any other value picks the begin text.
     */
    fun showTipsDialog(context: Context, tempDiff: Double) {
        val dialog = Dialog(context, R.style.BaseDialogFullStyle)
        val root = LayoutInflater.from(context).inflate(R.layout.baby3_dialog_temp_tips, FrameLayout(context), false)
        dialog.setContentView(root)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        // Without a window the method returns before show(), leaving showing unchanged.
        val windows = dialog.window ?: return
        val layoutParams = windows.attributes
        windows.setGravity(Gravity.BOTTOM)
        layoutParams.width = (ScreenUtils.getScreenWidth(context) * 0.85).toInt()
        val contentView = root.findViewById<TextView>(R.id.content)
        val closeView = root.findViewById<TextView>(R.id.close)
        // Reassigning attributes pushes the width change to the window.
        windows.attributes = layoutParams
        contentView.text =
            context.resources.getString(if (tempDiff == 0.0) R.string.calibration_repeat_tips else R.string.calibration_begin_tips)
        closeView.setOnClickListener { dialog.dismiss() }
        // Shares the guard with the calibration sheet, so closing the tips dialog lets
        // showCalibrationDialog run again.
        dialog.setOnDismissListener { showing = false }
        dialog.show()
        showing = true
    }
}
