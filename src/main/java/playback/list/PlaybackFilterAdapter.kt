/*
 * Shows each EventType filter as a row with its filter description and a cancel control.
 * setFilters replaces the list and redraws every row, and a null list shows none.
 */
package playback.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby3.R
import com.bridarex.device.database.EventType
import listener.OnItemClickListener

class PlaybackFilterAdapter(
    private val context: Context,
    private var filters: List<EventType>?
) : RecyclerView.Adapter<PlaybackFilterAdapter.FilterViewHolder?>() {
    private var itemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FilterViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.baby3_playback_pro_fiter_item, parent, false)
        return FilterViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: FilterViewHolder,
        position: Int
    ) {
        // getItemCount returns 0 for a null list, so this !! is reached only when a list is set.
        holder.descView.text = filters!![position].getEventDescUseFilter(context)
        // The item argument is always null, so the listener learns which filter was cancelled only
        // from the position captured at this bind. setFilters rebinds every row, which refreshes
        // these positions.
        holder.cancelView.setOnClickListener { view: View? ->
            if (itemClickListener != null) {
                itemClickListener!!.onItemClick(view, position, null)
            }
        }
    }

    fun setFilters(events: List<EventType>?) {
        filters = events
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (filters == null) 0 else filters!!.size
    }

    fun setCommonOnItemClickListener(itemClickListener: OnItemClickListener?) {
        this.itemClickListener = itemClickListener
    }

    class FilterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val descView: TextView = itemView.findViewById(R.id.eventTypeTv)
        val cancelView: TextView = itemView.findViewById(R.id.tv_event_cancel)
    }
}
