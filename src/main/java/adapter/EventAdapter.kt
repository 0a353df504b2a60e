package adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.data.EventRecordData

/** The kinds of record the diary offers, each as its icon over its name. */
class EventAdapter(items: List<EventRecordData>) :
    BaseQuickAdapter<EventRecordData, BaseViewHolder>(R.layout.diary_adapter_event, items) {

    override fun convert(helper: BaseViewHolder, item: EventRecordData) {
        helper.getView<ImageView>(R.id.eventIcon).setImageDrawable(item.drawable)
        helper.getView<TextView>(R.id.eventName).text = item.detail
    }
}
