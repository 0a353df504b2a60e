/*
 * Shows video events as rows with a time, a type icon, a type text and a download button, and
 * highlights the row at selectedPosition. setEvents replaces the list and rebinds every row.
 * selectPosition moves the highlight by notifying every row with a payload, so only the
 * backgrounds are redrawn, through the three-argument bind. Row clicks and download clicks both
 * reach the one OnItemClickListener through onItemAction with the row's position and event; only
 * the view passed differs.
 */
package app.playback.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.babyprotencent.R
import com.bridarex.device.database.VideoEvent
import com.bridarex.device.widget.videoline.VideoLineDateUtils
import listener.OnItemClickListener

/**
 * Adapter for displaying a list of video events
 */
class PlaybackEventAdapter constructor(
    /** Context  */
    private val context: Context,
    /** Data list  */
    private var events: List<VideoEvent>?
) :
    RecyclerView.Adapter<PlaybackEventAdapter.EventViewHolder>() {
    /** Selected position  */
    var selectedPosition = 0

    /** Global click listener  */
    private var itemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val itemView: View = LayoutInflater.from(context)
            .inflate(R.layout.playback_item, parent, false)
        return EventViewHolder(itemView)
    }

    /**
     * Full bind. Both click listeners are set again here and capture this bind's position, so they
     * use the row index from the last full bind.
     */
    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        // Event visibility
        if (events!![position].isPrivateEvent) {
            // Private event: hide the card view
            holder.cardView.visibility = View.GONE
        } else {
            // Otherwise show the card view
            holder.cardView.visibility = View.VISIBLE
        }
        // Event time
        holder.timeView.text = VideoLineDateUtils.long2StringTime(
            events!![position].startTimeMillis,
            "HH:mm:ss"
        )
        // Event type image
        holder.logoView.setImageResource(events!![position].eventType.getEventLogo(context))
        // Event type description
        holder.typeView.text = events!![position].eventType.getEventDescUseRecyclerView(context)
        // Item background
        if (selectedPosition == position) {
            // A density of 0 makes getDrawableForDensity use the current configuration's density.
            // The selected row gets the rounded drawable and every other row a flat gray color.
            // selectedPosition starts at 0, so the first row is highlighted until it changes.
            holder.contentLayout.background = context.resources
                .getDrawableForDensity(R.drawable.corners_shape_playback_select_6, 0, null)
        } else {
            holder.contentLayout.setBackgroundColor(
                context.resources.getColor(
                    R.color.simcam_gray_bg_color,
                    null
                )
            )
        }
        // Global click listener
        holder.itemView.setOnClickListener { view -> onItemClick(position, view) }
        // Download button click listener
        holder.downloadView.setOnClickListener { view -> onDownloadClick(position, view) }
    }

    /**
     * Partial bind, reached through the per-row notifications in selectPosition.
     */
    override fun onBindViewHolder(
        holder: EventViewHolder,
        position: Int,
        payloads: List<Any?>
    ) {
        // RecyclerView passes an empty payload list for full updates such as notifyDataSetChanged,
        // and the super call then hands over to the two-argument bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Any non-empty payload, whatever its value, only refreshes the background. Text,
            // icon, card visibility and listeners stay as they were last bound.
            if (selectedPosition == position) {
                holder.contentLayout.background = context.resources
                    .getDrawableForDensity(R.drawable.corners_shape_playback_select_6, 0, null)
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

    /**
     * Update data list
     *
     * @param events Data list
     */
    fun setEvents(events: List<VideoEvent>?) {
        this.events = events
        notifyDataSetChanged()
    }

    /**
     * Select item
     *
     * @param position Position
     */
    fun selectPosition(position: Int) {
        // Example: with 5 events and position 2, rows 0 to 4 each get notifyItemChanged(i,
        // "showEventDownload"), so row 2 is drawn selected and the others gray. Assigning
        // selectedPosition directly sends none of these notifications.
        selectedPosition = position
        for (i in events!!.indices) {
            notifyItemChanged(i, "showEventDownload")
        }
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so the binds never index into it.
        return events?.size ?: 0
    }

    /**
     * Set the click listener
     *
     * @param listener Click listener
     */
    fun setCommonOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    /**
     * Item click listener
     *
     * @param position Selected position
     * @param view     Selected View
     */
    private fun onItemClick(position: Int, view: View) {
        if (itemClickListener != null) {
            // This is the same call that onDownloadClick makes. The listener can tell the two
            // apart only by the view: the whole row or the download icon.
            itemClickListener!!.onItemAction(view, position, events!![position])
        }
    }

    /**
     * Download button click listener
     *
     * @param position Selected position
     * @param view     Selected View
     */
    private fun onDownloadClick(position: Int, view: View) {
        if (itemClickListener != null) {
            itemClickListener!!.onItemAction(view, position, events!![position])
        }
    }

    /**
     * Each holder looks its views up once and keeps them for every later bind.
     */
    class EventViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val contentLayout: RelativeLayout = itemView.findViewById(R.id.rl_content)

        /** Event type image  */
        val logoView: ImageView = itemView.findViewById(R.id.eventLogo)

        /** Event time  */
        val timeView: TextView = itemView.findViewById(R.id.eventTime)

        /** Event type  */
        val typeView: TextView = itemView.findViewById(R.id.eventType)

        /** Event download button  */
        val downloadView: ImageView = itemView.findViewById(R.id.eventDownload)

        /**
         * Hidden with GONE for private events, so those rows show no card.
         */
        val cardView: CardView = itemView.findViewById(R.id.cardView)
    }
}
