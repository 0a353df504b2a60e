/*
 * Renders share history as a grouped list. Header rows show a group title and its child count.
 * Child rows show one share record's device name, recipient account, a short time and an icon
 * chosen by device type. Each adapter position is resolved through positionList into a group and
 * child index. View type 0 means a header and any other value means a child, and onBindViewHolder
 * casts the holder by that same type, so it depends on onCreateViewHolder following the
 * convention.
 */
package ui.share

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

class ShareHistoryAdapter(val context: Context) :
    GroupedAdapterBase<String, ShareHistoryData.RecordsBean, RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header rows also carry a childIndex, but only child rows read it.
        val groupPosition = positionList[position].groupIndex
        val childPosition = positionList[position].childIndex
        if (getItemViewType(position) == 0) {
            //组
            (holder as GroupViewHolder).apply {
                // The bound group is stored as the row's tag, so code holding only the view can
                // get it back.
                itemView.tag = groupList[groupPosition]
                titleTimeView.text = groupList[groupPosition].title
                // The number filled into the tv_tiao string is the group's child count, for
                // example 3 for a group with three records.
                totalView.text =
                    context.resources.getString(R.string.tv_tiao, groupList[groupPosition].children.size)
            }
        } else {
            (holder as ItemViewHolder).apply {
                // The !! throws a NullPointerException if this child slot holds null.
                val itemBean = (groupList[groupPosition].children[childPosition])!!
                itemView.tag = itemBean
                nameView.text = itemBean.deviceName
                accountView.text =
                    context.resources.getString(R.string.share_to) + " " + itemBean.account
                // A shareTime of 0 falls back to the record's createTime string; any other value
                // is passed through TimeUtils.j.
                var createTime =
                    if (itemBean.shareTime == 0L) itemBean.createTime else TimeUtils.j(itemBean.shareTime)
                // When the time is null or has no colon, timeView is cleared.
                if (createTime?.contains(":") == true) {

                    // Takes two characters before the first colon and two after it; for "09:45:10"
                    // the colon is at 2, so substring(0, 5) gives "09:45". The first colon needs
                    // at least two characters on each side, or substring throws.
                    val showTime = createTime.substring(
                        createTime.indexOf(":") - 2,
                        createTime.indexOf(":") + 3
                    )
                    timeView.text = showTime
                } else {
                    timeView.text = ""
                }

                // Several type codes share one drawable, and any unlisted code falls back to the
                // same icon as "3".
                icon.setImageResource(
                    when (itemBean.deviceType) {
                        "22" -> R.drawable.share_chair_icon
                        "23" -> R.drawable.share_weight_icon
                        "24" -> R.drawable.share_height_icon
                        "30" -> R.drawable.share_baby2_three_icon
                        "31" -> R.drawable.share_baby2_plus
                        "32" -> R.drawable.share_babypro_three_icon
                        "33" -> R.drawable.share_baby3
                        "34" -> R.drawable.share_baby2_three_icon
                        "38" -> R.drawable.share_baby2_three_icon
                        "37" -> R.drawable.share_baby4
                        "9" -> R.drawable.share_baby2_three_icon
                        "5" -> R.drawable.share_babypro_three_icon
                        "3" -> R.drawable.share_baby_three_icon
                        else -> R.drawable.share_baby_three_icon
                    }
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 inflates the header layout and any other type the child layout, matching the
        // casts in onBindViewHolder.
        if (viewType == 0) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_share_item, parent, false)
            return GroupViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_share_item_detail, parent, false)
            return ItemViewHolder(view)
        }

    }

    class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTimeView: TextView = view.findViewById(R.id.tv_title_time)
        val totalView: TextView = view.findViewById(R.id.tv_total)
    }

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.deviceIcon)
        val nameView: TextView = view.findViewById(R.id.deviceName)
        val accountView: TextView = view.findViewById(R.id.deviceAccount)
        val timeView: TextView = view.findViewById(R.id.tv_time)
    }
}
