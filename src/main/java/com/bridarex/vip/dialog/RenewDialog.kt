/*
 * Shows a bottom sheet that cannot be dismissed by dragging or outside taps; it lists membership
 * cards fetched over HTTP and returns the chosen card to the caller. initView loads the cards into
 * one shared ArrayList that the adapter, the item listener and the confirm button all read. A tap
 * only moves adapter.selectedPosition and rewrites the price line. When the target phone is the
 * signed-in one, the line shows the selected card's price. When it is another number, the line
 * shows a message naming that number.
 */
package com.bridarex.vip.dialog

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.BottomSheetInputDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.x5web.WebActivity
import com.bridarex.vip.R
import com.bridarex.vip.data.VipCardInfo
import com.bridarex.vip.http.HttpUtils
import java.util.Locale
import adapters.VipCardAdapter

class RenewDialog {
    fun show(activity: Activity, phone: String, onConfirm: (VipCardInfo) -> Unit) {
        val dialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)

        val view = activity.layoutInflater.inflate(R.layout.vip_dialog_renew, FrameLayout(activity), false).also {
            initView(it, activity, phone,  dialog, onConfirm)
        }

        // Dragging and outside taps are both turned off, so the sheet closes only through the
        // close icon, the agreement link or confirm.
        dialog.behavior.isDraggable = false
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(view)
        dialog.show()
    }

    private fun initView(view: View, activity: Activity, targetPhone: String, dialog: BottomSheetDialog, onConfirm: (VipCardInfo) -> Unit) {
        // The phone stored under "PHONE" is compared with targetPhone in priceText to choose
        // between the renewal text and the pay-for-another text.
        val accountPhone = SpUtils.getString(activity, "PHONE")
        val closeView = view.findViewById<AppCompatImageView>(R.id.closeView)
        val priceRecyclerView = view.findViewById<RecyclerView>(R.id.priceRecyclerView)
        val confirmCardView = view.findViewById<CardView>(R.id.confirmCardView)
        val renewText = view.findViewById<TextView>(R.id.renewText)
        val agreementText = view.findViewById<TextView>(R.id.agreementText)
        val data = ArrayList<VipCardInfo>()
        var adapter: VipCardAdapter? = null
        val manager = LinearLayoutManager(activity).also { it.orientation = LinearLayoutManager.HORIZONTAL }

        priceRecyclerView.layoutManager = manager
        adapter = VipCardAdapter(data).also {
            it.setOnItemClickListener { _, _, position ->
                updateRenewText(
                    it,
                    renewText,
                    accountPhone,
                    targetPhone,
                    activity,
                    data,
                    position
                )
            }
        }
        priceRecyclerView.adapter = adapter

        HttpUtils.queryVipCardList(
            activity,
            {
                data.clear()
                data.addAll(it)

                adapter?.setNewData(data)

                // Before any tap, the first card's text is shown, which matches the 0 fallback
                // that the confirm listener uses.
                if (data.isNotEmpty()) {
                    renewText.text = priceText(activity, accountPhone, targetPhone, data, 0)
                }
            },
            { showLoadError(activity) }
        )

        confirmCardView.setOnClickListener {
            // getOrNull makes confirm do nothing instead of throwing while the list is still empty
            // or failed to load.
            val card = data.getOrNull(adapter?.selectedPosition ?: 0) ?: return@setOnClickListener
            onConfirm.invoke(card)
            dialog.dismiss()
        }

        closeView.setOnClickListener {
            dialog.dismiss()
        }

        agreementText.setOnClickListener {
            WebActivity.start(activity, "https://www.appmaker.example/app-sleep/music-box-payment.html")
            dialog.dismiss()
        }
    }

    private fun updateRenewText(
        adapter: VipCardAdapter,
        text: TextView,
        phone: String,
        targetPhone: String,
        activity: Activity,
        data: MutableList<VipCardInfo>,
        position: Int,
    ) {
        adapter.selectedPosition = position
        text.text = priceText(activity, phone, targetPhone, data, position)
    }

    private fun priceText(
        activity: Activity,
        phone: String,
        targetPhone: String,
        data: MutableList<VipCardInfo>,
        position: Int,
    ): String {
        // Example: with both phones equal and a card price of 30, the text is the currency string,
        // then 30, then a space, then the renew string.
        return if (phone == targetPhone) {
            activity.getString(R.string.vip_currency) + data[position].price + " " + activity.getString(R.string.vip_renew)
        } else {
            // No price appears in this case; the vip_pay_for format string receives targetPhone as
            // its only argument.
            String.format(Locale.getDefault(), activity.getString(R.string.vip_pay_for), targetPhone)
        }
    }

    private fun showLoadError(activity: Activity) {
        ToastUtil.showCenter(activity, "获取数据失败")
    }
}
