package app.playback.ui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.babyprotencent.R
import listener.OnItemClickListener

/**
 * Adapter for reminder timer options
 */
class ReminderTimerAdapter constructor(
    /** Context  */
    private val context: Context,
    /** Data list  */
    private var items: List<String>?
) :
    RecyclerView.Adapter<ReminderTimerAdapter.TimerViewHolder>() {
    /** Selected position  */
    var selectedPosition = 0

    /** Global click listener  */
    private var itemClickListener: OnItemClickListener? = null

    /** payload text  */
    private var payloadText: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimerViewHolder {
        val itemView: View = LayoutInflater.from(context).inflate(
            R.layout.babyprotencent_reminder_timer_item, parent, false
        )
        return TimerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TimerViewHolder, position: Int) {
        // Timer option description
        when {
            // Rows are matched by comparing the item text with localized strings. Only items equal
            // to these two strings get a tips line.
            items!![position] == context.resources.getString(R.string.fm_timer_close_not_open) -> {
                holder.timeView.text = context.resources.getString(R.string.fm_timer_close_not_open)
                holder.tipsView.text = context.resources.getString(R.string.fm_timer_close_not_open_tips)
                holder.tipsView.visibility = View.VISIBLE
            }
            items!![position] == context.resources.getString(R.string.fm_timer_close_play_complete_music) -> {
                holder.timeView.text =
                    context.resources.getString(R.string.fm_timer_close_play_complete_music)
                holder.tipsView.text =
                    context.resources.getString(R.string.fm_timer_close_play_complete_music_tips)
                holder.tipsView.visibility = View.VISIBLE
            }
            else -> {
                holder.timeView.text = items!![position]
                // The text is cleared as well as hidden, so a recycled view keeps no tip from a
                // special row.
                holder.tipsView.text = ""
                holder.tipsView.visibility = View.GONE
            }
        }
        // Global click listener
        holder.itemView.setOnClickListener { view -> onItemClick(position, view) }
        // Selected item
        if (selectedPosition == position) {
            holder.selectView.visibility = View.VISIBLE
            // The selected row uses this fixed colour; the other rows use basis_black.
            holder.timeView.setTextColor(Color.parseColor("#00BCC6"))
        } else {
            holder.selectView.visibility = View.GONE
            holder.timeView.setTextColor(context.resources.getColor(R.color.basis_black, null))
        }
        // Every full bind hides the end text. Only the payload bind shows it, so setItems clears
        // it on all rows.
        holder.endView.visibility = View.GONE
    }

    override fun onBindViewHolder(
        holder: TimerViewHolder,
        position: Int,
        payloads: List<Any>
    ) {
        // The default super binds fully, which hides endView. The payload branch must run after it
        // to show the text again.
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // payloadText is one shared value, shown on whichever row receives a payload.
            holder.endView.text = payloadText
            holder.endView.visibility = View.VISIBLE
        }
    }

    /**
     * Update payload
     *
     * @param selectedPosition Selected position
     * @param payloadText      payload
     */
    fun updatePayload(selectedPosition: Int, payloadText: String) {
        val previousPosition = this.selectedPosition
        this.selectedPosition = selectedPosition
        this.payloadText = payloadText
        // A previously selected row is rebound in full, which clears its check mark and end text.
        if (previousPosition != selectedPosition) notifyItemChanged(previousPosition)
        // The full bind inside the payload bind draws its check mark before the end text is shown.
        notifyItemChanged(selectedPosition, "payload")
    }

    /**
     * Update data list
     *
     * @param items           Data list
     * @param selectedPosition Selected position
     */
    fun setItems(
        items: List<String>?,
        selectedPosition: Int
    ) {
        this.items = items
        this.selectedPosition = selectedPosition
        // Items and selection are replaced together, so the check mark matches the new list on the
        // next full bind.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Set the click listener
     *
     * @param listener Click listener
     */
    fun setOnItemClickListener(listener: OnItemClickListener?) {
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
            // The listener receives the row's raw string, which may be one of the localized
            // special options.
            itemClickListener!!.onItemClick(view, position, items!![position])
        }
    }

    class TimerViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /** Timer  */
        val timeView: TextView = itemView.findViewById(R.id.close_time)

        /** Close not open/play complete music tips  */
        val tipsView: TextView = itemView.findViewById(R.id.close_time_tips)

        /** End time text  */
        val endView: TextView = itemView.findViewById(R.id.close_time_end)

        /** Selected item  */
        val selectView: ImageView = itemView.findViewById(R.id.iv_select)
    }
}
