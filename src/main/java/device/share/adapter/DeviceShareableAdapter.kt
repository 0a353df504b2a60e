/*
 * Lists devices that can be shared, one row per DataBean, with an icon picked by deviceType, the
 * device name and a share-status line. Tapping a row passes only its position to the lambda set
 * through setOnItemClickListener, so the caller looks the device up in its own list.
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
import java.util.Locale

class DeviceShareableAdapter(
    private val mContext: Context,
    private val devices: List<DataBean>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until set; taps before that are ignored.
     */
    private var onItemClickListener: ((Int) -> Unit)? = null

    fun setOnItemClickListener(onItemClick: (Int) -> Unit) {
        onItemClickListener = onItemClick
    }

    /**
     * A null list gives zero rows, which the !! in onBindViewHolder relies on.
     */
    override fun getItemCount(): Int = devices?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_device_shareable, parent, false)
        return ShareableViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ShareableViewHolder

        // The user count needs both a non-zero shareStatus and a non-zero shareCount. For example,
        // shareStatus 1 with shareCount 0 still shows the no-share text. The count is formatted
        // into the resource as a string.
        if (devices!![position].shareStatus != 0 && devices[position].shareCount != 0) {
            vh.shareState.text = String.format(
                Locale.getDefault(),
                mContext.resources.getString(R.string.share_users_num),
                devices[position].shareCount.toString()
            )
        } else {
            vh.shareState.text = mContext.resources.getString(R.string.no_shareable)
        }

        vh.name.text = devices[position].deviceName

        // Uses the same type-to-icon mapping as the accepted list, except that types 202 and 203
        // only change the icon here; unlisted types fall back to the type 3 icon.
        val iconRes = when (devices[position].deviceType) {
            33 -> R.drawable.share_baby3
            3 -> R.drawable.share_baby_three_icon
            31 -> R.drawable.share_baby2_plus
            9, 38, 30, 34 -> R.drawable.share_baby2_three_icon
            5, 32 -> R.drawable.share_babypro_three_icon
            22 -> R.drawable.share_chair_icon
            23 -> R.drawable.share_weight_icon
            24 -> R.drawable.share_height_icon
            202, 203 -> R.drawable.share_smart_frame
            37 -> R.drawable.share_baby4
            else -> R.drawable.share_baby_three_icon
        }
        vh.icon.setImageResource(iconRes)

        vh.itemView.setOnClickListener {
            onItemClickListener?.invoke(position)
        }
    }

    class ShareableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.deviceIcon)
        val name: TextView = itemView.findViewById(R.id.deviceName)
        val shareState: TextView = itemView.findViewById(R.id.deviceShareState)
    }
}
