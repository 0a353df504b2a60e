/*
 * Shows the outcome of a payment in a bottom sheet and, after a successful purchase, may lead on
 * to an invite screen. show() resets the per-showing invite guard, inflates the layout and calls
 * bindContent(). bindContent() switches the icon, text, colour and visible controls on paySuccess
 * and wires three buttons. Confirm and close each dismiss, run their callback, then call
 * maybeShowInvite(); retry only dismisses and runs onRetry. maybeShowInvite() checks four gates,
 * sets inviting, and asks VipApp for device uids, opening VipInviteActivity only when that list is
 * non-empty.
 */
package com.bridarex.vip.dialog

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.blankj.utilcode.util.SpanUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.dialog2.BottomSheetInputDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.vip.R
import com.bridarex.vip.activity.VipInviteActivity
import com.bridarex.vip.app.VipApp
import com.bridarex.vip.manager.PayType

class PayResultDialog {

    /**
     * Guards maybeShowInvite so that at most one uid fetch starts per showing. Only show() clears
     * it; nothing resets it when the fetch returns.
     */
    var inviting: Boolean = false

    fun show(
        activity: Activity,
        inviteEnabled: Boolean,
        hasReward: Boolean,
        price: Double,
        paySuccess: Boolean,
        payType: PayType,
        onConfirm: () -> Unit,
        onRetry: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        // Reset here because the same instance can be shown again; without this, the flag left by
        // a previous showing would block the invite permanently.
        inviting = false
        val dialog = BottomSheetInputDialog(
            activity,
            R.style.BottomSheetGrayDialogStyle
        )
        val rootView = FrameLayout(activity)
        val view = activity.layoutInflater.inflate(
            R.layout.vip_dialog_pay_result,
            rootView,
            false
        )
        bindContent(
            activity,
            view,
            dialog,
            inviteEnabled,
            hasReward,
            price,
            paySuccess,
            payType,
            onConfirm,
            onRetry,
            onDismiss
        )
        // Swipes and outside taps cannot close the sheet, so the result stays up until a wired
        // button is used and its callback runs.
        dialog.behavior.isDraggable = false
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(view)
        dialog.show()
    }

    fun bindContent(
        activity: Activity,
        view: View,
        dialog: BottomSheetDialog,
        inviteEnabled: Boolean,
        hasReward: Boolean,
        price: Double,
        paySuccess: Boolean,
        payType: PayType,
        onConfirm: () -> Unit,
        onRetry: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        val closeView = view.findViewById<AppCompatImageView>(R.id.closeView)
        val resultLogo = view.findViewById<AppCompatImageView>(R.id.resultLogo)
        val resultDetail = view.findViewById<TextView>(R.id.resultDetail)
        val payPrice = view.findViewById<TextView>(R.id.payPrice)
        val payTypeView = view.findViewById<TextView>(R.id.payType)
        val retryTextView = view.findViewById<TextView>(R.id.retryTextView)
        val confirmCardView = view.findViewById<CardView>(R.id.confirmCardView)
        // The label is the method name followed by the shared pay suffix; any PayType other than
        // WECHAT shows the Alipay name.
        payTypeView.text = (activity.getString(
            if (payType == PayType.WECHAT) R.string.vip_pay_wechat else R.string.vip_pay_alipay
        ) + activity.getString(R.string.pay))
        // Only success shows the pay method. Failure hides it, shows retry instead and colours the
        // detail text red.
        if (paySuccess) {
            resultLogo.setBackground(
                activity.resources.getDrawableForDensity(
                    R.drawable.vip_pay_success, 0, null
                )
            )
            resultDetail.text = activity.getString(R.string.vip_pay_success)
            resultDetail.setTextColor(activity.getColor(R.color.basis_black))
            payTypeView.visibility = View.VISIBLE
            retryTextView.visibility = View.GONE
        } else {
            resultLogo.setBackground(
                activity.resources.getDrawableForDensity(
                    R.drawable.vip_pay_failed, 0, null
                )
            )
            resultDetail.text = activity.getString(R.string.vip_pay_failed)
            resultDetail.setTextColor(activity.getColor(R.color.doorbell_red))
            payTypeView.visibility = View.GONE
            retryTextView.visibility = View.VISIBLE
        }
        // Uses the same two-size rendering as the purchase sheet, so a price of 9.9 shows as the
        // currency symbol followed by "9.9".
        SpanUtils.with(payPrice)
            .append(activity.getString(R.string.vip_currency))
            .setFontSize(ScreenUtils.dpToPx(activity, 20f))
            .append(price.toString())
            .setFontSize(ScreenUtils.dpToPx(activity, 38f))
            .create()

        // `this` is passed so that the companion's handler can reach this instance's inviting
        // flag.
        confirmCardView.setOnClickListener {
            onConfirmClick(
                dialog, onConfirm, this, activity, inviteEnabled, hasReward,
                paySuccess, it
            )
        }
        retryTextView.setOnClickListener {
            onRetryClick(dialog, onRetry, it)
        }
        closeView.setOnClickListener {
            onCloseClick(
                dialog, onDismiss, this, activity, inviteEnabled, hasReward,
                paySuccess, it
            )
        }
    }

    fun maybeShowInvite(
        context: Context,
        inviteEnabled: Boolean,
        hasReward: Boolean,
        paySuccess: Boolean,
    ) {
        // Invite must be enabled, a reward must exist and the payment must have succeeded. If any
        // of these is false, the method returns here without touching inviting.
        if (!inviteEnabled) return
        if (!hasReward) return
        if (!paySuccess) return
        // 每次弹窗只触发一次
        if (inviting) return
        inviting = true
        // The lambda runs whenever VipApp delivers the list. The context captured at bind time is
        // what later starts the invite screen.
        VipApp.fetchDeviceUids(context) { list ->

            onInvitesLoaded(context, list)
        }
    }

    companion object {
        private fun onConfirmClick(
            dialog: BottomSheetDialog,
            onConfirm: () -> Unit,
            payResultDialog: PayResultDialog,
            context: Context,
            inviteEnabled: Boolean,
            hasReward: Boolean,
            paySuccess: Boolean,
            it: View?,
        ) {
            // Order matters here: the sheet closes, the caller reacts, and only then can
            // navigation to invites begin.
            dialog.dismiss()
            onConfirm.invoke()
            payResultDialog.maybeShowInvite(context, inviteEnabled, hasReward, paySuccess)
        }

        private fun onRetryClick(
            dialog: BottomSheetDialog,
            onRetry: () -> Unit,
            it: View?,
        ) {
            // Retry never calls maybeShowInvite, so this path cannot open the invite screen.
            dialog.dismiss()
            onRetry.invoke()
        }

        private fun onCloseClick(
            dialog: BottomSheetDialog,
            onDismiss: () -> Unit,
            payResultDialog: PayResultDialog,
            context: Context,
            inviteEnabled: Boolean,
            hasReward: Boolean,
            paySuccess: Boolean,
            it: View?,
        ) {
            // Closing counts the same as confirming for the invite: a successful purchase still
            // reaches maybeShowInvite even when the user only closes the sheet.
            dialog.dismiss()
            onDismiss.invoke()
            payResultDialog.maybeShowInvite(context, inviteEnabled, hasReward, paySuccess)
        }

        private fun onInvitesLoaded(context: Context, list: List<*>) {
            // An empty list leaves the user where they are; only a non-empty one starts
            // VipInviteActivity with no extras.
            if (list.isNotEmpty()) {
                ActivityNavigator.startActivity(context, VipInviteActivity::class.java, null)
            }
        }
    }
}
