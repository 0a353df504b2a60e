/*
 * Shows a list of device event messages, where each row has a coloured label for its event type, a
 * decrypted thumbnail, and a marker for the row selected as playing. The rows come from messages,
 * which is set in the constructor or replaced by updateMessages. The selection comes from
 * selectPosition, which sends a payload update so that only the marker views change, through the
 * three-argument onBindViewHolder. Full binds record each holder in boundHolders, and
 * performItemClick searches that list to simulate a tap. Clicks and long clicks go to listeners
 * set through the setter methods or the public fields.
 */
package app.adapter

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
import com.bridarex.baby4.R
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.device.bean.MessageEventsBean
import com.bridarex.device.data.MessageType
import app.config.AppConstants
import listener.OnItemClickListener

/**
 * Takes the hosting activity, the event list and a fixed row height; a height of 0 leaves each row
 * at the height its layout inflates with.
 */
class MessageAdapter(
    var activity: FragmentActivity?,
    var messages: List<MessageEventsBean.DataBean.DataBean1>?,
    var itemHeight: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var itemClickListener: OnItemClickListener? = null
    var longClickListener: OnItemLongClickListener? = null
    /**
     * Index of the row marked as playing; -1 means no row, and updateMessages resets it to that
     * value.
     */
    var selectedPosition = -1
    /**
     * Every holder passed to the full bind is appended here once and kept; performItemClick looks
     * holders up by their current layout position in this list.
     */
    val boundHolders = ArrayList<MessageViewHolder>()
    /**
     * Clicks the holder laid out at position, if any; each holder is recorded once.
     */
    fun performItemClick(position: Int) {
        // When no recorded holder sits at that position, for example because it has scrolled away,
        // nothing is clicked.
        boundHolders.firstOrNull { it.layoutPosition == position }?.itemView?.performClick()
    }

    fun selectPosition(position: Int) {
        selectedPosition = position
        // Notifies every row, not only the old and new selection, with a non-empty payload so each
        // row goes through the partial bind; a null or empty list sends nothing.
        messages?.takeIf { it.isNotEmpty() }?.let {
            for (i in it.indices) {
                notifyItemChanged(i, "payload")
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateMessages(messages: List<MessageEventsBean.DataBean.DataBean1>?) {
        this.messages = messages
        // No row in the new list shows the playing marker until selectPosition is called again.
        selectedPosition = -1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (messages != null) messages!!.size else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(activity)
            .inflate(R.layout.baby4_message_item, parent, false)
        return MessageViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as MessageViewHolder
        if (!boundHolders.contains(holder)) boundHolders.add(holder)
        if (itemHeight != 0) {
            val lp = holder.itemView.layoutParams
            lp.height = itemHeight
        }

        // An event type that matches no branch clears the text.
        val code = if (messages != null && messages!!.isNotEmpty()) messages!![position].eventType else ""
        when (code) {

            // Each branch shows that type's own message, looked up with the activity, in colour
            // #4DD0D2; only IN_DANGER uses #F85555.
            MessageType.BABY_CRYING.eventTypeValue -> {
                holder.messageText.text = MessageType.BABY_CRYING.getEventMessage(activity)
                holder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.FACE_BOLCK.eventTypeValue -> {
                holder.messageText.text = MessageType.FACE_BOLCK.getEventMessage(activity)
                holder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.MOUTH_NORSE_COVER.eventTypeValue -> {
                holder.messageText.text = MessageType.MOUTH_NORSE_COVER.getEventMessage(activity)
                holder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.FACE_COVER.eventTypeValue -> {
                holder.messageText.text = MessageType.FACE_COVER.getEventMessage(activity)
                holder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.OUT_OF_FENCE.eventTypeValue -> {
                holder.messageText.text = MessageType.OUT_OF_FENCE.getEventMessage(activity)
                holder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.DEEP_SLEEP.eventTypeValue -> {
                holder.messageText.text = MessageType.DEEP_SLEEP.getEventMessage(activity)
                holder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.LIGHT_SLEEP.eventTypeValue -> {
                holder.messageText.text = MessageType.LIGHT_SLEEP.getEventMessage(activity)
                holder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.BABYAWAKEN.eventTypeValue -> {
                holder.messageText.text = MessageType.BABYAWAKEN.getEventMessage(activity)
                holder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.BABY_APPEARS.eventTypeValue -> {
                holder.messageText.text = MessageType.BABY_APPEARS.getEventMessage(activity)
                holder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            MessageType.IN_DANGER.eventTypeValue -> {
                holder.messageText.text = MessageType.IN_DANGER.getEventMessage(activity)
                holder.messageText.setTextColor(Color.parseColor("#F85555"))
            }

            MessageType.BABY_OFF_BED.eventTypeValue -> {
                holder.messageText.text = MessageType.BABY_OFF_BED.getEventMessage(activity)
                holder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }

            else -> holder.messageText.text = ""
        }
        // Uses the same selection check as the partial bind, so a full rebind and a payload update
        // leave the row in the same state.
        if (selectedPosition == position) { // 当前播放
            holder.currentPlayFlag.visibility = View.VISIBLE
            holder.playerIcon.visibility = View.GONE
        } else {
            holder.currentPlayFlag.visibility = View.GONE
            holder.playerIcon.visibility = View.VISIBLE
        }

        // If the activity is null or destroyed, this bind skips the thumbnail load and both click
        // listeners.
        messages?.takeIf { it.isNotEmpty() }?.let { messages ->
            val act = activity ?: return@let
            if (act.isDestroyed  ) {
                return@let
            }
            val img = holder.playerImg
            // The item's string form is stored on the ImageView; the decrypt callback compares
            // against it and drops the result if the view has since been rebound to another item.
            val tag = messages[position].toString()
            img.tag = tag
            // The image is stored per device as "<eventName>.jpg" under the event image path. It
            // is loaded in a callback, so the activity may be null by then, and Utils.getApp() supplies
            // the request context instead.
            SimFileUtils.setImageDecrypt(
                activity,
                AppConstants.EVENT_IMAGE_DIR,
                messages[position].deviceId,
                "${messages[position].eventName}.jpg",
                messages[position].secretEventName
            ) { file ->
                if (img.tag != tag) return@setImageDecrypt
                GlideProvider.getRequestManager(activity ?: Utils.getApp())
                    ?.load(file)
                    ?.placeholder(R.drawable.bg_small_baby4)
                    ?.error(R.drawable.bg_small_baby4)
                    ?.centerCrop()
                    ?.dontAnimate()
                    ?.into(holder.playerImg)
            }


            // position is captured at bind time; the size check keeps a click from indexing past a
            // list that was replaced by a shorter one.
            holder.itemView.setOnClickListener { v ->
                if (position < this.messages!!.size && itemClickListener != null) {
                    itemClickListener!!.onItemClick(v, position, this.messages!![position])
                }
            }
            // Returning true consumes the long press, so the normal click listener does not also
            // fire, whether or not a listener is set.
            holder.itemView.setOnLongClickListener { v ->
                if (longClickListener != null) {
                    longClickListener!!.setItemLongClick(v)
                }
                true
            }
        }


    }

    /**
     * Empty payloads mean a full bind; any payload, such as the one selectPosition sends, only
     * toggles the playing marker and icon, leaving the text, image and listeners as they were.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val holder = holder as MessageViewHolder
            if (selectedPosition == position) { // 当前播放
                holder.currentPlayFlag.visibility = View.VISIBLE
                holder.playerIcon.visibility = View.GONE
            } else {
                holder.currentPlayFlag.visibility = View.GONE
                holder.playerIcon.visibility = View.VISIBLE
            }
        }

    }

    fun setCommonOnItemClickListener(itemClickListener: OnItemClickListener?) {
        this.itemClickListener = itemClickListener
    }

    fun setCommonOnLongItemClickListener(longClickListener: OnItemLongClickListener?) {
        this.longClickListener = longClickListener
    }

    /**
     * Looks up the four row views once at creation so that binds reuse them.
     */
    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageText: TextView = itemView.findViewById(R.id.message)
        val playerImg: ImageView = itemView.findViewById(R.id.playerImg)
        val playerIcon: ImageView = itemView.findViewById(R.id.playerIcon)
        val currentPlayFlag: ImageView = itemView.findViewById(R.id.currentPlayFlag)
    }

    /**
     * Receives the long-pressed row view; the adapter passes neither the position nor the item.
     */
    interface OnItemLongClickListener {
        fun setItemLongClick(item: View?)
    }
}
