/*
 * Binds a list of message events to rows that show each event's text, a decrypted thumbnail and a
 * marker on the one selected row, and passes row clicks and long clicks to listeners set from
 * outside. The full bind sets text, color, image and listeners. The payload bind only switches the
 * marker, so notifySelectionChanged can move it without reloading any image. Every bound holder is
 * remembered in boundHolders so that performItemClick can click a row by its layout position.
 */
package app.message

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.babyprotencent.R
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.device.bean.MessageEventsBean
import com.bridarex.device.data.MessageType
import app.config.AppConstants
import listener.OnItemClickListener

/**
 * An itemHeight of 0 keeps the row height from the layout; any other value overrides each row's
 * height on a full bind.
 */
class MessageAdapter(var context: FragmentActivity?, var dataList: List<MessageEventsBean.DataBean.DataBean1>?, var itemHeight: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var itemClickListener: OnItemClickListener? = null
    private var itemLongClickListener: OnItemLongClickListener? = null
    /**
     * Index of the row that shows currentPlayFlag instead of playerIcon; NO_POSITION means no row
     * is marked.
     */
    var selectedPosition = RecyclerView.NO_POSITION
    /**
     * Holders are added on their first bind and are not removed anywhere in this class, so the
     * list can hold recycled holders that now show other positions.
     */
    val boundHolders = arrayListOf<MessageViewHolder>()

    /**
     * Clicks the first remembered holder whose layoutPosition matches; if no holder matches, for
     * example when that row is not laid out, nothing happens.
     */
    fun performItemClick(position: Int) {
        boundHolders.firstOrNull { it.layoutPosition == position }?.itemView?.performClick()
    }

    /**
     * Stores the new selection and marks every row changed with a non-empty payload, so each row
     * takes the payload bind that only updates the marker. With a null or empty list, no row is
     * notified.
     */
    fun notifySelectionChanged(position: Int) {
        selectedPosition = position
        dataList?.let { dataList ->
            if (dataList.isNotEmpty()) for (index in dataList.indices) notifyItemChanged(
                index,
                "payload"
            )
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<MessageEventsBean.DataBean.DataBean1>?) {
        // The selection is cleared before the swap because an old index may point at another item,
        // or past the end, of the new list.
        selectedPosition = RecyclerView.NO_POSITION
        dataList = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = dataList?.size ?: 0

    /**
     * 一般列表点击监听器
     */
    fun setCommonOnItemClickListener(itemClickListener: OnItemClickListener?) {
        this.itemClickListener = itemClickListener
    }

    fun setCommonOnLongItemClickListener(itemLongClickListener: OnItemLongClickListener?) {
        this.itemLongClickListener = itemLongClickListener
    }

    /**
     * Full bind. The cast holds because onCreateViewHolder creates only MessageViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MessageViewHolder
        if (!boundHolders.contains(viewHolder)) boundHolders.add(viewHolder)

        if (itemHeight != 0) {
            viewHolder.itemView.layoutParams.height = itemHeight
        }

        // A null or empty list yields an empty type, which falls to the else branch and clears the
        // text.
        val eventType: String = if (dataList.isNullOrEmpty()) "" else dataList!![position].eventType
        // Each known type takes its message from MessageType and one shared text color, while
        // IN_DANGER uses a different color. The else branch sets no color, so the row keeps its
        // previous one.
        when (eventType) {
            MessageType.BABY_CRYING.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.BABY_CRYING.getEventMessage(context)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.FACE_BOLCK.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.FACE_BOLCK.getEventMessage(context)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.OUT_OF_FENCE.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.OUT_OF_FENCE.getEventMessage(context)

                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.DEEP_SLEEP.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.DEEP_SLEEP.getEventMessage(context)

                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.LIGHT_SLEEP.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.LIGHT_SLEEP.getEventMessage(context)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.BABYAWAKEN.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.BABYAWAKEN.getEventMessage(context)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.BABY_APPEARS.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.BABY_APPEARS.getEventMessage(context)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.IN_DANGER.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.IN_DANGER.getEventMessage(context)
                viewHolder.messageText.setTextColor(Color.parseColor("#F85555"))
            }

            else -> viewHolder.messageText.text = ""
        }
        // This is the same marker logic as the payload bind, so a full bind and a payload bind
        // leave the row in the same state.
        if (selectedPosition == position) {
            viewHolder.currentPlayFlag.setVisibility(View.VISIBLE)
            viewHolder.playerIcon.visibility = View.GONE
        } else {
            viewHolder.currentPlayFlag.visibility = View.GONE
            viewHolder.playerIcon.visibility = View.VISIBLE
        }

        // Image loading and listener setup stop here when there is no data or the activity is
        // gone, so no image request is started for a destroyed activity.
        if (dataList.isNullOrEmpty() || context == null || context!!.isDestroyed) return

        // The item's text form is stored as the image view's tag, and the callback compares it
        // first, so a result for an item the holder no longer shows is dropped.
        val tag = dataList!![position].toString()
        viewHolder.playerImage.tag = tag
        SimFileUtils.setImageDecrypt(
            context,
            AppConstants.EVENT_IMAGE_DIR, dataList!![position].deviceId,
            dataList!![position].eventName + ".jpg", dataList!![position].secretEventName
        ) { imageUrl: String ->
            if (viewHolder.playerImage.tag != tag) return@setImageDecrypt
            GlideProvider.getRequestManager(context)
                ?.load(imageUrl)
                ?.placeholder(R.drawable.bg_small_baby2)
                ?.error(R.drawable.bg_small_baby2)
                ?.dontAnimate()
                ?.circleCrop()
                ?.into(viewHolder.playerImage)
        }
        // The listener captures the bound position and checks it against the current list size
        // before reporting, so a list that has shrunk since the bind is not indexed past its end.
        viewHolder.itemView.setOnClickListener { v: View? ->
            if (position < dataList!!.size) {
                itemClickListener?.onItemClick(v, position, dataList!![position])
            }
        }
        // Returning true consumes the long press, so no normal click follows it.
        viewHolder.itemView.setOnLongClickListener { v: View? ->
            itemLongClickListener?.setItemLongClick(v)
            true
        }
    }

    /**
     * An empty payload list means a full rebind; any payload, such as the one sent by
     * notifySelectionChanged, only updates the marker.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val viewHolder = holder as MessageViewHolder
            if (selectedPosition == position) {
                viewHolder.currentPlayFlag.setVisibility(View.VISIBLE)
                viewHolder.playerIcon.visibility = View.GONE
            } else {
                viewHolder.currentPlayFlag.visibility = View.GONE
                viewHolder.playerIcon.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The row is inflated without being attached, because RecyclerView attaches rows itself.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder = MessageViewHolder(
        LayoutInflater.from(context).inflate(R.layout.babyprotencent_message_item, parent, false)
    )

    /**
     * Looks up the four views once per holder so that later binds do not repeat findViewById.
     */
    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageText: TextView = itemView.findViewById(R.id.message)
        val playerImage: ImageView = itemView.findViewById(R.id.playerImg)
        val playerIcon: ImageView = itemView.findViewById(R.id.playerIcon)
        val currentPlayFlag: ImageView = itemView.findViewById(R.id.currentPlayFlag)
    }

    /**
     * Receives only the pressed row's view, not its position or item.
     */
    interface OnItemLongClickListener {
        fun setItemLongClick(v: View?)
    }
}
