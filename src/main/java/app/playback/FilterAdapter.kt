/*
 * Shows the active event-type filters as rows, each with a cancel control. Tapping cancel passes
 * the view and the row position to the OnItemClickListener, with null as the item. The adapter
 * removes nothing itself. setFilters swaps in a new list and calls notifyDataSetChanged, so every
 * row is rebound with fresh positions.
 */
package app.playback

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby2.R
import com.bridarex.device.database.EventType
import listener.OnItemClickListener

class FilterAdapter(private val context: Context, private var filters: List<EventType>?) :
    RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {
    private var listener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.baby2_playback_pro_fiter_item, parent, false)
        return FilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        // getItemCount returns 0 for a null list, so binding, and this non-null assertion, only
        // happens when filters is set.
        holder.typeText.text = filters!![position].getEventDescUseFilter(context)
        // The position is captured at bind time; this relies on setFilters rebinding all rows so
        // that it stays current.
        holder.cancelText.setOnClickListener { view ->
            listener?.onItemClick(
                view,
                position,
                null
            )
        }
    }

    fun setFilters(filters: MutableList<EventType>?) {
        this.filters = filters
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // A null list is shown as empty.
        return filters?.size ?: 0
    }

    fun setCommonOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    /**
     * Looks up both text views once, when the holder is created.
     */
    class FilterViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val typeText: TextView

        val cancelText: TextView

        init {
            typeText = itemView.findViewById(R.id.eventTypeTv)
            cancelText = itemView.findViewById(R.id.tv_event_cancel)
        }
    }
}
