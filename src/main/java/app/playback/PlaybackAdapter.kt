/*
 * Lists recorded video events with the start time, event logo and description, and highlights the
 * row at selectedPosition. A full bind fills every view and wires both the row and its download
 * icon to the same listener with the event. setSelectedPosition notifies every row with a payload.
 * The payload overload then repaints only the background, so the selected highlight moves without
 * a full rebind. Private events hide their card view.
 */
package app.playback

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby2.R
import com.bridarex.device.database.VideoEvent
import com.bridarex.device.widget.videoline.VideoLineDateUtils
import listener.OnItemClickListener

class PlaybackAdapter(private val context: Context, private var events: List<VideoEvent>?) :
    RecyclerView.Adapter<PlaybackAdapter.PlaybackViewHolder>() {
    /**
     * Defaults to 0, so the first event is highlighted until setSelectedPosition is called.
     */
    private var selectedPosition = 0

    private var listener: OnItemClickListener? = null

    override fun onBindViewHolder(holder: PlaybackViewHolder, position: Int) {
        // Only the card view is hidden for a private event; the time, logo and description are
        // still filled in below.
        if (events!![position].isPrivateEvent) {
            holder.cardView.visibility = View.GONE
        } else {
            holder.cardView.visibility = View.VISIBLE
        }
        holder.eventTime.text = VideoLineDateUtils.long2StringTime(
            events!![position].startTimeMillis,
            "HH:mm:ss"
        )
        holder.eventLogo.setImageResource(events!![position].eventType.getEventLogo(context))
        holder.eventType.text = events!![position].eventType.getEventDescUseRecyclerView(context)

        // The selected and plain backgrounds here must match the payload branch, or a partial
        // rebind would show a different look.
        if (selectedPosition == position) {
            holder.rlContent.background =
                context.resources.getDrawableForDensity(
                    R.drawable.corners_shape_playback_select_6,
                    0,
                    null
                )
        } else {
            holder.rlContent.setBackgroundColor(context.resources.getColor(R.color.simcam_gray_bg_color, null))
        }

        // Both click listeners pass the same position and event; the receiving listener can tell
        // them apart only by the clicked view.
        holder.itemView.setOnClickListener { view ->
            listener?.onItemClick(view, position, events!![position])
        }
        holder.eventDownload.setOnClickListener { view ->
            listener?.onItemClick(view, position, events!![position])
        }
    }

    // Partial rebind: with a payload only the selection background is refreshed
    override fun onBindViewHolder(
        holder: PlaybackViewHolder, position: Int,
        payloads: MutableList<Any?>
    ) {
        // An empty payload list means a full rebind, and the base implementation forwards that to
        // the two-argument onBindViewHolder above.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            if (selectedPosition == position) {
                holder.rlContent.background =
                    context.resources.getDrawableForDensity(
                        R.drawable.corners_shape_playback_select_6,
                        0,
                        null
                    )
            } else {
                holder.rlContent.setBackgroundColor(context.resources.getColor(R.color.simcam_gray_bg_color, null))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaybackViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.playback_item, parent, false)
        return PlaybackViewHolder(view)
    }

    fun setEvents(events: MutableList<VideoEvent>?) {
        this.events = events
        notifyDataSetChanged()
    }

    /**
     * Every row is notified rather than just the old and new ones; with 5 events, 5 payload
     * rebinds run, and each picks the selected or gray background.
     */
    fun setSelectedPosition(position: Int){
        selectedPosition = position
        // With an empty list the range 0..-1 is empty, so no rows are notified.
        for (i in 0..events!!.size - 1){
            // The payload's text is never read; only the fact that the payload list is not empty
            // selects the partial rebind.
            notifyItemChanged(i,"showEventDownload")
        }

    }

    override fun getItemCount(): Int {
        // A null list is shown as empty.
        return events?.size ?: 0
    }

    fun setCommonOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    /**
     * Looks up all six views once, when the holder is created.
     */
    class PlaybackViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val rlContent: RelativeLayout = itemView.findViewById(R.id.rl_content)
        val eventLogo: ImageView = itemView.findViewById(R.id.eventLogo)
        val eventTime: TextView = itemView.findViewById(R.id.eventTime)
        val eventType: TextView = itemView.findViewById(R.id.eventType)
        val eventDownload: ImageView = itemView.findViewById(R.id.eventDownload)
        val cardView: CardView = itemView.findViewById(R.id.cardView)
    }

}
