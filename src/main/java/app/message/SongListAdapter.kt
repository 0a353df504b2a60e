/*
 * Shows song names as rows and highlights the selected one with accent colors and a visible icon.
 * updateSongs replaces the list and the selection together, then redraws every row. Row clicks go
 * to the listener set through setCommonOnItemClickListener.
 */
package app.message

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

class SongListAdapter(private val context: Context, private var songs: List<String>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var itemClickListener: OnItemClickListener? = null
    /**
     * Defaults to 0, so the first row is highlighted until updateSongs picks another.
     */
    private var selectedPosition = 0

    fun updateSongs(songs: List<String>?, position: Int) {
        this.songs = songs
        selectedPosition = position
        notifyDataSetChanged()
    }

    /**
     * A null list yields zero rows, so the non-null assertions in onBindViewHolder are never
     * reached.
     */
    override fun getItemCount(): Int = songs?.size ?: 0

    fun setCommonOnItemClickListener(listener: OnItemClickListener?) {
        this.itemClickListener = listener
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int
    ) {
        // The cast holds because onCreateViewHolder always returns a SongViewHolder.
        holder as SongViewHolder
        // Trims spaces and control characters at both ends for display only, so "  Song A " shows
        // as "Song A"; the click still reports the untrimmed string.
        val trimmed = songs!![position].trim { it <= ' ' }
        holder.songNameView.text = trimmed

        // 高亮选中的歌曲
        if (selectedPosition == position) {
            holder.songNameView.setTextColor(Color.parseColor("#4DD0D2"))
            holder.albumNameView.setTextColor(Color.parseColor("#4DD0D2"))
            holder.selectedIcon.visibility = View.VISIBLE
        } else {
            holder.songNameView.setTextColor(Color.parseColor("#333333"))
            holder.albumNameView.setTextColor(Color.parseColor("#909090"))
            holder.selectedIcon.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            // The position is captured at bind time, and updateSongs rebinds every row, which
            // keeps it current.
            itemClickListener?.onItemClick(it, position, songs!![position])
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.babyprotencent_default_play_item, parent, false)
        return SongViewHolder(view)
    }

    class SongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val songNameView: TextView = itemView.findViewById(R.id.song_name)
        val albumNameView: TextView = itemView.findViewById(R.id.album_name)
        val selectedIcon: ImageView = itemView.findViewById(R.id.item_selected)
    }
}
