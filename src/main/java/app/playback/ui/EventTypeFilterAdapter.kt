package app.playback.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.babyprotencent.R
import com.bridarex.device.database.EventType
import listener.OnItemClickListener

/**
 * Adapter for event type filters
 */
class EventTypeFilterAdapter constructor(
    /** Context  */
    private val context: Context,
    /** Data list  */
    private var types: List<EventType>?
) :
    RecyclerView.Adapter<EventTypeFilterAdapter.FilterViewHolder>() {
    /** Global click listener  */
    private var itemClickListener: OnItemClickListener? = null

    /**
     * The row is inflated unattached, because RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val itemView: View = LayoutInflater.from(context)
            .inflate(R.layout.babyprotencent_playback_pro_fiter_item, parent, false)
        return FilterViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        // Event type name
        holder.typeNameView.text = types!![position].getEventDescUseFilter(context)
        // Cancel button click listener
        holder.cancelView.setOnClickListener { view -> onItemClick(position, view) }
    }

    /**
     * Update data list
     *
     * @param types types
     */
    fun setTypes(types: List<EventType>?) {
        this.types = types
        // This rebinds every row so each cancel lambda captures its new position.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // A null types list shows zero rows.
        return types?.size ?: 0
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
            // No item is passed. The listener must look the type up from position itself.
            itemClickListener!!.onItemAction(view, position, null)
        }
    }

    class FilterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val typeNameView: TextView = itemView.findViewById(R.id.eventTypeTv)
        val cancelView: TextView = itemView.findViewById(R.id.tv_event_cancel)
    }
}
