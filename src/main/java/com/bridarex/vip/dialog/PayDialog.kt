/*
 * Asks the user to choose WeChat or Alipay for a VIP purchase in a bottom sheet. show() inflates
 * the layout and bindContent() renders the price and deadline. bindContent() also links the two
 * check boxes so that changing one flips the other, and wires the confirm and close buttons. The
 * sheet is then locked against dragging and outside taps. Confirm reports a PayType that depends
 * solely on the WeChat box.
 */
package com.bridarex.vip.dialog

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.blankj.utilcode.util.SpanUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.dialog2.BottomSheetInputDialog
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.vip.R
import com.bridarex.vip.manager.DataUtils
import com.bridarex.vip.manager.PayType

class PayDialog {

    fun show(
        activity: Activity,
        date: String?,
        price: Double,
        days: Int,
        onConfirm: (PayType) -> Unit,
    ) {
        val dialog = BottomSheetInputDialog(
            activity,
            R.style.BottomSheetDialogStyle
        )
        val rootView = FrameLayout(activity)
        val view = activity.layoutInflater.inflate(
            R.layout.vip_dialog_pay,
            rootView,
            false
        )
        bindContent(activity, view, dialog, date, price, days, onConfirm)
        // With dragging and outside taps disabled, a swipe or stray touch cannot close the sheet;
        // the confirm and close buttons are the ways out that the code wires up.
        dialog.behavior.isDraggable = false
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(view)
        dialog.show()
    }

    fun bindContent(
        activity: Activity,
        view: View,
        dialog: BottomSheetDialog,
        date: String?,
        price: Double,
        days: Int,
        onConfirm: (PayType) -> Unit,
    ) {
        val closeView = view.findViewById<AppCompatImageView>(R.id.closeView)
        val payPriceTextView = view.findViewById<TextView>(R.id.payPriceTextView)
        val deadlineTextView = view.findViewById<TextView>(R.id.deadlineTextView)
        val wechatCheck = view.findViewById<CheckBox>(R.id.wechatCheck)
        val alipayCheck = view.findViewById<CheckBox>(R.id.alipayCheck)
        val confirmCardView = view.findViewById<CardView>(R.id.confirmCardView)
        // The price is built from two spans: the currency symbol at 20dp and the value at 38dp,
        // each converted to pixels. price.toString() keeps Kotlin's Double formatting, so 19.9
        // shows "19.9" and 20.0 shows "20.0".
        SpanUtils.with(payPriceTextView)
            .append(activity.getString(R.string.vip_currency))
            .setFontSize(ScreenUtils.dpToPx(activity, 20f))
            .append(price.toString())
            .setFontSize(ScreenUtils.dpToPx(activity, 38f))
            .create()

        // The deadline text is a plain concatenation of the label and whatever addDaysToDate
        // returns for date plus days.
        deadlineTextView.text = (activity.getString(R.string.vip_pay_deadline)
                + DataUtils.addDaysToDate(date, days))
        // 两种支付方式互斥选中
        wechatCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            onWechatCheckedChanged(alipayCheck, buttonView, isChecked)
        }
        alipayCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            onAlipayCheckedChanged(wechatCheck, buttonView, isChecked)
        }
        confirmCardView.setOnClickListener {
            onConfirmClick(dialog, wechatCheck, onConfirm, it)
        }
        closeView.setOnClickListener {
            onCloseClick(dialog, it)
        }
    }

    companion object {
        private fun onWechatCheckedChanged(
            alipayCheck: CheckBox,
            buttonView: CompoundButton?,
            isChecked: Boolean,
        ) {
            // Setting the other box fires that box's listener, which writes back !false = true
            // here. This box is already in that state, so no further change event follows and the
            // pair settles. Unchecking this box therefore checks the other, so once either is
            // touched exactly one stays selected.
            alipayCheck.isChecked = !isChecked
        }

        private fun onAlipayCheckedChanged(
            wechatCheck: CheckBox,
            buttonView: CompoundButton?,
            isChecked: Boolean,
        ) {
            // Mirror of onWechatCheckedChanged; the same exchange stops after one round trip.
            wechatCheck.isChecked = !isChecked
        }

        private fun onConfirmClick(
            dialog: BottomSheetDialog,
            wechatCheck: CheckBox,
            onConfirm: (PayType) -> Unit,
            it: View?,
        ) {
            // Dismisses before reporting, so the callback runs after the sheet has closed. Any
            // state where WeChat is unchecked, including one where neither box is checked, yields
            // ALIPAY.
            dialog.dismiss()
            if (wechatCheck.isChecked) {
                onConfirm.invoke(PayType.WECHAT)
            } else {
                onConfirm.invoke(PayType.ALIPAY)
            }
        }

        private fun onCloseClick(
            dialog: BottomSheetDialog,
            it: View?,
        ) {
            dialog.dismiss()
        }
    }
}
