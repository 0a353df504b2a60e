/*
 * Shows a bottom sheet listing accounts and reports which one the user confirms. show seeds
 * selectedIndex from the caller's index, inflates the layout and hands it to bindViews, which
 * wires a vertical list and the two cards. A row tap only moves selectedIndex and redraws the
 * list, and the inner AccountAdapter reads that same field to tick the matching row. Nothing
 * reaches the caller until the confirm card is pressed; cancel closes the sheet without a
 * callback.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.BottomSheetInputDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.cloud.R
import com.bridarex.cloud.data.AccountData
import com.bridarex.cloud.manager.OssFileUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.util.Locale

/**
 * 功能：账号选择弹窗
 */
class AccountSelectDialog {
    /**
     * Tentative choice shared by the click handler and AccountAdapter.convert; it is a list
     * position, not an account id, and it is never range-checked.
     */
    private var selectedIndex: Int = 0
    private var adapter: AccountAdapter? = null

    fun show(
        activity: Activity,
        accountList: List<AccountData>,
        currentIndex: Int,
        onSelected: (index: Int) -> Unit,
    ) {
        selectedIndex = currentIndex
        val dialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)
        @SuppressLint("InflateParams")
        val contentView = activity.layoutInflater.inflate(R.layout.cloud_dialog_account, FrameLayout(activity), false)
        bindViews(activity, contentView, accountList, dialog, onSelected)
        dialog.setContentView(contentView)
        dialog.show()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun bindViews(
        activity: Activity,
        view: View,
        accountList: List<AccountData>,
        dialog: BottomSheetDialog,
        onConfirm: (index: Int) -> Unit,
    ) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val cancelCard = view.findViewById<CardView>(R.id.cancelCard)
        val confirmCard = view.findViewById<CardView>(R.id.confirmCard)

        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager

        adapter = AccountAdapter(accountList)
        recyclerView.adapter = adapter
        // Setting the same list again rebinds every row, so both the previously ticked and the
        // newly tapped checkbox update.
        adapter?.setOnItemClickListener { _, _, position ->
            selectedIndex = position
            adapter?.setNewData(accountList)
        }

        cancelCard.setOnClickListener { dialog.dismiss() }
        confirmCard.setOnClickListener {
            // The sheet closes before the callback runs; if no row was tapped, onConfirm receives
            // the index passed to show unchanged.
            dialog.dismiss()
            onConfirm(selectedIndex)
        }
    }

    private inner class AccountAdapter(data: List<AccountData>) :
        BaseQuickAdapter<AccountData, BaseViewHolder>(R.layout.cloud_adapter_account_select, data) {
        override fun convert(helper: BaseViewHolder, item: AccountData) {
            val tvName = helper.itemView.findViewById<TextView>(R.id.accountNameView)
            val tvTag = helper.itemView.findViewById<TextView>(R.id.accountSourceView)
            val ivAvatar = helper.itemView.findViewById<AppCompatImageView>(R.id.headImage)
            val checkBox = helper.itemView.findViewById<CheckBox>(R.id.checkbox)
            // A row is checked only when helper.layoutPosition equals selectedIndex.
            checkBox.isChecked = (helper.layoutPosition == selectedIndex)
            tvName.text = item.shareName
            // The avatar loads inside the callback once the head image is cached; the safe-call
            // chain skips loading when no request manager is returned, and default_head serves as
            // both placeholder and error image.
            OssFileUtils.cacheHeadImage(item.pimg) { cacheUrl ->
                GlideProvider.getRequestManager(mContext)?.asBitmap()?.placeholder(R.drawable.default_head)?.error(R.drawable.default_head)
                    ?.load(cacheUrl)?.into(ivAvatar)
            }
            // When pphone equals phone the tag shows cloud_account_mime; otherwise pphone is
            // formatted into cloud_account_visited with the default locale.
            tvTag.text = if (item.pphone == item.phone) {
                mContext.getString(R.string.cloud_account_mime)
            } else {
                String.format(
                    Locale.getDefault(), mContext.getString(R.string.cloud_account_visited), item.pphone
                )
            }
        }
    }
}
