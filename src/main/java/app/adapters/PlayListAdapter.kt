/*
 * Shows a list of strings as rows and highlights the row at selectedPosition with different text
 * colors and a visible selection icon. updateData swaps the list and the selection together and
 * rebinds every row. A click reports the bound position and string to the OnItemClickListener.
 */
package app.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby2plus.R
import listener.OnItemClickListener

class PlayListAdapter(private val context: Context, private var data: List<String>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @JvmField
    var selectedPosition = 0

    private var commonOnItemClickListener: OnItemClickListener? = null

    fun updateData(data: List<String>?, selectedPosition: Int) {
        this.data = data
        this.selectedPosition = selectedPosition
        // The list and the selection are set before one full refresh, so the highlight is drawn
        // against the new list.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    fun setCommonOnItemClickListener(commonOnItemClickListener: OnItemClickListener?) {
        this.commonOnItemClickListener = commonOnItemClickListener
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // 数据绑定
        val playViewHolder = holder as PlayViewHolder
        // getItemCount returns 0 for null data, so binding only happens with a non-null list.
        val name = data!![position]
        // Removes leading and trailing characters whose code is at most a space, control
        // characters included. For example, " Song\n" becomes "Song".
        playViewHolder.songNameView.text = name.trim { it <= ' ' }

        //文字颜色变化
        if (selectedPosition == position) {
            playViewHolder.songNameView.setTextColor(Color.parseColor("#4DD0D2"))
            playViewHolder.albumNameView.setTextColor(Color.parseColor("#4DD0D2"))
            playViewHolder.selectedIconView.visibility = View.VISIBLE
        } else {
            // albumNameView only gets a color here; its text is never set by this adapter.
            playViewHolder.songNameView.setTextColor(Color.parseColor("#333333"))
            playViewHolder.albumNameView.setTextColor(Color.parseColor("#909090"))
            playViewHolder.selectedIconView.visibility = View.GONE
        }

        //单击事件
        playViewHolder.itemView.setOnClickListener { view: View ->
            commonOnItemClickListener?.onItemClick(
                view,
                position,
                data!![position]
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.baby2plus_default_play_item, parent, false)
        return PlayViewHolder(view)
    }

    /**
     * Looks up the three child views once, when the holder is created.
     */
    class PlayViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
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
