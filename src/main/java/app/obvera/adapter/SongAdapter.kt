/*
 * Shows trimmed song names and highlights the row at the selected index with a colored name, a
 * colored album label and a check icon. Taps are passed to an item click listener with the
 * position and song string. updateItems replaces both the list and the selection and rebinds every
 * row.
 */
package app.obvera.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby2new.R
import listener.OnItemClickListener

/**
 * Adapter for a list of song names in which one entry is shown as selected.
 */
public class SongAdapter(
    private val context: Context,
    private var items: List<String>?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts at 0, so the first row is highlighted until updateItems sets another index. An index
     * outside the list highlights nothing.
     */
    private var selectedPosition = 0

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Replaces the list and the selected index, then refreshes all items.
     */
    public fun updateItems(items: List<String>?, selectedIndex: Int) {
        this.items = items
        this.selectedPosition = selectedIndex
        notifyDataSetChanged()
    }

    /**
     * A null list reports zero rows, so the non-null assertions in binding and clicks are only
     * reached while items is set.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    public fun setCommonOnItemClickListener(l: OnItemClickListener?) {
        this.onItemClickListener = l
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as SongViewHolder

        // The trim predicate removes leading and trailing spaces and control characters.
        h.songNameView.text = items!![position].trim { it <= ' ' }

        if (selectedPosition == position) {
            h.songNameView.setTextColor(Color.parseColor("#4DD0D2"))
            h.albumNameView.setTextColor(Color.parseColor("#4DD0D2"))
            h.selectedIconView.visibility = View.VISIBLE
        } else {
            h.songNameView.setTextColor(Color.parseColor("#333333"))
            h.albumNameView.setTextColor(Color.parseColor("#909090"))
            h.selectedIconView.visibility = View.GONE
        }

        // The position is fixed at bind time, and the click passes the string at that position to
        // the listener.
        h.itemView.setOnClickListener { v -> this@SongAdapter.dispatchItemClick(position, v) }
    }

    private fun dispatchItemClick(position: Int, view: View) {
        onItemClickListener?.onItemClick(view, position, items!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated against parent without attaching, which leaves it to RecyclerView to add the
        // row.
        val v = LayoutInflater.from(context)
            .inflate(R.layout.baby2new_default_play_item, parent, false)
        return SongViewHolder(v)
    }

    class SongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val songNameView: TextView = itemView.findViewById(R.id.song_name)
        val albumNameView: TextView = itemView.findViewById(R.id.album_name)
        val selectedIconView: ImageView = itemView.findViewById(R.id.item_selected)
    }


}
