/*
 * Shows week-day labels and marks the selected ones with a check mark and enabled text. The
 * selection is kept as a list of row positions, copied at construction from selectPositions.
 * convert styles each row by whether its layout position is in that list. toggleSelection adds or
 * removes a position, refuses to remove the last one, and then redraws every row.
 */
package device.share.adapter

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device_share.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class WeekSelectAdapter(data: MutableList<String>?, selectPositions:MutableList<Int>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_week, data) {

   private var selectedPositions: ArrayList<Int> = ArrayList()

    /**
     * Returns the internal list itself, so later toggles show up in a list obtained earlier.
     */
    fun getSelectedPositions(): List<Int> {
        return selectedPositions
    }

    init {
        selectedPositions.clear()
        selectedPositions.addAll(selectPositions)
    }

    override fun convert(helper: BaseViewHolder, item: String?) {
        val tvWeek = helper.itemView.findViewById<TextView>(R.id.weekView)
        val ivChoose = helper.itemView.findViewById<AppCompatImageView>(R.id.checkedView)
        tvWeek.setText(item)
        helper.layoutPosition.let {
            // Disabled text is how an unselected day is drawn; the check mark is removed from
            // layout with GONE.
            if(selectedPositions.contains(it)){
                tvWeek.setEnabled(true)
                ivChoose.visibility = View.VISIBLE
            }else{
                tvWeek.setEnabled(false)
                ivChoose.visibility = View.GONE
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun toggleSelection(position: Int) {
        // Example: with only position 2 selected, toggling 2 shows the toast and leaves 2
        // selected.
        if(selectedPositions.contains(position)){
            // At least one day must stay selected
            if(selectedPositions.size<2) {
                ToastUtil.showCenter(mContext,mContext.resources.getString(R.string.must_above_one))
                return
            }
            selectedPositions.remove(position)
        }else{
            selectedPositions.add(position)
        }
        notifyDataSetChanged()
    }
}
