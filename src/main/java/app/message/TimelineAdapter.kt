/*
 * Binds message events to a vertical timeline. Each row shows the event time as HH:mm, an icon for
 * its type, and lines above and below that link it to its neighbours; the first row has no top
 * line and the last has no bottom line. The selected position highlights one row's icon through
 * isSelected, and notifySelectionChanged updates only that state through the payload bind. In
 * selection mode each row shows a checkbox whose state is kept by position in checkedItems and
 * reported to an outside listener.
 */
package app.message

import android.content.Context
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.bridarex.babyprotencent.R
import com.bridarex.device.bean.MessageEventsBean
import com.bridarex.device.data.MessageType
import listener.OnItemClickListener

class TimelineAdapter(
    val context: Context,
    var dataList: List<MessageEventsBean.DataBean.DataBean1>?,
    var itemHeight: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var itemClickListener: OnItemClickListener? = null
    private var checkBoxListener: OnCheckBoxClickListener? = null

    /**
     * Decides whether leftLayout, which holds the checkbox, is shown on bind.
     */
    private var selectionMode = false
    var selectedPosition = RecyclerView.NO_POSITION
    /**
     * Holds only checked positions, each set to true; unchecking deletes the key, so size() counts
     * the checked rows.
     */
    val checkedItems = SparseBooleanArray()

    /**
     * When checked is true, every current index is put into the set, so five items give keys 0 to
     * 4; when false, the set is cleared. dataList must be non-null here.
     */
    fun selectAll(checked: Boolean) {
        if (checked) for (index in dataList!!.indices) checkedItems.put(
            index,
            true
        ) else checkedItems.clear()
        notifyDataSetChanged()
    }

    /**
     * Every row gets the payload so that the old and new highlighted rows both refresh through the
     * light bind. dataList must be non-null.
     */
    fun notifySelectionChanged(position: Int) {
        selectedPosition = position
        for (index in dataList!!.indices) notifyItemChanged(index, "payload")
    }

    /**
     * Leaves selectedPosition and checkedItems as they were.
     */
    fun setData(list: List<MessageEventsBean.DataBean.DataBean1>?) {
        dataList = list
        notifyDataSetChanged()
    }

    /**
     * Entering or leaving selection mode always starts with nothing checked.
     */
    fun setSelectionMode(enabled: Boolean) {
        selectionMode = enabled
        checkedItems.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = dataList?.size ?: 0

    interface OnCheckBoxClickListener {
        fun onCheckedChanged(position: Int, isChecked: Boolean)
    }

    fun setClickCheckBoxListener(onCheckBoxClickListener: OnCheckBoxClickListener?) {
        checkBoxListener = onCheckBoxClickListener
    }

    /**
     * 一般列表点击监听器
     */
    fun setCommonOnItemClickListener(itemClickListener: OnItemClickListener?) {
        this.itemClickListener = itemClickListener
    }

    /**
     * Full bind. It reads dataList with !!, so the list must be non-null whenever rows are bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as TimelineViewHolder
        if (itemHeight != 0) {
            viewHolder.itemView.layoutParams.height = itemHeight
        }
        //第一个item不需要上边
        if (position == 0) {
            viewHolder.topLine.visibility = View.INVISIBLE
        } else {
            viewHolder.topLine.visibility = View.VISIBLE
        }
        //最后一个item不需要下边
        if (dataList!!.size - 1 == position) {
            viewHolder.bottomLine.visibility = View.INVISIBLE
        } else {
            viewHolder.bottomLine.visibility = View.VISIBLE
        }
        viewHolder.pointView.isSelected = position == selectedPosition
        // eventTime is parsed with the TimeUtils default pattern and then formatted as hours and
        // minutes, so an event at 14:05:30 shows 14:05.
        val date = TimeUtils.string2Date(dataList!![position].eventTime)
        val data = TimeUtils.date2String(
            date,
            "HH:mm"
        )
        viewHolder.dateText.text = data
        val eventType: String =
            if (dataList.isNullOrEmpty()) "" else dataList!![position].eventType
        // There is no else branch, so a row with an unknown type keeps the icon from its previous
        // bind.
        when (eventType) {
            MessageType.BABY_CRYING.eventTypeValue -> viewHolder.pointView.setImageResource(MessageType.BABY_CRYING.getEventLogo(context))

            MessageType.OUT_OF_FENCE.eventTypeValue -> viewHolder.pointView.setImageResource(
                MessageType.OUT_OF_FENCE.getEventLogo(context)
            )

            MessageType.DEEP_SLEEP.eventTypeValue -> viewHolder.pointView.setImageResource(
                MessageType.DEEP_SLEEP.getEventLogo(context)
            )

            MessageType.LIGHT_SLEEP.eventTypeValue -> viewHolder.pointView.setImageResource(
                MessageType.LIGHT_SLEEP.getEventLogo(context)
            )

            MessageType.BABYAWAKEN.eventTypeValue -> viewHolder.pointView.setImageResource(
                MessageType.BABYAWAKEN.getEventLogo(context)
            )

            MessageType.FACE_BOLCK.eventTypeValue -> viewHolder.pointView.setImageResource(
                MessageType.FACE_BOLCK.getEventLogo(context)
            )

            MessageType.BABY_APPEARS.eventTypeValue -> viewHolder.pointView.setImageResource(
                MessageType.BABY_APPEARS.getEventLogo(context)
            )

            MessageType.IN_DANGER.eventTypeValue -> viewHolder.pointView.setImageResource(
                MessageType.IN_DANGER.getEventLogo(context)
            )
        }

        viewHolder.itemView.setOnClickListener { v: View? ->
            itemClickListener?.onItemClick(
                v,
                position, dataList!![position]
            )
        }
        viewHolder.leftLayout.visibility = if (selectionMode) View.VISIBLE else View.GONE
        // The old listener is removed before isChecked is restored, so the restore does not fire
        // the callback. A position missing from checkedItems reads as false.
        viewHolder.checkBox.setOnCheckedChangeListener(null)
        viewHolder.checkBox.isChecked = checkedItems[position]
        viewHolder.checkBox.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isChecked) checkedItems.put(
                position,
                true
            ) else {
                // Putting false and then deleting leaves the key absent, so the set keeps only
                // checked positions.
                checkedItems.put(position, false)
                checkedItems.delete(position)
            }
            checkBoxListener?.onCheckedChanged(position, isChecked)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // An empty payload list means a full rebind; otherwise only the icon highlight is
        // refreshed.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            (holder as TimelineViewHolder).pointView.isSelected = position == selectedPosition
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return TimelineViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.babyprotencent_message_timeline_item,
                parent,
                false
            )
        )
    }

    /**
     * Looks up the six views once per holder so that later binds do not repeat findViewById.
     */
    class TimelineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateText: TextView = itemView.findViewById(R.id.date)
        val topLine: View = itemView.findViewById(R.id.topLine)
        val bottomLine: View = itemView.findViewById(R.id.bottomLine)
        val checkBox: CheckBox = itemView.findViewById(R.id.msgDeleteCb)
        val leftLayout: RelativeLayout = itemView.findViewById(R.id.leftLayout)
        val pointView: ImageView = itemView.findViewById(R.id.point)
    }
}
