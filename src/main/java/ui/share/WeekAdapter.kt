/*
 * Shows a list of week labels, each marked selected or not by a list of selected positions. The
 * constructor copies the initial selection. toggleSelection adds or removes a position but refuses
 * to remove the last one and shows a toast instead. convert enables the label and shows the check
 * icon only for selected rows.
 */
package ui.share

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device_share.R

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class WeekAdapter(list: MutableList<String>?, positions: List<Int>) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_week, list) {

    private val selectedPositions: MutableList<Int> = ArrayList()


    init {
        selectedPositions.clear()
        // The positions are copied, so later changes to the caller's list don't affect the
        // selection.
        selectedPositions.addAll(positions)
    }

    override fun convert(helper: BaseViewHolder, item: String?) {
        val weekView = helper.itemView.findViewById<TextView>(R.id.weekView)
        val checkedView = helper.itemView.findViewById<AppCompatImageView>(R.id.checkedView)
        weekView.text = item
        if (selectedPositions.contains(helper.l())) {
            weekView.isEnabled = true
            checkedView.visibility = View.VISIBLE
        } else {
            weekView.isEnabled = false
            checkedView.visibility = View.GONE
        }
    }


    fun getSelectedPositions(): List<Int> {

        // Returns the adapter's own list, so later toggles show through in whatever the caller
        // holds.
        return selectedPositions
    }

    @SuppressLint("NotifyDataSetChanged")
    fun toggleSelection(position: Int) {
        if (selectedPositions.contains(position)) {
            // A size below 2 means this is the only selected position, and removing it would leave
            // none.
            if (selectedPositions.size< 2){
                ToastUtil.showCenter(mContext,mContext.resources.getString(R.string.must_above_one))
                return
            }
            // With a MutableList<Int>, remove(position) removes that value, not the entry at that
            // index.
            selectedPositions.remove(position)
        } else {
            selectedPositions.add(position)
        }
        l()
    }
}
