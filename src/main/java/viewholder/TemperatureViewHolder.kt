/*
 * Caches the tempView text view of an item row, found once when the holder is built.
 */
package viewholder

import android.view.View
import android.widget.TextView
import com.bridarex.feed_diary.R

class TemperatureViewHolder(itemView: View) : FeedViewHolder(itemView) {

    val tempView: TextView = itemView.findViewById(R.id.tempView)

}
