/*
 * Lists strings as selectable rows, highlighting the row at selectedPosition with accent colours
 * and a selected icon, and forwarding taps to itemClickListener. updateData replaces both the list
 * and the selection and redraws every row; the adapter itself never changes selectedPosition on a
 * click.
 */
package app.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby4.R
import listener.OnItemClickListener

class PlayAdapter(val context: Context, var items: List<String>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts at 0, so the first row is highlighted before updateData sets any selection; -1 or any
     * other out-of-range value highlights no row.
     */
    var selectedPosition: Int = 0
    var itemClickListener: OnItemClickListener? = null

    fun updateData(data: List<String>?,selectedPosition:Int){
        this.items = data
        this.selectedPosition = selectedPosition
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.baby4_default_play_item, parent, false)
        return PlayViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val playViewHolder = holder as PlayViewHolder
        // trim with it <= ' ' strips leading and trailing spaces and control characters, so "
        // Lullaby\n" shows as "Lullaby".
        playViewHolder.songNameView.text = items!![position].trim { it <= ' ' }
        if (selectedPosition == position) {
            playViewHolder.songNameView.setTextColor(Color.parseColor("#4DD0D2"))
            playViewHolder.albumNameView.setTextColor(Color.parseColor("#4DD0D2"))
            playViewHolder.selectedIconView.visibility = View.VISIBLE
        } else {
            playViewHolder.songNameView.setTextColor(Color.parseColor("#333333"))
            playViewHolder.albumNameView.setTextColor(Color.parseColor("#909090"))
            playViewHolder.selectedIconView.visibility = View.GONE
        }
        playViewHolder.itemView.setOnClickListener { v ->
            if (itemClickListener != null) {
                // Passes the position captured at bind time and the item at that position in the
                // current list.
                itemClickListener!!.onItemClick(v, position, items!![position])
            }
        }
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return if (items != null) items!!.size else 0
    }

    fun setCommonOnItemClickListener(itemClickListener: OnItemClickListener?) {
        this.itemClickListener = itemClickListener
    }

    /**
     * Resolves the three row views once, when the holder is created.
     */
    class PlayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val songNameView: TextView
        val albumNameView: TextView
        val selectedIconView: ImageView

        init {
            songNameView = itemView.findViewById(R.id.song_name)
            albumNameView = itemView.findViewById(R.id.album_name)
            selectedIconView = itemView.findViewById(R.id.item_selected)
        }
    }
}
