/*
 * Holds a time-record row's total, start, end and remark text views, each found by id once when
 * the holder is created.
 */
package viewholder

import android.view.View
import android.widget.TextView
import com.bridarex.feed_diary.R

class TimeRecordViewHolder(itemView: View) : FeedViewHolder(itemView) {

    val totalTimeView: TextView = itemView.findViewById(R.id.totalTimeView)

    val startTimeView: TextView = itemView.findViewById(R.id.startTimeView)

    val endTimeView: TextView = itemView.findViewById(R.id.endTimeView)

    val remarkView: TextView = itemView.findViewById(R.id.remarkView)


}
