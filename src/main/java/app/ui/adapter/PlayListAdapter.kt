/*
 * Shows a list of song titles with one highlighted row. setData replaces the list and the selected
 * index together and rebinds every row. A tapped row reports its position and raw title to the
 * OnItemClickListener.
 */
package app.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby3.R
import listener.OnItemClickListener

class PlayListAdapter(
    private val context: Context,
    private var data: MutableList<String>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listener: OnItemClickListener? = null
    /**
     * Starts at 0, so the first row is highlighted before setData is ever called.
     */
    private var selectedPosition = 0

    fun setData(list: MutableList<String>?, position: Int) {
        data = list
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = data?.size ?: 0

    fun setCommonOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    private fun onItemClick(position: Int, view: View) {
        // Only reachable from a bound row, which exists only when the list is non-null.
        listener?.onItemClick(view, position, data!![position])
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as PlayItemHolder
        // Strips leading and trailing control characters and spaces
        viewHolder.songName.text = data!![position].trim { it <= ' ' }

        // Both branches set both text colors and the icon, because a recycled holder may still
        // carry the highlight from another row.
        if (selectedPosition == position) {
            viewHolder.songName.setTextColor(Color.parseColor("#4DD0D2"))
            viewHolder.albumName.setTextColor(Color.parseColor("#4DD0D2"))
            viewHolder.selectedIcon.visibility = View.VISIBLE
        } else {
            viewHolder.songName.setTextColor(Color.parseColor("#333333"))
            viewHolder.albumName.setTextColor(Color.parseColor("#909090"))
            viewHolder.selectedIcon.visibility = View.GONE
        }

        viewHolder.itemView.setOnClickListener {
            // The position is captured at bind time and is not checked against the list size
            // before indexing.
            onItemClick(position, it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The row inherits the parent's layout params without being attached, and RecyclerView
        // attaches it.
        val view = LayoutInflater.from(context).inflate(R.layout.baby3_default_play_item, parent, false)
        return PlayItemHolder(view)
    }

    class PlayItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val songName: TextView = view.findViewById(R.id.song_name)
        val albumName: TextView = view.findViewById(R.id.album_name)
        val selectedIcon: ImageView = view.findViewById(R.id.item_selected)
    }
}
