package app.adapter2

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bridarex.cloud.data.InviteHistoryDetailData
import com.bridarex.cloud.http.InviteType
import com.bridarex.cn.aiothd.R
import java.util.Locale
import v5.b_2
import v5.c_2

class InviteHistoryAdapter(data: List<InviteHistoryDetailData>) : b_2<InviteHistoryDetailData, c_2>(R.layout.adapter_app_message, data) {

    override fun Q(helper: c_2, item: InviteHistoryDetailData) {
        val timeView = helper.T(R.id.messageTimeView) as TextView
        val hintView = helper.T(R.id.messageDetailView) as TextView
        val resultLayout = helper.T(R.id.acceptLayout) as LinearLayout
        val resultCardView = helper.T(R.id.acceptedCardView) as CardView
        val resultView = helper.T(R.id.acceptedView) as TextView

        timeView.text = item.createTime
        hintView.text = String.format(
            Locale.getDefault(), y.resources.getString(
                R.string.cloud_invite_notify_message
            ), item.pphone.replaceRange(3, 7, "****")
        )
        helper.Q(R.id.refuseView)
        helper.Q(R.id.acceptView)

        // RE_INVITE shows the accept and refuse controls. ACCEPT and REFUSE hide them and show the
        // result card with matching text.
        when (item.status) {
            InviteType.RE_INVITE.type -> {
                resultLayout.visibility = View.VISIBLE
                resultCardView.visibility = View.GONE
            }
            InviteType.ACCEPT.type -> {
                resultLayout.visibility = View.GONE
                resultCardView.visibility = View.VISIBLE
                resultView.text = y.resources.getString(R.string.accepted)
            }
            InviteType.REFUSE.type -> {
                resultLayout.visibility = View.GONE
                resultCardView.visibility = View.VISIBLE
                resultView.text = y.resources.getString(R.string.cloud_invite_refused)
            }
        }
    }
}
