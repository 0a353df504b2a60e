/*
 * Builds a two-column picker dialog entirely in code from values that chained setters store. Each
 * show call creates a new Dialog with three rows: titles, two NumberPicker wheels, and buttons,
 * each row split evenly by weighted. Confirm reads the wheels' values as list indexes and resolves
 * them to items. With no listener set, either button only dismisses.
 */
package app.dialog2

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

/**
 * A two-wheel picker, as the time-range settings use it: a start list on the left, an end list on
 * the right, cancel and confirm below. Confirm hands on both picked items and their indices.
 */
class WheelPickerDialog private constructor(private val context: Context) {

    interface OnPickListener {
        fun onCancel(dialog: Dialog)
        fun onConfirm(dialog: Dialog, leftData: String, rightData: String, leftIndex: Int, rightIndex: Int)
    }

    private var leftTitle = ""
    private var rightTitle = ""
    private var titleColor = Color.BLACK
    private var cancelText = ""
    private var cancelColor = Color.GRAY
    private var confirmText = ""
    private var confirmColor = Color.BLACK
    private var leftData: List<String> = emptyList()
    private var rightData: List<String> = emptyList()
    private var leftIndex = 0
    private var rightIndex = 0
    private var listener: OnPickListener? = null

    fun setTitles(left: String, right: String, color: Int) = apply {
        leftTitle = left
        rightTitle = right
        titleColor = color
    }

    fun setCancelButton(text: String, color: Int) = apply {
        cancelText = text
        cancelColor = color
    }

    fun setConfirmButton(text: String, color: Int) = apply {
        confirmText = text
        confirmColor = color
    }

    /** An index outside its list starts that wheel at the first item. */
    fun setData(left: List<String>, right: List<String>, leftIndex: Int, rightIndex: Int) = apply {
        leftData = left
        rightData = right
        // The index is checked against the list passed in the same call, e.g. 5 with a 3-item list
        // becomes 0; negative indexes also fall back to 0.
        this.leftIndex = if (leftIndex in left.indices) leftIndex else 0
        this.rightIndex = if (rightIndex in right.indices) rightIndex else 0
    }

    fun setListener(listener: OnPickListener) = apply { this.listener = listener }

    /**
     * Returns the dialog so the caller can dismiss it; the listener receives it too, because the
     * clicks do not dismiss it when a listener is set.
     */
    fun show(context: Context = this.context): Dialog {
        val dialog = Dialog(context)
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val titles = LinearLayout(context)
        val wheels = LinearLayout(context)
        val buttons = LinearLayout(context)
        val left = wheel(context, leftData, leftIndex)
        val right = wheel(context, rightData, rightIndex)
        titles.addView(label(context, leftTitle, titleColor), weighted())
        titles.addView(label(context, rightTitle, titleColor), weighted())
        wheels.addView(left, weighted())
        wheels.addView(right, weighted())
        val cancel = label(context, cancelText, cancelColor)
        val confirm = label(context, confirmText, confirmColor)
        buttons.addView(cancel, weighted())
        buttons.addView(confirm, weighted())
        root.addView(titles)
        root.addView(wheels)
        root.addView(buttons)
        // onCancel returns Unit, never null, so the elvis branch runs only when no listener is
        // set.
        cancel.setOnClickListener { listener?.onCancel(dialog) ?: dialog.dismiss() }
        confirm.setOnClickListener {
            val l = left.value
            val r = right.value
            // With an empty list the wheel keeps its default value 0, so getOrElse gives an empty
            // string instead of throwing.
            listener?.onConfirm(dialog, leftData.getOrElse(l) { "" }, rightData.getOrElse(r) { "" }, l, r)
                ?: dialog.dismiss()
        }
        dialog.setContentView(root)
        dialog.show()
        return dialog
    }

    private fun wheel(context: Context, items: List<String>, index: Int) = NumberPicker(context).apply {
        // minValue 0 makes a wheel's value equal to the list index; an empty list leaves the
        // picker unconfigured.
        if (items.isNotEmpty()) {
            minValue = 0
            maxValue = items.size - 1
            displayedValues = items.toTypedArray()
            value = index
        }
        // The wheel stops at the first and last items instead of wrapping around.
        wrapSelectorWheel = false
    }

    private fun label(context: Context, text: String, color: Int) = TextView(context).apply {
        this.text = text
        setTextColor(color)
        gravity = Gravity.CENTER
        // Raw pixels, not dp.
        setPadding(0, 24, 0, 24)
    }

    /**
     * Zero width with weight 1 gives each child in a row an equal share.
     */
    private fun weighted() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

    companion object {
        // Lets Java callers write WheelPickerDialog.create(context), since the constructor is
        // private.
        @JvmStatic
        fun create(context: Context) = WheelPickerDialog(context)
    }
}
