/*
 * Binds a list of VideoEvent records into rows that show the start time as HH:mm:ss, the event
 * type's logo and description, and a highlighted background for one selected row. setEvents swaps
 * the list and redraws everything, while selectPosition redraws rows through a payload so that
 * only backgrounds change. Taps on a row and on its download icon both reach the same
 * OnItemClickListener with the position and the event, so the listener must tell them apart by the
 * view it receives.
 */
package playback.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby3.R
import com.bridarex.device.database.VideoEvent
import com.bridarex.device.widget.videoline.VideoLineDateUtils
import listener.OnItemClickListener

class PlaybackEventAdapter(private val context: Context, private var events: List<VideoEvent>?) :
    RecyclerView.Adapter<PlaybackEventAdapter.EventViewHolder?>() {
    private var itemClickListener: OnItemClickListener? = null
    /**
     * Starts at 0, so the first row is highlighted before any selectPosition call. The value is
     * not range-checked.
     */
    private var selectedPosition = 0

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): EventViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.playback_item, parent, false)
        return EventViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: EventViewHolder,
        position: Int
    ) {
        // Private events keep their row, time and text; only the card view is hidden.
        if (events!![position].isPrivateEvent) {
            holder.cardView.visibility = View.GONE
        } else {
            holder.cardView.visibility = View.VISIBLE
        }
        holder.timeView.text = VideoLineDateUtils.long2StringTime(
            events!![position].startTimeMillis,
            "HH:mm:ss"
        )
        holder.logoView.setImageResource(
            events!![position].eventType.getEventLogo(
                context
            )
        )
        holder.typeView.text = events!![position].eventType.getEventDescUseRecyclerView(context)
        if (selectedPosition == position) {
            // Density 0 asks for the drawable at the current configuration's density.
            holder.contentLayout.background = context.resources.getDrawableForDensity(
                R.drawable.corners_shape_playback_select_6,
                0, null
            )
        } else {
            holder.contentLayout.setBackgroundColor(
                context.resources.getColor(
                    R.color.simcam_gray_bg_color,
                    null
                )
            )
        }
        // The position is fixed at bind time, while the event is read from the current list when
        // the row is tapped.
        holder.itemView.setOnClickListener { view: View ->
            if (itemClickListener != null) {
                itemClickListener!!.onItemClick(view, position, events!![position])
            }
        }
        holder.downloadView.setOnClickListener { view: View ->
            if (itemClickListener != null) {
                itemClickListener!!.onItemClick(view, position, events!![position])
            }
        }
    }

    /**
     * An empty payload list falls back to the full bind. Any non-empty payload, whatever its
     * value, only resets the background and keeps the text and click listeners from the last full
     * bind.
     */
    override fun onBindViewHolder(
        holder: EventViewHolder,
        position: Int,
        payloads: List<Any?>
    ) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            if (selectedPosition == position) {
                holder.contentLayout.background = context.resources.getDrawableForDensity(
                    R.drawable.corners_shape_playback_select_6,
                    0, null
                )
            } else {
                holder.contentLayout.setBackgroundColor(
                    context.resources.getColor(
                        R.color.simcam_gray_bg_color,
                        null
                    )
                )
            }
        }
    }

    fun setEvents(events: List<VideoEvent>?) {
        this.events = events
        notifyDataSetChanged()
    }

    /**
     * Throws if no list was ever set, because events is dereferenced with !!.
     */
    fun selectPosition(position: Int) {
        selectedPosition = position
        // A payload makes every item redraw only its selection background
        for (i in events!!.indices) {
            notifyItemChanged(i, "showEventDownload")
        }
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return if (events == null) 0 else events!!.size
    }

    fun setCommonOnItemClickListener(itemClickListener: OnItemClickListener?) {
        this.itemClickListener = itemClickListener
    }

    /**
     * Looks up the six child views once per holder so that binds can reuse them.
     */
    class EventViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val contentLayout: RelativeLayout = itemView.findViewById(R.id.rl_content)
        val logoView: ImageView = itemView.findViewById(R.id.eventLogo)
        val timeView: TextView = itemView.findViewById(R.id.eventTime)
        val typeView: TextView = itemView.findViewById(R.id.eventType)
        val downloadView: ImageView = itemView.findViewById(R.id.eventDownload)
        val cardView: CardView = itemView.findViewById(R.id.cardView)
    }
}
