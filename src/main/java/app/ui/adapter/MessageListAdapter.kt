/*
 * Shows a list of event messages in which each row gets a localized text chosen by its event type,
 * a decrypted thumbnail loaded through Glide, and a selection indicator. setMessages replaces the
 * list and clears the selection. refreshSelection moves the highlight by sending payload updates,
 * so the payload overload of onBindViewHolder only swaps the indicator icons and does not reload
 * text or image. Row clicks go to the registered OnItemClickListener with the item, and long
 * clicks go to OnItemLongClickListener. performItemClick triggers the same click from code through
 * the holders recorded during binding.
 */
package app.ui.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby3.R
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.device.bean.MessageEventsBean
import com.bridarex.device.data.MessageType
import app.config.AppConstants
import listener.OnItemClickListener

/**
 * A nonzero height overrides the inflated row height on every bind; zero keeps the layout's own
 * height.
 */
class MessageListAdapter(
    private var activity1: FragmentActivity?,
    private var data: MutableList<MessageEventsBean.DataBean.DataBean1>?,
    private var height: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listener: OnItemClickListener? = null
    private var longClickListener: OnItemLongClickListener? = null
    /**
     * -1 matches no position, so after a reset every row shows playerIcon and none shows
     * currentPlayFlag.
     */
    private var selectedPosition = -1
    /**
     * Each bound holder is recorded once. performItemClick looks up the holder currently at the
     * given position.
     */
    private val viewHolders = ArrayList<MessageItemHolder>()

    fun setCommonOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    fun setCommonOnLongItemClickListener(longClickListener: OnItemLongClickListener?) {
        this.longClickListener = longClickListener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setMessages(data: MutableList<MessageEventsBean.DataBean.DataBean1>?) {
        this.data = data
        // The old index could point at a different item in the new list, so the highlight is
        // dropped.
        selectedPosition = -1
        notifyDataSetChanged()
    }

    /**
     * A null list counts as empty.
     */
    override fun getItemCount(): Int = data?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MessageItemHolder
        // RecyclerView binds the same holder many times as it recycles, so the contains check
        // keeps each one listed once.
        if (!viewHolders.contains(viewHolder)) {
            viewHolders.add(viewHolder)
        }

        if (height != 0) {
            viewHolder.itemView.layoutParams.height = height
        }

        // Stays empty when the list is null or empty, which sends the when below to its else
        // branch.
        var eventType = ""
        data?.let {
            if (it.isNotEmpty()) {
                eventType = it[position].eventType
            }
        }

        // Every listed event type gets its message text and the same accent color. Any other value
        // gets an empty text.
        when (eventType) {
            MessageType.BABY_CRYING.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.BABY_CRYING.getEventMessage(activity1)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.OUT_OF_FENCE.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.OUT_OF_FENCE.getEventMessage(activity1)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.DEEP_SLEEP.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.DEEP_SLEEP.getEventMessage(activity1)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.LIGHT_SLEEP.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.LIGHT_SLEEP.getEventMessage(activity1)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.BABYAWAKEN.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.BABYAWAKEN.getEventMessage(activity1)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.BABY_APPEARS.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.BABY_APPEARS.getEventMessage(activity1)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.Fever.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.Fever.getEventMessage(activity1)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.SpitUp.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.SpitUp.getEventMessage(activity1)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.QuiltOff.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.QuiltOff.getEventMessage(activity1)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.FACE_COVER.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.FACE_COVER.getEventMessage(activity1)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.MOUTH_NORSE_COVER.eventTypeValue -> {
                viewHolder.messageText.text = MessageType.MOUTH_NORSE_COVER.getEventMessage(activity1)
                viewHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"))
            }
            else -> {
                viewHolder.messageText.text = ""
            }
        }

        // currentPlayFlag and playerIcon are set opposite to each other, so a row never shows
        // both.
        if (selectedPosition == position) {
            viewHolder.currentPlayFlag.visibility = View.VISIBLE
            viewHolder.playerIcon.visibility = View.GONE
        } else {
            viewHolder.currentPlayFlag.visibility = View.GONE
            viewHolder.playerIcon.visibility = View.VISIBLE
        }

        data?.let {
            // Image loading and click handlers are set up only while the activity exists and is
            // not destroyed.
            if (it.isNotEmpty() && activity1 != null && !activity1!!.isDestroyed) {
                // The tag records which item this holder was bound to. The decrypt callback can
                // arrive after the holder has been recycled for another row, and the tag check
                // drops that late result so a row never shows another row's image.
                val tag = data!![position].toString()
                viewHolder.playerImg.tag = tag
                SimFileUtils.setImageDecrypt(
                    activity1,
                    AppConstants.EVENT_IMAGE_DIR,
                    data!![position].deviceId,
                    "${data!![position].eventName}.jpg",
                    data!![position].secretEventName
                ) { filePath ->
                    if (viewHolder.playerImg.tag != tag) return@setImageDecrypt
                    // getRequestManager may yield null, and the safe calls then skip the load. The
                    // same drawable serves as placeholder and error image. centerCrop followed by
                    // circleCrop gives a round thumbnail.
                    GlideProvider.getRequestManager(activity1)?.load(filePath)?.placeholder(R.drawable.bg_small_baby3)
                        ?.error(R.drawable.bg_small_baby3)
                        ?.centerCrop()
                        ?.circleCrop()
                        ?.into(viewHolder.playerImg)
                }
                viewHolder.itemView.setOnClickListener {
                    // The position is captured when the row is bound, and onItemClick checks it
                    // against the current list.
                    onItemClick(position, it)
                }
                viewHolder.itemView.setOnLongClickListener {
                    onItemLongClick(it)
                }
            }
        }
    }

    /**
     * An empty payload list means a full rebind was requested, so it falls through to the full
     * bind. Any payload, such as the one sent by refreshSelection, keeps the existing text and
     * image.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNullOrEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Partial update: only the selection indicator is refreshed
            val viewHolder = holder as MessageItemHolder
            if (selectedPosition == position) {
                viewHolder.currentPlayFlag.visibility = View.VISIBLE
                viewHolder.playerIcon.visibility = View.GONE
            } else {
                viewHolder.currentPlayFlag.visibility = View.GONE
                viewHolder.playerIcon.visibility = View.VISIBLE
            }
        }
    }

    private fun onItemClick(position: Int, view: View) {
        // Guards against the list having shrunk since the row was bound.
        if (position < data!!.size) {
            listener?.onItemClick(view, position, data!![position])
        }
    }

    private fun onItemLongClick(view: View): Boolean {
        longClickListener?.setItemLongClick(view)
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false, so the view takes the parent's layout params and RecyclerView
        // attaches it itself.
        val inflate = LayoutInflater.from(activity1).inflate(R.layout.baby3_message_item, parent, false)
        return MessageItemHolder(inflate)
    }

    /**
     * Does nothing when no recorded holder is currently at position. Otherwise it clicks the
     * holder at that position, which runs its bound click handler.
     */
    fun performItemClick(position: Int) {
        val itemHolder = viewHolders.firstOrNull { it.layoutPosition == position } ?: return
        itemHolder.itemView.performClick()
    }

    /**
     * The child views are looked up once per holder and reused on every bind.
     */
    class MessageItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val playerIcon: ImageView = view.findViewById(R.id.playerIcon)
        val playerImg: ImageView = view.findViewById(R.id.playerImg)
        val currentPlayFlag: ImageView = view.findViewById(R.id.currentPlayFlag)
        val messageText: TextView = view.findViewById(R.id.message)
    }

    /**
     * Only the pressed view is passed, with no position or item.
     */
    interface OnItemLongClickListener {
        fun setItemLongClick(view: View)
    }

    /**
     * Every row is notified, not only the old and new selection. With 20 items, that makes 20
     * partial rebinds. Only the payload's presence matters, not its value.
     */
    fun refreshSelection(newSelectedPosition: Int) {
        selectedPosition = newSelectedPosition
        data?.let {
            if (it.isNotEmpty()) {
                for (index in it.indices) {
                    notifyItemChanged(index, "payload")
                }
            }
        }
    }
}
