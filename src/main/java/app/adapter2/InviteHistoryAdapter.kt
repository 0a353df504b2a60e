/*
 * An adapter that renders invitation history entries. Each row shows the creation time, a
 * formatted message containing the inviter's phone number with its middle digits masked, and a
 * status area. The status area shows either the accept and refuse buttons or a result label,
 * depending on the status. Taps on the two buttons are registered with addOnClickListener, so they
 * reach the child-click listener the caller sets on BaseQuickAdapter, not a handler in this class.
 */
package app.adapter2

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bridarex.cloud.data.InviteHistoryDetailData
import com.bridarex.cloud.http.InviteType
import com.bridarex.cn.aiothd.R
import java.util.Locale
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class InviteHistoryAdapter(data: List<InviteHistoryDetailData>) : BaseQuickAdapter<InviteHistoryDetailData, BaseViewHolder>(R.layout.adapter_app_message, data) {

    override fun convert(helper: BaseViewHolder, item: InviteHistoryDetailData) {
        val timeView = helper.getView<View>(R.id.messageTimeView) as TextView
        val hintView = helper.getView<View>(R.id.messageDetailView) as TextView
        val resultLayout = helper.getView<View>(R.id.acceptLayout) as LinearLayout
        val resultCardView = helper.getView<View>(R.id.acceptedCardView) as CardView
        val resultView = helper.getView<View>(R.id.acceptedView) as TextView

        timeView.text = item.createTime
        // replaceRange(3, 7, "****") swaps the characters at indices 3 to 6, so 13812345678
        // becomes 138****5678; pphone needs at least 7 characters.
        hintView.text = String.format(
            Locale.getDefault(), mContext.resources.getString(
                R.string.cloud_invite_notify_message
            ), item.pphone.replaceRange(3, 7, "****")
        )
        // Both buttons are registered on every bind, whatever the status, and the caller tells
        // them apart by view id.
        helper.addOnClickListener(R.id.refuseView)
        helper.addOnClickListener(R.id.acceptView)

        // A status matching none of the three types changes no visibility, so the row keeps
        // whatever a previous bind of this holder set.
        when (item.status) {
            InviteType.RE_INVITE.type -> {
                resultLayout.visibility = View.VISIBLE
                resultCardView.visibility = View.GONE
            }
            InviteType.ACCEPT.type -> {
                resultLayout.visibility = View.GONE
                resultCardView.visibility = View.VISIBLE
                // An accepted invite hides the button row and shows the result card with the
                // accepted text.
                resultView.text = mContext.resources.getString(R.string.accepted)
            }
            InviteType.REFUSE.type -> {
                resultLayout.visibility = View.GONE
                resultCardView.visibility = View.VISIBLE
                resultView.text = mContext.resources.getString(R.string.cloud_invite_refused)
            }
        }
    }
}
