/*
 * Binds a list of message events to rows that show the event text, a decrypted circular thumbnail
 * and a play marker, and it reports clicks to listeners that the caller sets. A full bind sets the
 * text, color, thumbnail and listeners. updateSelection marks one row and refreshes every row with
 * a payload, so the payload bind only toggles the marker and does not reload the thumbnail.
 * updateMessages swaps the list and clears the selection. Bound holders are kept so that
 * performItemClick can click a row by its layout position.
 */
package app.obvera.adapter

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
import com.bridarex.baby2new.R
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.device.bean.MessageEventsBean
import com.bridarex.device.data.MessageType
import app.config.AppConstants
import listener.OnItemClickListener

/**
 * An itemHeight of 0 keeps the height from the layout, and any other value overrides each row's
 * height on bind. activity is used for inflation, message text and image loading, and it may be
 * null.
 */
public class MessageAdapter(
    private var activity: FragmentActivity?,
    private var messages: List<MessageEventsBean.DataBean.DataBean1>?,
    private var itemHeight: Int,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var onItemLongClickListener: OnItemLongClickListener? = null

    /**
     * Each holder is added once, on its first bind, so the list is bounded by the holders created.
     */
    private val holders: MutableList<MessageViewHolder> = ArrayList()

    /**
     * @param index list position of the item to click
     */
    public fun performItemClick(index: Int) {
        // Positions not currently bound to a holder are ignored.
        val holder = holders.firstOrNull { it.layoutPosition == index } ?: return
        // Runs the click listener set in onBindViewHolder, if one was set, so the item click
        // listener gets the same position and item as it would from a user tap.
        holder.itemView.performClick()
    }

    /**
     * A value of -1 means no row is marked, and updateMessages resets it to this. Only the row
     * whose position equals this value shows the play marker instead of the player icon.
     */
    private var selectedPosition = -1

    /**
     * Marks the item at [position] as the currently playing/selected entry
     * and refreshes the play flag of every item through a payload update.
     */
    public fun updateSelection(position: Int) {
        selectedPosition = position
        val count = messages?.size ?: 0
        // Every row is notified, not just the old and new positions, so the previous selection is
        // cleared without tracking it. The non-empty payload sends each row to the three-argument
        // onBindViewHolder, which only toggles the marker.
        for (i in 0 until count) {
            notifyItemChanged(i, "payload")
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public fun updateMessages(messages: List<MessageEventsBean.DataBean.DataBean1>?) {
        this.messages = messages
        this.selectedPosition = -1
        // The full refresh rebinds every row, so the thumbnails and click listeners are reloaded
        // for the new list.
        notifyDataSetChanged()
    }

    public override fun getItemCount(): Int = messages?.size ?: 0

    private var onItemClickListener: OnItemClickListener? = null

    public fun setCommonOnItemClickListener(l: OnItemClickListener?) {
        this.onItemClickListener = l
    }

    public fun setCommonOnLongItemClickListener(l: OnItemLongClickListener?) {
        this.onItemLongClickListener = l
    }

    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates MessageViewHolder instances.
        val ptr = holder as MessageViewHolder
        if (!holders.contains(ptr)) holders.add(ptr)

        if (itemHeight != 0) {
            ptr.itemView.getLayoutParams().height = itemHeight
        }

        // An empty list yields an empty type. A type matching no branch clears the text.
        val eventType = messages?.takeIf { it.isNotEmpty() }?.get(position)?.eventType.orEmpty()

        // Display the appropriate message text depending on eventType
        when (eventType) {
            // Each known type shows its own message from MessageType. All of them share one color
            // except IN_DANGER, which uses a different one.
            MessageType.BABY_CRYING.eventTypeValue -> {
                ptr.messageView.text = MessageType.BABY_CRYING.getEventMessage(activity)
                ptr.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.FACE_BOLCK.eventTypeValue -> {
                ptr.messageView.text = MessageType.FACE_BOLCK.getEventMessage(activity)
                ptr.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.MOUTH_NORSE_COVER.eventTypeValue -> {
                ptr.messageView.text = MessageType.MOUTH_NORSE_COVER.getEventMessage(activity)
                ptr.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.FACE_COVER.eventTypeValue -> {
                ptr.messageView.text = MessageType.FACE_COVER.getEventMessage(activity)
                ptr.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.OUT_OF_FENCE.eventTypeValue -> {
                ptr.messageView.text = MessageType.OUT_OF_FENCE.getEventMessage(activity)
                ptr.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.DEEP_SLEEP.eventTypeValue -> {
                ptr.messageView.text = MessageType.DEEP_SLEEP.getEventMessage(activity)
                ptr.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.LIGHT_SLEEP.eventTypeValue -> {
                ptr.messageView.text = MessageType.LIGHT_SLEEP.getEventMessage(activity)
                ptr.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.BABYAWAKEN.eventTypeValue -> {
                ptr.messageView.text = MessageType.BABYAWAKEN.getEventMessage(activity)
                ptr.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.BABY_APPEARS.eventTypeValue -> {
                ptr.messageView.text = MessageType.BABY_APPEARS.getEventMessage(activity)
                ptr.messageView.setTextColor(Color.parseColor("#4DD0D2"))
            }
            MessageType.IN_DANGER.eventTypeValue -> {
                ptr.messageView.text = MessageType.IN_DANGER.getEventMessage(activity)
                ptr.messageView.setTextColor(Color.parseColor("#F85555"))
            }
            else -> {
                // The text color is left as a previous bind of this holder set it.
                ptr.messageView.text = ""
            }
        }

        // This is the same toggle as the payload bind, so a full rebind keeps the marker in step
        // with selectedPosition.
        if (selectedPosition == position) {
            ptr.currentPlayFlagView.visibility = View.VISIBLE
            ptr.playerIconView.visibility = View.GONE
        } else {
            ptr.currentPlayFlagView.visibility = View.GONE
            ptr.playerIconView.visibility = View.VISIBLE
        }

        // With a null list, an empty list, or no live activity, the row gets no thumbnail request
        // and no new click listeners.
        if (messages != null && messages!!.isNotEmpty() && activity != null && !activity!!.isDestroyed) {
            // The item's string form is used as the image view's tag. The decrypt callback
            // compares against it, so a holder recycled for another item before decryption
            // finishes does not receive the older image.
            val tag = messages!![position].toString()
            ptr.playerImageView.tag = tag
            val eventName = messages!![position].eventName
            val deviceId = messages!![position].deviceId
            val secretEventName: String? = messages!![position].secretEventName

            // Load the decrypted event snapshot into the thumbnail
            SimFileUtils.setImageDecrypt(activity, AppConstants.EVENT_IMAGE_DIR, deviceId, eventName + ".jpg", secretEventName) { filePath ->
                if (ptr.playerImageView.tag != tag) return@setImageDecrypt
                // Falls back to the application context if activity has since become null. The
                // same placeholder drawable also serves as the error image.
                GlideProvider.getRequestManager(activity ?: Utils.getApp())
                    ?.load(filePath)
                    ?.placeholder(R.drawable.bg_small_baby2)
                    ?.error(R.drawable.bg_small_baby2)
                    ?.dontAnimate()
                    ?.circleCrop()
                    ?.into(ptr.playerImageView)
            }

            // position is captured at bind time. The size check keeps the lookup inside the
            // current list if that list has since shrunk.
            ptr.itemView.setOnClickListener { view ->
                if (position < messages!!.size) {
                    onItemClickListener?.onItemClick(view, position, messages!![position])
                }
            }

            ptr.itemView.setOnLongClickListener { view ->
                if (onItemLongClickListener != null) onItemLongClickListener!!.setItemLongClick(view)
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                true
            }
        }
    }

    /**
     * The payload contents are not read. Any non-empty payload list only refreshes the play marker
     * and leaves the text and thumbnail untouched.
     */
    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val ptr = holder as MessageViewHolder
            if (selectedPosition == position) {
                ptr.currentPlayFlagView.visibility = View.VISIBLE
                ptr.playerIconView.visibility = View.GONE
            } else {
                ptr.currentPlayFlagView.visibility = View.GONE
                ptr.playerIconView.visibility = View.VISIBLE
            }
        }
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself. parent still supplies
        // the layout params whose height itemHeight edits.
        val v = LayoutInflater.from(activity).inflate(R.layout.baby2new_message_item, parent, false)
        return MessageViewHolder(v)
    }

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val messageView: TextView = itemView.findViewById(R.id.message)

        val playerImageView: ImageView = itemView.findViewById(R.id.playerImg)

        val playerIconView: ImageView = itemView.findViewById(R.id.playerIcon)

        val currentPlayFlagView: ImageView = itemView.findViewById(R.id.currentPlayFlag)


    }

    /**
     * As a fun interface, it can be set with a lambda that receives the long-pressed row view.
     */
    public fun interface OnItemLongClickListener {
        public fun setItemLongClick(view: View)
    }
}
