/*
 * Each row turns the event type into its name, the ring number into a ringtone name, the state
 * into an on or off text, and the hex light colour into the swatch's colour.
 */
package app.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.reminder.R
import com.bridarex.reminder.bean.ReminderRingBean
import reminder.ReminderUtils

/** The reminder's rings (R1): for each event, its name, its ringtone, its light's colour and whether it rings. */
class RingAdapter(data: List<ReminderRingBean>) :
    BaseQuickAdapter<ReminderRingBean, BaseViewHolder>(R.layout.reminder_adapter_ring, data) {

    override fun convert(helper: BaseViewHolder, item: ReminderRingBean) {
        val context = helper.itemView.context
        val names = ReminderUtils.getRingtoneNames()
        helper.setText(R.id.tv_ring_event, ReminderUtils.getEventName(context, item.eventType))
        // A number past the end of the list shows itself, e.g. musicNum 9 with five names shows 9.
        helper.setText(R.id.tv_ring_music, names.getOrElse(item.musicNum) { item.musicNum.toString() })
        helper.setText(R.id.tv_ring_state, context.getString(if (item.state == 1) R.string.reminder_ring_on else R.string.reminder_ring_off))
        val colour = helper.getView<View>(R.id.v_ring_colour)
        if (item.ledColour.isNotEmpty()) {
            ReminderUtils.applyColorByHex(context, colour, item.ledColour)
        } else {
            // An empty colour gets the grey fill, so a reused row does not keep the previous
            // item's colour.
            colour.setBackgroundResource(R.color.color_a3a3a3)
        }
    }
}
