/*
 * Shows each accepted shared device as one row. AcceptedViewHolder finds the row's five views once
 * per inflated layout, and onBindViewHolder fills them from the DataBean at that position. A row
 * holds the device name, a "from" label with the sharer's user name, a permission label chosen by
 * permissionStatus, and an icon chosen by deviceType. Rows are recycled, so every bind first
 * resets the permission text, color and visibility before the type branches change them.
 */
package device.share.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.bean.DataBean
import com.bridarex.device_share.R

class DeviceShareAcceptedAdapter(
    private val mContext: Context,
    private val devices: List<DataBean>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A null list counts as empty, so onBindViewHolder is never reached for it; the !! below
     * relies on that.
     */
    override fun getItemCount(): Int = devices?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_device_share_accepted, parent, false)
        return AcceptedViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as AcceptedViewHolder

        vh.name.text = devices!![position].deviceName
        vh.shareState.text = "${mContext.resources.getString(R.string.tv_frome)} ${devices[position].userName}"
        // Gray and empty come first because any status other than 1 or 2 leaves the label blank,
        // and a recycled row must not keep the previous row's text or color.
        vh.permission.setTextColor(mContext.resources.getColor(R.color.basis_gray, null))
        vh.permission.text = ""

        if (1 == devices[position].permissionStatus) {
            vh.permission.text = mContext.resources.getString(R.string.device_share_allow_control)
            vh.permission.setTextColor(mContext.resources.getColor(R.color.app_color, null))
        } else if (2 == devices[position].permissionStatus) {
            vh.permission.text = mContext.resources.getString(R.string.device_share_only_see)
            vh.permission.setTextColor(mContext.resources.getColor(R.color.basis_gray, null))
        }

        // Both views are made visible on every bind because types 202 and 203 hide them; without
        // this reset, a recycled row from those types would stay hidden.
        vh.tips.visibility = View.VISIBLE
        vh.permission.visibility = View.VISIBLE

        // Types not listed fall back to the same icon as type 3.
        when (devices[position].deviceType) {
            33 -> vh.icon.setImageResource(R.drawable.share_baby3)
            3 -> vh.icon.setImageResource(R.drawable.share_baby_three_icon)
            31 -> vh.icon.setImageResource(R.drawable.share_baby2_plus)
            9, 38, 30, 34 -> vh.icon.setImageResource(R.drawable.share_baby2_three_icon)
            5 -> vh.icon.setImageResource(R.drawable.share_babypro_three_icon)
            32 -> vh.icon.setImageResource(R.drawable.share_babypro_three_icon)
            22 -> vh.icon.setImageResource(R.drawable.share_chair_icon)
            23 -> vh.icon.setImageResource(R.drawable.share_weight_icon)
            24 -> vh.icon.setImageResource(R.drawable.share_height_icon)
            202, 203 -> {
                vh.tips.visibility = View.GONE
                vh.permission.visibility = View.GONE
                vh.icon.setImageResource(R.drawable.share_smart_frame)
            }
            37 -> vh.icon.setImageResource(R.drawable.share_baby4)
            else -> vh.icon.setImageResource(R.drawable.share_baby_three_icon)
        }
    }

    /**
     * Caches the row's views so binding does not search the view tree each time.
     */
    class AcceptedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.deviceIcon)
        val name: TextView = itemView.findViewById(R.id.deviceName)
        val shareState: TextView = itemView.findViewById(R.id.deviceShareState)
        val permission: TextView = itemView.findViewById(R.id.devicePermission)
        val tips: TextView = itemView.findViewById(R.id.cameraDeviceTipsView)
    }
}
