/*
 * Lists the share records of a device in one of two layouts, chosen by the constructor mode: mode
 * 2 uses the second layout and holder, and any other mode uses the first. Both layouts show a
 * "share to" title with the phone number and a time line. The first layout also appends a
 * permission label to the time and has a delete button. Clicks leave through two hooks set after
 * construction. OnItemClickListener gets onItemSelected from first-layout rows and onItemClick
 * from second-layout rows. A delete lambda receives the row position. Every bind clears the title
 * and time first, so recycled rows show no stale text.
 */
package device.share.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.device_share.R
import com.bridarex.device_share.data.ShareNewManageData

class DeviceShareManageAdapter(
    private val mContext: Context,
    private var mode: Int,
    private val devices: List<ShareNewManageData.DataBean>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until setOnItemClickListener is called; row taps before that do nothing.
     */
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Receives the position of the row whose delete button was tapped; only first-layout rows wire
     * it up.
     */
    private var onDeleteListener: ((Int) -> Unit)? = null

    fun setOnDeleteListener(onDelete: (Int) -> Unit) {
        this.onDeleteListener = onDelete
    }

    /**
     * A null list gives zero rows, so the !! in onBindViewHolder is never reached with null.
     */
    override fun getItemCount(): Int = devices?.size ?: 0

    // Mode 2 uses the second layout, every other mode the first one
    override fun getItemViewType(position: Int): Int = if (mode != 2) 1 else 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        // The else branch runs only for a view type other than 1 or 2, and it falls back to the
        // second layout.
        return when (viewType) {
            1 -> {
                val view = inflater.inflate(R.layout.item_device_share_manage_v1, parent, false)
                ManageV1ViewHolder(view)
            }
            2 -> {
                val view = inflater.inflate(R.layout.item_device_share_manage_v2, parent, false)
                ManageV2ViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_device_share_manage_v2, parent, false)
                ManageV2ViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            1 -> {
                val vh = holder as ManageV1ViewHolder
                vh.title.text = ""
                vh.time.text = ""
                // A null or empty phone leaves the title blank.
                if (!TextUtils.isEmpty(devices!![position].phone)) {
                    vh.title.text = mContext.resources.getString(R.string.share_to) + " " + devices[position].phone
                }
                // The time text stays empty unless bindTime is non-null.
                if (devices[position].bindTime != null) {
                    // Status 1 appends the control label and status 2 the view-only label. Any
                    // other status leaves the time text empty.
                    if (devices[position].permissionStatus == 1) {
                        // A non-zero lastBindTime wins and is formatted from milliseconds.
                        // Otherwise bindTime is passed to DateTimeHelper.convertIsoDateTime. For
                        // example, lastBindTime 0 with bindTime set shows the converted bindTime
                        // followed by the control label.
                        if (devices[position].lastBindTime != 0L) {
                            vh.time.text = TimeUtils.millis2String(devices[position].lastBindTime, "yyyy/MM/dd HH:mm:ss") + " " +
                                    mContext.resources.getString(R.string.simcam_account_share_permission_control)
                        } else {
                            vh.time.text = DateTimeHelper.convertIsoDateTime(devices[position].bindTime) + " " +
                                    mContext.resources.getString(R.string.simcam_account_share_permission_control)
                        }
                    } else if (devices[position].permissionStatus == 2) {
                        if (devices[position].lastBindTime != 0L) {
                            vh.time.text = TimeUtils.millis2String(devices[position].lastBindTime, "yyyy/MM/dd HH:mm:ss") + " " +
                                    mContext.resources.getString(R.string.simcam_account_share_permission_view)
                        } else {
                            vh.time.text = DateTimeHelper.convertIsoDateTime(devices[position].bindTime) + " " +
                                    mContext.resources.getString(R.string.simcam_account_share_permission_view)
                        }
                    }
                }

                // First-layout rows report through onItemSelected, passing the position and record
                // held at bind time.
                vh.itemView.setOnClickListener {
                    onItemClickListener?.onItemSelected(it, position, devices[position])
                }
                vh.deleteTv.setOnClickListener {
                    onDeleteListener?.invoke(position)
                }
            }
            2 -> {
                val vh = holder as ManageV2ViewHolder
                vh.title.text = ""
                vh.time.text = ""
                if (!TextUtils.isEmpty(devices!![position].phone)) {
                    vh.title.text = mContext.resources.getString(R.string.share_to) + " " + devices[position].phone
                }
                // Follows the same time rule as the first layout, but adds no permission label and
                // ignores permissionStatus.
                if (devices[position].bindTime != null) {
                    if (devices[position].lastBindTime != 0L) {
                        vh.time.text = TimeUtils.millis2String(devices[position].lastBindTime, "yyyy/MM/dd HH:mm:ss")
                    } else {
                        vh.time.text = DateTimeHelper.convertIsoDateTime(devices[position].bindTime)
                    }
                }

                // Second-layout rows report through onItemClick instead.
                vh.itemView.setOnClickListener {
                    onItemClickListener?.onItemClick(it, position, devices[position])
                }
            }
        }
    }

    /**
     * Views of the first layout, including the delete button that fires onDeleteListener.
     */
    class ManageV1ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.deviceIcon)
        val deleteTv: TextView = itemView.findViewById(R.id.deleteShareTv)
        val title: TextView = itemView.findViewById(R.id.tv_title)
        val time: TextView = itemView.findViewById(R.id.tv_time)
    }

    class ManageV2ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.deviceIcon)
        val title: TextView = itemView.findViewById(R.id.tv_title)
        val time: TextView = itemView.findViewById(R.id.tv_time)
    }

    fun setOnItemClickListener(l: OnItemClickListener?) {
        this.onItemClickListener = l
    }

    /**
     * Both callbacks get the clicked view, its position and the ShareNewManageData.DataBean typed
     * as Any?, so receivers must cast the data back.
     */
    interface OnItemClickListener {
        fun onItemClick(v: View?, position: Int, data: Any?)
        fun onItemSelected(v: View?, position: Int, data: Any?)
    }
}
