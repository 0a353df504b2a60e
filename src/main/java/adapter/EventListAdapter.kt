package adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.data.Manager
import com.bridarex.feed_diary.data.StatisticsData

/**
 * The day's totals of the care diary, one card a kind of record ("亲喂 2次 35分钟"). A tap on a
 * card filters the record list by its kind; a second tap on it shows all kinds again.
 */
class EventListAdapter(items: MutableList<StatisticsData>) :
    BaseQuickAdapter<StatisticsData, BaseViewHolder>(R.layout.diary_adapter_event_total, items) {

    private var selectedPosition = -1

    fun setSelectedPosition(position: Int) {
        selectedPosition = if (position == selectedPosition) -1 else position
        notifyDataSetChanged()
    }

    /** The kind of the chosen card, "" for all kinds. */
    fun getSelectedType(): String = mData.getOrNull(selectedPosition)?.type ?: ""

    /**
     * Shows new totals. With reset the choice goes back to all kinds; else the chosen kind stays
     * chosen while it still has a card.
     */
    fun setStatistics(list: List<StatisticsData>, reset: Boolean) {
        val type = getSelectedType()
        selectedPosition = if (reset) -1 else list.indexOfFirst { it.type == type && type.isNotEmpty() }
        setNewData(list.toMutableList())
    }

    override fun convert(helper: BaseViewHolder, item: StatisticsData) {
        val (name, unit) = Manager.getStatisticsNameByType(item.type) ?: Pair(item.type, "次")
        val selected = helper.layoutPosition == selectedPosition
        helper.getView<TextView>(R.id.eventName).apply {
            text = name
            setTextColor(mContext.getColor(if (selected) R.color.white else R.color.basis_black))
        }
        // Kinds counted in ml or minutes show their sum beside the count.
        val total = if (unit == "ml" || unit == "分钟") "${item.number}次 ${item.value}$unit" else "${item.number}$unit"
        helper.getView<TextView>(R.id.eventTotal).apply {
            text = total
            setTextColor(mContext.getColor(if (selected) R.color.white else R.color.basis_gray_2))
        }
        helper.itemView.setBackgroundColor(mContext.getColor(if (selected) R.color.app_color else R.color.white))
    }
}
