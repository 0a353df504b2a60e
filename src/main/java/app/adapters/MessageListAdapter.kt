/*
 * Shows a list of event messages, each row carrying a text label chosen by event type, an image
 * decrypted from a per-device file and loaded with Glide, and a selection marker. selectedPosition
 * is the shared state: setMessages resets it, and setSelectedPosition moves it and sends payload
 * notifications that reach the three-argument onBindViewHolder, which only toggles the marker
 * views. A notification with no payload falls through to the full bind. Full binds record holders
 * in holderList, so performItemClick can find the holder laid out at a position and fire the click
 * listener that bind attached.
 */
package app.adapters

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby2plus.R
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.device.bean.MessageEventsBean
import com.bridarex.device.data.MessageType
import app.config.AppConstants
import listener.OnItemClickListener

class MessageListAdapter(private var activity: FragmentActivity?, private var messages: List<MessageEventsBean.DataBean.DataBean1>?, private val itemHeight: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * -1 matches no row, since positions start at 0. As a plain JVM field it can be written
     * directly, which skips the refresh that setSelectedPosition performs.
     */
    @JvmField
    var selectedPosition = -1
    private var commonOnItemClickListener: OnItemClickListener? = null

    private var commonOnLongClickListener: OnItemLongClickListener? = null

    /**
     * 更新消息列表并清除选中项
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setMessages(messages: List<MessageEventsBean.DataBean.DataBean1>?) {
        this.messages = messages
        // Cleared so that an index from the old list does not mark a row in the new one.
        selectedPosition = -1
        notifyDataSetChanged()
    }

    /**
     * 设置选中项并局部刷新选中标记
     * @param position：位置
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        if(messages!=null && messages!!.isNotEmpty())
            for(i in 0 until  messages!!.size)
                // Every row gets a non-empty payload, so RecyclerView routes it to the payload
                // bind and the image and text are not reloaded. For example, selecting row 2 of a
                // 5-item list sends 5 notifications.
                notifyItemChanged(i,"payload")
    }

    override fun getItemCount(): Int {
        return messages?.size ?: 0
    }

    fun setCommonOnItemClickListener(commonOnItemClickListener: OnItemClickListener?) {
        this.commonOnItemClickListener = commonOnItemClickListener
    }

    /**
     * 设置长按事件监听
     */
    fun setCommonOnLongItemClickListener(commonOnLongClickListener: OnItemLongClickListener?) {
        this.commonOnLongClickListener = commonOnLongClickListener
    }

    /**
     * pos is a list position; the holder laid out at it is clicked. A pos outside the
     * list, or with no bound holder, is ignored.
     */
    fun performItemClick(pos:Int){
        // itemCount is the message count, so pos 5 in a 5-item list returns here.
        if (pos >= itemCount){
            return
        }
        // A recycled holder reports its current layoutPosition, so only the holder now showing pos
        // matches.
        val viewHolder = holderList.firstOrNull { it.layoutPosition == pos } ?: return
        viewHolder.itemView.performClick()
    }

    /**
     * Each holder is recorded once, on its first full bind.
     */
    private val holderList: ArrayList<MessageViewHolder> = ArrayList()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // 数据绑定
        val messageHolder = holder as MessageViewHolder
        if (!holderList.contains(messageHolder)) holderList.add(messageHolder)
        //item高度设置
        if(itemHeight != 0)
            // An itemHeight of 0 keeps the height from the inflated layout.
            holder.itemView.layoutParams.height = itemHeight

        //消息设置
        var message:String? = ""
        if(messages!=null && messages!!.isNotEmpty()) {
            // With a null or empty list, message stays "", no event type matches it, and the text
            // is cleared in the final else.
            message = messages!![position].eventType
        }
        // Each branch shows the localized text that getEventMessage returns for the matched
        // MessageType. Every type except IN_DANGER uses the same text color.
        if (message == MessageType.BABY_CRYING.eventTypeValue) {
            holder.messageView.text = MessageType.BABY_CRYING.getEventMessage(activity)
            holder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
        } else if (message == MessageType.FACE_BOLCK.eventTypeValue) {
            holder.messageView.text = MessageType.FACE_BOLCK.getEventMessage(activity)
            holder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
        } else if (message == MessageType.MOUTH_NORSE_COVER.eventTypeValue) {
            holder.messageView.text = MessageType.MOUTH_NORSE_COVER.getEventMessage(activity)
            holder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
        } else if (message == MessageType.FACE_COVER.eventTypeValue) {
            holder.messageView.text = MessageType.FACE_COVER.getEventMessage(activity)
            holder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
        } else if (message == MessageType.OUT_OF_FENCE.eventTypeValue) {
            holder.messageView.text = MessageType.OUT_OF_FENCE.getEventMessage(activity)
            holder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
        } else if (message == MessageType.DEEP_SLEEP.eventTypeValue) {
            holder.messageView.text = MessageType.DEEP_SLEEP.getEventMessage(activity)
            holder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
        } else if (message == MessageType.LIGHT_SLEEP.eventTypeValue) {
            holder.messageView.text = MessageType.LIGHT_SLEEP.getEventMessage(activity)
            holder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
        } else if (message == MessageType.BABYAWAKEN.eventTypeValue) {
            holder.messageView.text = MessageType.BABYAWAKEN.getEventMessage(activity)
            holder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
        } else if (message == MessageType.BABY_APPEARS.eventTypeValue) {
            holder.messageView.text = MessageType.BABY_APPEARS.getEventMessage(activity)
            holder.messageView.setTextColor(Color.parseColor("#4DD0D2"))
        } else if (message == MessageType.IN_DANGER.eventTypeValue) {
            holder.messageView.text = MessageType.IN_DANGER.getEventMessage(activity)
            // IN_DANGER is the one type shown in a different color.
            holder.messageView.setTextColor(Color.parseColor("#F85555"))
        } else {
            holder.messageView.text = ""
        }

        // Same marker logic as the payload bind; keep the two in step.
        if(selectedPosition == position) {
            holder.currentPlayFlagView.visibility = View.VISIBLE
            holder.playerIconView.visibility = View.GONE
        } else {
            holder.currentPlayFlagView.visibility = View.GONE
            holder.playerIconView.visibility = View.VISIBLE
        }


        //图片设置
        if(messages !=null && messages!!.isNotEmpty()) {

            // Copied to a local val so the null check smart-casts.
            val act = activity
            //活动不为空且未销毁
            if(act!=null && !act.isDestroyed) {
                val tag = messages!![position].toString()
                // The item's toString is stored as a tag. The decrypt callback compares against
                // it, which drops a result that arrives after this holder was rebound to another
                // item.
                holder.playerImgView.tag = tag

                //设置图片
                val eventName = messages!![position].eventName
                val deviceId = messages!![position].deviceId
                val uid = messages!![position].secretEventName
                // The file is looked up under EVENT_IMAGE_DIR by deviceId and "<eventName>.jpg",
                // with secretEventName as the last argument. The callback's argument is handed to
                // Glide's load.
                SimFileUtils.setImageDecrypt(act, AppConstants.EVENT_IMAGE_DIR, deviceId, "$eventName.jpg", uid) {
                    if (holder.playerImgView.tag != tag) return@setImageDecrypt
                    // 返回回来是一个路径
                    val requestManager = GlideProvider.getRequestManager(activity) //获取图片加载管理器
                    // A null request manager ends the safe-call chain, so no image is loaded. The
                    // same drawable serves as both placeholder and error image.
                    requestManager?.load(it)
                        ?.placeholder(R.drawable.bg_small_baby2)
                        ?.error(R.drawable.bg_small_baby2)
                        ?.centerCrop()
                        ?.fitCenter()
                        ?.into(holder.playerImgView)


                }

                //单击事件
                holder.itemView.setOnClickListener { view: View ->
                    if(position>=messages!!.size) return@setOnClickListener
                    // position is the value captured at bind time. The check just before this
                    // drops the click if the list has since shrunk to that size or below.
                    commonOnItemClickListener?.onItemClick(
                    view,
                    position,
                    messages!![position]
                )}

                //长按事件
                holder.itemView.setOnLongClickListener { view: View ->
                    commonOnLongClickListener?.setItemLongClick(view)
                    // Returning true consumes the long press, so no click follows it.
                    true
                }
            }

        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // RecyclerView passes an empty payload list for plain notifications, which need the full
        // bind.
        if(payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }

        // 数据绑定
        val playViewHolder = holder as MessageViewHolder
        // Only the two marker views are updated. Text, image and listeners keep their values from
        // the last full bind.
        if(selectedPosition == position) {
            playViewHolder.currentPlayFlagView.visibility = View.VISIBLE
            playViewHolder.playerIconView.visibility = View.GONE
        } else {
            playViewHolder.currentPlayFlagView.visibility = View.GONE
            playViewHolder.playerIconView.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(activity).inflate(R.layout.baby2plus_message_item, parent, false)
        // Single view type. The layout is inflated against parent for its layout params but not
        // attached.
        return MessageViewHolder(view)
    }

    /**
     * The callback receives only the pressed view, with no position or item.
     */
    interface OnItemLongClickListener {
        fun setItemLongClick(view: View?)
    }

    /**
     * The four child views are looked up once, when the holder is created.
     */
    class MessageViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        //图片
        val playerImgView: ImageView

        //消息内容
        val messageView: TextView

        //选择图标
        val playerIconView: ImageView

        //当前播放
        val currentPlayFlagView: ImageView

        init {
            messageView = itemView.findViewById(R.id.message)
            playerImgView = itemView.findViewById(R.id.playerImg)
            playerIconView = itemView.findViewById(R.id.playerIcon)
            currentPlayFlagView = itemView.findViewById(R.id.currentPlayFlag)
        }
    }
}
