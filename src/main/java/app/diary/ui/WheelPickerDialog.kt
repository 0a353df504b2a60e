/*
 * Shows a titled bottom sheet with a single WheelView over a list of strings and reports the
 * chosen string. showWheelDialog creates the dialog and delegates to bindWheelViews. That method
 * fills the wheel and connects cancel and confirm to the companion handlers. Both handlers close
 * the sheet, and only confirm calls onSelected.
 */
package app.diary.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.view.WheelView
import com.bridarex.feed_diary.R
import app.dialog2.BottomSheetInputDialog
import androidx.core.content.ContextCompat

class WheelPickerDialog {

    fun showWheelDialog(
        activity: Activity,
        title: String,
        list: List<String>,
        selectIndex: Int,
        onSelected: (item: String) -> Unit
    ) {
        val dialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)
        val view = activity.layoutInflater.inflate(R.layout.diary_select_wheel, null)
        bindWheelViews(activity, view, title, list, selectIndex, dialog, onSelected)
        dialog.setContentView(view)
        dialog.show()
    }

    private fun bindWheelViews(
        activity: Activity,
        view: View,
        title: String,
        items: List<String>,
        selectIndex: Int,
        dialog: BottomSheetDialog,
        onSelected: (item: String) -> Unit
    ) {
        val cancelView = view.findViewById<TextView?>(R.id.cancelView)
        val confirmView = view.findViewById<TextView?>(R.id.confirmView)
        val titleView = view.findViewById<TextView?>(R.id.titleView)
        titleView?.text = title
        val wheelView = view.findViewById<WheelView?>(R.id.wheelView)
        // The layout must contain wheelView, or !! throws NullPointerException while binding,
        // before the dialog is shown. selectIndex is passed through unchecked.
        setupWheel(activity, wheelView!!, items, selectIndex)
        cancelView?.setOnClickListener {
            onCancelClick(dialog, it)
        }
        confirmView?.setOnClickListener {
            onConfirmClick(onSelected, items, wheelView, dialog, it)
        }
    }

    /**
     * Applies the same wheel styling as the date picker: seven visible rows, 22f centre text and
     * 20f outer text, two text colours and no divider.
     */
    private fun setupWheel(
        activity: Activity,
        wheel: WheelView,
        items: List<String>,
        selectIndex: Int
    ) {
        wheel.apply {
            setVisibleItemCount(7)
            setItems(items)
            setCenterTextSize(22f)
            setOuterTextSize(20f)
            setSelectedIndex(selectIndex)
            setTypeface(ScreenUtils.getFont(R.font.alibabapupuiti_medium))
            setTextColor(
                ContextCompat.getColor(activity, R.color.basis_gray_2),
                ContextCompat.getColor(activity, R.color.black)
            )
            setDividerConfig(null)
        }
    }

    companion object {
        fun onCancelClick(dialog: BottomSheetDialog, it: View) {
            dialog.dismiss()
        }

        /**
         * Reads the item at the wheel's selectedIndex when confirm is tapped, so the result
         * follows the user's scrolling rather than selectIndex. onSelected runs before the
         * dismiss.
         */
        fun onConfirmClick(
            onSelected: (item: String) -> Unit,
            items: List<String>,
            wheelView: WheelView,
            dialog: BottomSheetDialog,
            it: View
        ) {
            onSelected(items[wheelView.selectedIndex])
            dialog.dismiss()
        }
    }

}
