/*
 * Shows invited visitors with an avatar, a nickname, a masked phone number and an action label
 * whose text and styling follow the invite status. A null entry keeps its slot but hides the row.
 * Avatars come from OssFileUtils.cacheHeadImage and are loaded by Glide in its callback. Taps on
 * the action label are registered as child clicks, so the host handles them through the adapter's
 * child-click listener.
 */
package com.bridarex.cloud.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.blankj.utilcode.util.SpanUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.cloud.R
import com.bridarex.cloud.data.VisitorData
import com.bridarex.cloud.http.InviteType
import com.bridarex.cloud.manager.OssFileUtils

class VisitorAdapter(data: MutableList<VisitorData>) :
    BaseQuickAdapter<VisitorData, BaseViewHolder>(R.layout.cloud_adapter_visitor, data) {
    override fun convert(helper: BaseViewHolder, data: VisitorData?) {
        // INVISIBLE rather than GONE keeps the row's space, so neighbouring items do not shift.
        if (data == null) {
            helper.itemView.visibility = View.INVISIBLE
        } else {
            helper.itemView.visibility = View.VISIBLE
            val headCardView: CardView = helper.itemView.findViewById(R.id.headCardView)
            val visitorImageView: AppCompatImageView =
                helper.itemView.findViewById(R.id.visitorImageView)
            val visitorNickName: TextView = helper.itemView.findViewById(R.id.visitorNickname)
            val visitorPhone: TextView = helper.itemView.findViewById(R.id.visitorPhone)
            val visitView: TextView = helper.itemView.findViewById(R.id.visitView)

            // Glide loads whatever the cache callback returns into visitorImageView; if
            // getRequestManager gives null, the load is skipped.
            OssFileUtils.cacheHeadImage(data.img) {
                GlideProvider.getRequestManager(mContext)?.load(it)?.into(visitorImageView)
            }

            visitorNickName.text = data.shareName
            // Indices 3 to 6 are replaced by four asterisks, so 12345678901 becomes 123****8901; a
            // phone shorter than 7 characters throws.
            visitorPhone.text = data.phone.replaceRange(3, 7, "****").toString()
            // A status matching none of the three types leaves alpha, text and colour as the
            // recycled view last had them.
            if (data.status == InviteType.RE_INVITE.type) {
                // 待接受
                headCardView.alpha = 0.3f
                visitorNickName.alpha = 0.3f
                visitorPhone.alpha = 0.3f
                visitView.text = mContext.getString(R.string.cloud_accepting)
                visitView.setTextColor(mContext.getColor(R.color.text_hint_color))
            } else if (data.status == InviteType.ACCEPT.type) {
                // 已接受
                headCardView.alpha = 1f
                visitorNickName.alpha = 1f
                visitorPhone.alpha = 1f
                visitView.text = mContext.getString(R.string.cloud_cancel_visit)
                visitView.setTextColor(mContext.getColor(R.color.pic_delete_red))
            } else if (data.status == InviteType.REFUSE.type) {
                // 已拒绝
                headCardView.alpha = 0.3f
                visitorNickName.alpha = 0.3f
                visitorPhone.alpha = 0.3f
                // Refused rows get a two-part label built as one span: the refused text in the
                // hint colour, then the reinvite text in a fixed colour, so one TextView shows
                // both.
                SpanUtils.with(visitView).append(mContext.getString(R.string.cloud_invite_refused) + "，")
                    .setForegroundColor(mContext.getColor(R.color.text_hint_color))
                    .append(mContext.getString(R.string.cloud_reinvite))
                    .setForegroundColor(Color.parseColor("#FF1B5CD9"))
                    .create()
            }

            // Only non-null rows register the child click; hidden rows have none.
            helper.addOnClickListener(R.id.visitView)
        }
    }
}
