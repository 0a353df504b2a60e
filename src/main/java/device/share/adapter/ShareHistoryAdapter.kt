/*
 * Shows share history as grouped rows in a RecyclerView, with a header row for each group and a
 * detail row for each child record. onBindViewHolder turns the flat position into group and child
 * indexes through the base class's positions list. For a header it fills in the group's header
 * text and child count. For a detail row it fills in the device name, target account, a clock time
 * and an icon chosen by device type. Each bound view gets its data object as its tag, so code
 * holding only the view can read the record back.
 */
package device.share.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.bridarex.device_share.R
import com.bridarex.device_share.data.ShareHistoryData
import groupedadapter.GroupedAdapterBase

class ShareHistoryAdapter(private var context: Context) : GroupedAdapterBase<String, ShareHistoryData.RecordsBean, RecyclerView.ViewHolder>() {

    /**
     * Only view type 0 gets the header layout and every other type gets the detail layout, so a
     * new row type must be added both here and in the matching branch of onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder
        if (viewType == 0) {
            viewHolder = HeaderViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.item_share_item,
                    parent,
                    false
                )
            )
        } else {
            viewHolder = DetailViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.item_share_item_detail,
                    parent,
                    false
                )
            )
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // positions maps the flat adapter position to group and child indexes; the child index
        // is only used for detail rows.
        val group = positions[position].groupPosition
        val child = positions[position].childPosition
        if (getItemViewType(position) == 0) { //Header
            val data = groups[group]
            (holder as HeaderViewHolder).run {
                itemView.tag = data
                titleTimeView.text = data.getHeader()
                // The number passed to the tv_tiao string is the size of this group's child list,
                // so a group holding 4 records shows that format with 4.
                totalView.text =
                    context.resources.getString(R.string.tv_tiao, data.getChildren().size)
            }
        } else { // Detail
            val data = groups[group].getChildren()[child]
            (holder as DetailViewHolder).run {
                itemView.tag = data
                nameView.text = data.deviceName
                accountView.text = context.resources.getString(R.string.share_to) + " " + data.account
                // A zero shareTime counts as no share timestamp, so the createTime text is used as
                // it is; otherwise TimeUtils formats the millis to text.
                var time: String?
                time =
                    if (data.shareTime == 0L) data.createTime else TimeUtils.millis2String(data.shareTime)
                // Keep only the "HH:mm" part around the first colon
                if (time?.contains(":") == true) {
                    // Example: for text ending in 14:30:15 whose first colon is at index 13,
                    // substring(11, 16) gives 14:30; text with no colon, or a null time, leaves
                    // the view blank.
                    val index = time.indexOf(":")
                    time = time.substring(index - 2, index + 3)
                    timeView.text = time
                } else {
                    timeView.text = ""
                }

                // Several type codes share one drawable, and any code not listed, null included,
                // falls back to the same icon as type 3.
                val iconRes = when (data.deviceType) {
                    "3" -> {
                        R.drawable.share_baby_three_icon
                    }
                    "5" -> {
                        R.drawable.share_babypro_three_icon
                    }
                    "9" -> {
                        R.drawable.share_baby2_three_icon
                    }
                    "22" -> {
                        R.drawable.share_chair_icon
                    }
                    "23" -> {
                        R.drawable.share_weight_icon
                    }
                    "24" -> {
                        R.drawable.share_height_icon
                    }
                    "30" -> {
                        R.drawable.share_baby2_three_icon
                    }
                    "31" -> {
                        R.drawable.share_baby2_plus
                    }
                    "32" -> {
                        R.drawable.share_babypro_three_icon
                    }
                    "33" -> {
                        R.drawable.share_baby3
                    }
                    "34" -> {
                        R.drawable.share_baby2_three_icon
                    }
                    "37" -> {
                        R.drawable.share_baby4
                    }
                    "38" -> {
                        R.drawable.share_baby2_three_icon
                    }
                    "202", "203" -> {
                        R.drawable.share_smart_frame
                    }
                    else -> {
                        R.drawable.share_baby_three_icon
                    }
                }
                iconView.setImageResource(iconRes)
            }
        }
    }

    /**
     * Views are looked up once when the holder is created, so binding only sets their contents.
     */
    internal class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val titleTimeView = v.findViewById<TextView>(R.id.tv_title_time)
        val totalView = v.findViewById<TextView>(R.id.tv_total)
    }

    internal class DetailViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val iconView = v.findViewById<ImageView>(R.id.deviceIcon)
        val nameView = v.findViewById<TextView>(R.id.deviceName)
        val accountView = v.findViewById<TextView>(R.id.deviceAccount)
        val timeView = v.findViewById<TextView>(R.id.tv_time)
    }
}
