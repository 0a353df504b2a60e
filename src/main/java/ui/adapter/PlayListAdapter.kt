/*
 * Shows a list of strings as rows, marking the row at selectedPosition with different text colors
 * and a visible selection icon. updateItems replaces the list and the selection together and
 * redraws every row. Clicks go to the listener set with setCommonOnItemClickListener along with
 * the row's position and string.
 */
package ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby2.R
import listener.OnItemClickListener

class PlayListAdapter(private val context: Context, private var items: List<String>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder?>() {

    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Starts at 0, so the first row is marked until updateItems sets another position; a value
     * outside the list marks none.
     */
    private var selectedPosition : Int = 0

    fun updateItems(items: List<String>?, selectedPosition: Int) {
        this.items = items
        this.selectedPosition = selectedPosition
        // A full refresh is used because both the old and the new selected rows must be redrawn.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    class PlayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val songNameView: TextView = itemView.findViewById<TextView>(R.id.song_name)
        val albumNameView: TextView = itemView.findViewById<TextView>(R.id.album_name)
        val selectedIconView: ImageView = itemView.findViewById<ImageView>(R.id.item_selected)
    }

    fun setCommonOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as PlayViewHolder
        // Trims each leading and trailing character at or below a space, which covers whitespace
        // and control characters. albumNameView gets only a color here, not text.
        viewHolder.songNameView.setText(items!![position].trim { it <= ' ' })
        if (selectedPosition == position) {
            viewHolder.songNameView.setTextColor(Color.parseColor("#4DD0D2"))
            viewHolder.albumNameView.setTextColor(Color.parseColor("#4DD0D2"))
            viewHolder.selectedIconView.visibility = View.VISIBLE
        }else{
            viewHolder.songNameView.setTextColor(Color.parseColor("#333333"))
            viewHolder.albumNameView.setTextColor(Color.parseColor("#909090"))
            viewHolder.selectedIconView.visibility = View.GONE
        }
        // The click uses the position captured at bind; with no listener set the click does
        // nothing.
        viewHolder.itemView.setOnClickListener {
            onItemClick(position, it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.baby2_default_play_item, parent, false)
        return PlayViewHolder(view)
    }

    private fun onItemClick(position: Int, it: View) {
        if (onItemClickListener != null) {
            onItemClickListener!!.onItemClick(it, position, items!![position])
        }
    }
}
