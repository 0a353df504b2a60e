package adapter

import android.content.Context
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.data.EventDetailData
import com.bridarex.feed_diary.data.Manager

/**
 * The records of the chosen day, newest first as the server sends them: time, kind and what was
 * noted. A tap on a row goes to the event click listener, unless the list is read-only. The
 * context is the screen that shows the list.
 */
class EventDetailAdapter(
    context: Context,
    items: MutableList<EventDetailData>,
    private val readOnly: Boolean
) : BaseQuickAdapter<EventDetailData, BaseViewHolder>(R.layout.diary_adapter_event_detail, items) {

    private var onEventClick: ((Int) -> Unit)? = null

    init {
        setOnItemClickListener { _, _, position -> if (!readOnly) onEventClick?.invoke(position) }
    }

    fun setOnEventClickListener(listener: (Int) -> Unit) {
        onEventClick = listener
    }

    fun setData(list: List<EventDetailData>) {
        setNewData(list.toMutableList())
    }

    override fun convert(helper: BaseViewHolder, item: EventDetailData) {
        // startTime is "yyyy-MM-dd HH:mm": the row shows the time of day.
        helper.getView<TextView>(R.id.eventTime).text = item.startTime.substringAfter(' ')
        helper.getView<TextView>(R.id.eventName).text =
            Manager.getStatisticsNameByType(item.type)?.first ?: item.title
        helper.getView<TextView>(R.id.eventDetail).text = describe(item)
    }

    private fun describe(item: EventDetailData): String {
        val noted = when (item.type) {
            "Breastfeeding" -> "左${item.leftDuration ?: "0"} 右${item.rightDuration ?: "0"}"
            "Bottlefeeding", "Powderedmilk" -> "${item.value}ml"
            "Complementaryfood" -> item.babyFood ?: ""
            "Diapers" -> item.diapersState
            "Urinate" -> item.urinationColor
            "Shit" -> listOf(item.shitColor, item.shape, item.shitSize).filter { it.isNotEmpty() }.joinToString(" ")
            "Sleep" -> "${item.startTime.substringAfter(' ')}-${item.endTime.substringAfter(' ')} ${item.value}分钟"
            "Temperature" -> "${item.temperature}℃"
            "Heightweight" -> "${item.height}cm ${item.weight}kg"
            "Custom" -> item.title
            else -> ""
        }
        return listOf(noted, item.remarks ?: "").filter { it.isNotEmpty() }.joinToString("  ")
    }

    companion object {
        /** The order of the kinds in the day's totals. */
        @JvmStatic
        val typeOrder: Map<String, Int> = listOf(
            "Breastfeeding", "Bottlefeeding", "Powderedmilk", "Complementaryfood", "Diapers",
            "Urinate", "Shit", "Sleep", "Temperature", "Heightweight", "OutdoorActivity",
            "Parentingdiary", "Custom"
        ).withIndex().associate { it.value to it.index }
    }
}
