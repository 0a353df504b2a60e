package viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The base of the care diary's record row holders.
 */
open class FeedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
