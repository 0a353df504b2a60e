/*
 * Displays a list of event records as rows whose text and text color depend on each record's event
 * type, each with a decrypted cover image loaded asynchronously. Records come through the
 * constructor or setData, and updateSelected marks one row as playing. Both bind paths read
 * selectedPosition to show the current-play flag on that row and the player icon on the others.
 * Bound holders are kept in holders so performItemClick can trigger a row's click from code, and
 * clicks and long clicks go to the listeners set by the two setters.
 */
package ui.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.Utils
import com.bridarex.baby2.R
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.device.bean.MessageEventsBean.DataBean.DataBean1
import com.bridarex.device.data.MessageType
import app.config.AppConstants
import listener.OnItemClickListener

/**
 * An itemHeight of 0 leaves each row's inflated height unchanged; any other value overrides it on
 * every full bind. A null activity skips the image load and click setup at bind.
 */
class MessageAdapter(private var activity: FragmentActivity?, private var data: List<DataBean1>?, private val itemHeight : Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder?>() {

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageView: TextView = itemView.findViewById<TextView>(R.id.message)
        val playerImgView: ImageView = itemView.findViewById<ImageView>(R.id.playerImg)
        val playerIconView: ImageView = itemView.findViewById<ImageView>(R.id.playerIcon)
        val currentPlayFlagView: ImageView = itemView.findViewById<ImageView>(R.id.currentPlayFlag)
    }

    /**
     * Receives the row view on a long click; the adapter consumes the long click whether or not a
     * listener is set.
     */
    interface OnItemLongClickListener {
        fun setItemLongClick(view: View)
    }

    // Every bound holder is recorded once
    val holders = ArrayList<MessageViewHolder>()

    /**
     * Clicks the holder laid out at position; a position with no such holder is ignored.
     */
    fun performItemClick(position: Int) {
        // Recycled holders stay in the list, so several may be recorded; only the first whose
        // current layout position matches is clicked, running the listener from its last full
        // bind.
        holders.firstOrNull { it.layoutPosition == position }?.itemView?.performClick()
    }

    /**
     * Each row is notified with a non-null payload, so the partial bind path refreshes only the
     * play indicators and leaves text and images alone. Every index is notified because the
     * previous selection is not tracked: selecting 3 after 1 on five rows notifies 0 to 4, row 1
     * loses the flag and row 3 gains it. A null or empty list notifies nothing but still stores
     * the position.
     */
    fun updateSelected(position: Int) {
        selectedPosition = position
        data?.let {
            if (it.isNotEmpty()) {
                for (index in data!!.indices) {
                    this.notifyItemChanged(index, "payload")
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    private var onItemClickListener: OnItemClickListener? = null

    private var onItemLongClickListener: OnItemLongClickListener? = null

    /**
     * -1 matches no position, so no row shows the current-play flag.
     */
    var selectedPosition: Int = -1

    @SuppressLint("NotifyDataSetChanged")
    fun setData(it: List<DataBean1>?) {
        data = it
        selectedPosition = -1
        notifyDataSetChanged()
    }

    fun setCommonOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    fun setCommonOnLongItemClickListener(onItemLongClickListener: OnItemLongClickListener?) {
        this.onItemLongClickListener = onItemLongClickListener
    }

    /**
     * Height, text, color and indicator are applied before the early return, so they still show
     * when the activity is gone; only the cover and click listeners need a live activity.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MessageViewHolder
        if (!holders.contains(viewHolder)) holders.add(viewHolder)
        if (itemHeight != 0) {
            viewHolder.itemView.layoutParams.height = itemHeight
        }
        // No record is read when data is null or empty; eventType is then an empty string.
        val eventType = if (!data.isNullOrEmpty()) data!![position].eventType else ""
        // An unmatched eventType clears the text.
        when (eventType) {
            MessageType.BABY_CRYING.eventTypeValue -> {
                viewHolder.messageView.text = MessageType.BABY_CRYING.getEventMessage(activity)
                viewHolder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.FACE_BOLCK.eventTypeValue -> {
                viewHolder.messageView.text = MessageType.FACE_BOLCK.getEventMessage(activity)
                viewHolder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.MOUTH_NORSE_COVER.eventTypeValue -> {
                viewHolder.messageView.text =
                    MessageType.MOUTH_NORSE_COVER.getEventMessage(activity)
                viewHolder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.FACE_COVER.eventTypeValue -> {
                viewHolder.messageView.text = MessageType.FACE_COVER.getEventMessage(activity)
                viewHolder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.OUT_OF_FENCE.eventTypeValue -> {
                viewHolder.messageView.text = MessageType.OUT_OF_FENCE.getEventMessage(activity)
                viewHolder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.DEEP_SLEEP.eventTypeValue -> {
                viewHolder.messageView.text = MessageType.DEEP_SLEEP.getEventMessage(activity)
                viewHolder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.LIGHT_SLEEP.eventTypeValue -> {
                viewHolder.messageView.text = MessageType.LIGHT_SLEEP.getEventMessage(activity)
                viewHolder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.BABYAWAKEN.eventTypeValue -> {
                viewHolder.messageView.text = MessageType.BABYAWAKEN.getEventMessage(activity)
                viewHolder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.BABY_APPEARS.eventTypeValue -> {
                viewHolder.messageView.text = MessageType.BABY_APPEARS.getEventMessage(activity)
                viewHolder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.IN_DANGER.eventTypeValue -> {
                viewHolder.messageView.text = MessageType.IN_DANGER.getEventMessage(activity)
                // IN_DANGER is the one matched type with a different text color; every other
                // matched type shares the same color.
                viewHolder.messageView.setTextColor(Color.parseColor("#F85555"))
            }

            else -> viewHolder.messageView.text = ""
        }
        // Must stay in step with the payload path below so a full rebind and a partial rebind show
        // the same indicator.
        if (selectedPosition == position){
            viewHolder.currentPlayFlagView.visibility = View.VISIBLE
            viewHolder.playerIconView.visibility = View.GONE
        }else{
            viewHolder.currentPlayFlagView.visibility = View.GONE
            viewHolder.playerIconView.visibility = View.VISIBLE
        }
        if (data.isNullOrEmpty() || activity == null || activity!!.isDestroyed) return
        // The tag is set before the asynchronous decrypt. A callback arriving after the holder has
        // been rebound to another record finds a different tag and skips the load, so no stale
        // cover appears.
        val tag = data!![position].toString()
        viewHolder.playerImgView.tag = tag
        SimFileUtils.setImageDecrypt(activity, AppConstants.CACHE_FOLDER, data!![position].deviceId, data!![position].eventName + ".jpg", data!![position].secretEventName) { path ->
            if (viewHolder.playerImgView.tag == tag) loadCover(viewHolder, path)
        }
        // The lambda captures the bind-time position, which onItemClick checks against the current
        // list size.
        viewHolder.itemView.setOnClickListener { onItemClick(position, it) }
        viewHolder.itemView.setOnLongClickListener { onItemLongClick(it) }
    }

    /**
     * Any non-empty payload list triggers only the indicator refresh. An empty list runs the full
     * bind, which also records the holder if it is new.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        // RecyclerView passes an empty list for ordinary binds, such as after setData, and may
        // also do so for payload notifications; the full bind then runs.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Partial update: only refresh the current-play indicator
            val viewHolder = holder as MessageViewHolder
            if (selectedPosition == position){
                viewHolder.currentPlayFlagView.visibility = View.VISIBLE
                viewHolder.playerIconView.visibility = View.GONE
            }else{
                viewHolder.currentPlayFlagView.visibility = View.GONE
                viewHolder.playerIconView.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(activity).inflate(R.layout.baby2_message_item, parent, false)
        return MessageViewHolder(view)
    }

    private fun onItemClick(position: Int, it: View) {
        // Guards against a position captured at an earlier bind that is now past the end after
        // setData shrank the list.
        if (position >= data!!.size) return
        onItemClickListener?.onItemClick(it, position, data!![position])
    }

    /**
     * Returning true consumes the long click even with no listener, so no ordinary click follows
     * it.
     */
    private fun onItemLongClick(it: View): Boolean {
        if (onItemLongClickListener != null) {
            onItemLongClickListener!!.setItemLongClick(it)
        }
        return true
    }

    /**
     * Runs from the decrypt callback with the decrypted file path; the same drawable shows while
     * loading and on error.
     */
    private fun loadCover(holder: MessageViewHolder, path: String) {
        // The request manager comes from activity, or from Utils.getApp() when activity is null. A null
        // manager skips the load.
        GlideProvider.getRequestManager(activity ?: Utils.getApp())?.load(path)?.placeholder(R.drawable.bg_small_baby2)?.error(R.drawable.bg_small_baby2)?.centerCrop()?.into(holder.playerImgView)
    }
}
