/*
 * Shows media moments grouped by date: a header row per group with the date and a select-all
 * checkbox, then one row per item with a decrypted thumbnail, a video marker and a checkbox. Flat
 * adapter positions are turned into group and child indices through positions, and view type 0 is
 * the header. Selection lives in a caller-owned SparseArray of SparseBooleanArray, keyed by group
 * index and then child index. setSelectionStates turns selection mode on and clearSelection turns
 * it off, and each rebinds every row. Taps flip itemSelected on the beans and are reported to the
 * OnItemCheckListener. This adapter never writes the selection array, so the caller must update it
 * and rebind for the checkboxes and counts to follow.
 */
package com.bridarex.device.adapter

import android.graphics.BitmapFactory

import com.bridarex.baselib.util.GlideImageLoader


import android.app.Activity
import android.text.TextUtils
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.device.R
import com.bridarex.device.bean.BabyMarvellousBean
import app.config.AppConstants

import group.GroupEntity
import groupedadapter.GroupedAdapterBase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WonderfulMomentRecyclerAdapter(private val activity: Activity?)
    : GroupedAdapterBase<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean, RecyclerView.ViewHolder>() {

    companion object

    /**
     * Formatted once when the adapter is built. A header equal to this yyyy-MM-dd string shows the
     * today label instead of the date.
     */
    private val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis()))

    // 选中状态管理
    private var selectionStates: SparseArray<SparseBooleanArray>? = null
    private var selectionMode = false
    private var itemCheckListener: OnItemCheckListener? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Both branches end in bindItem, so a payload such as "payload_update_state" still rebinds
        // the whole row.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            bindItem(holder, position)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)
        return if (viewType == 0) {
            TitleItemHolder(inflater.inflate(R.layout.local_photo_item_title, viewGroup, false))
        } else {
            SubItemHolder(inflater.inflate(R.layout.local_photo_item_content, viewGroup, false))
        }
    }

    private fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        // A position with no entry, or a group index past the end of groups, leaves the row
        // unbound. An item row whose child index is out of range is also skipped.
        positions.getOrNull(position)?.let { gp ->
            val groupIndex = gp.groupPosition
            val subIndex = gp.childPosition
            val group = groups.getOrNull(groupIndex) ?: return
            if (getItemViewType(position) == 0) {
                bindTitleItem(holder as TitleItemHolder, group, groupIndex, subIndex)
            } else {
                val list = group.children
                val subData = list?.getOrNull(subIndex)
                if (subData != null) {
                    bindSubItem(holder as SubItemHolder, subData, groupIndex, subIndex, list)
                }
            }
        }
    }

    private fun bindSubItem(
        held: SubItemHolder,
        item: BabyMarvellousBean.DataBeanX.DataBean.InfoBean,
        groupPosition: Int, childPosition: Int, list: List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean>?,
    ) {
        // Marks which item this row currently shows. The decrypt callback compares against it to
        // drop results meant for an earlier item.
        held.itemView.tag = item
        // 是否视频显示
        held.videoFlag.visibility = if (TextUtils.isEmpty(item.video)) View.GONE else View.VISIBLE
        // 隐藏视频时长
        held.durationText.visibility = View.GONE
        SimFileUtils.setImageDecrypt(
            activity, AppConstants.IMAGE_DIR,
            item.deviceId, item.thumbnail, item.secretName
        ) { uri ->
            // A callback that comes after the row was rebound to another item is skipped.
            if (held.itemView.tag !== item) return@setImageDecrypt
            // Paths ending in .jpg go through Glide with the default picture as placeholder.
            // Anything else is decoded straight from the file, and a null bitmap or a decode
            // exception shows the default picture.
            if (uri.endsWith(".jpg", ignoreCase = true)) {
                GlideImageLoader.loadImage(activity, uri, R.drawable.baby_wonderful_default, held.image)
            } else {
                try {
                    val bitmap = BitmapFactory.decodeFile(uri)
                    if (bitmap != null) held.image.setImageBitmap(bitmap)
                    else held.image.setImageResource(R.drawable.baby_wonderful_default)
                } catch (e: Exception) {
                    e.printStackTrace()
                    held.image.setImageResource(R.drawable.baby_wonderful_default)
                }
            }
        }

        // 非选择模式隐藏复选框
        if (!selectionMode) {
            held.checkBox.visibility = View.GONE
        } else {
            held.checkBox.visibility = View.VISIBLE
            val selected = selectionStates?.get(groupPosition)?.get(childPosition) ?: false
            // The listener is removed first so that setting isChecked on a recycled box cannot
            // fire a handler left from a previous bind.
            held.checkBox.setOnCheckedChangeListener(null)
            held.checkBox.isChecked = selected
        }

        // Nothing happens when no listener is set. Outside selection mode the tap is reported with
        // isChecked false. In selection mode it flips the box and itemSelected together and
        // reports the new state. selectionStates is not touched here.
        held.itemView.setOnClickListener {
            if (itemCheckListener != null) {
                if (!selectionMode) {
                    itemCheckListener?.onItemCheck(it, groupPosition, childPosition, false, item, list)
                } else {
                    val newChecked = !held.checkBox.isChecked
                    held.checkBox.isChecked = newChecked
                    item.itemSelected = newChecked
                    itemCheckListener?.onItemCheck(it, groupPosition, childPosition, newChecked, item, list)
                }
            }
        }
    }

    fun bindTitleItem(holder: TitleItemHolder, group: GroupEntity<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean>, groupPosition: Int, childPosition: Int) {
        holder.itemView.tag = group
        val date = group.header
        if (todayDate == date) holder.timeText.text = activity?.resources?.getString(R.string.baby_wonderful_date_today)
        else holder.timeText.text = date
        // 计算全选状态
        if (selectionMode) {
            holder.daysCheckBox.visibility = View.VISIBLE
            val size = group.children?.size ?: 0
            val states = selectionStates?.get(groupPosition)
            // The header box is checked only when every child index from 0 to size-1 is true. For
            // example, three children with states {0:true, 1:true} leave index 2 missing, so the
            // box shows unchecked. An empty group or a null state array also gives unchecked.
            val computed = states != null && size > 0 && (0 until size).all { states.get(it, false) }
            holder.daysCheckBox.setOnCheckedChangeListener(null)
            holder.daysCheckBox.isChecked = computed
        } else {
            holder.daysCheckBox.visibility = View.GONE
            holder.daysCheckBox.isChecked = false
        }
        // The tap target is the days text, not the checkbox; the TitleItemHolder init makes that
        // text clickable.
        holder.daysText.setOnClickListener { view ->
            toggleGroupSelection(holder, view, group, groupPosition, childPosition)
        }
    }

    // 切换组选择
    private fun toggleGroupSelection(
        holder: TitleItemHolder,
        view: View,
        group: GroupEntity<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean>,
        groupPosition: Int,
        childPosition: Int
    ) {
        // Does nothing outside selection mode or without a listener. The new state is the opposite
        // of what the header box currently shows, so a group shown as fully checked becomes all
        // unchecked.
        if (!selectionMode || itemCheckListener == null) return
        val newChecked = !holder.daysCheckBox.isChecked
        holder.daysCheckBox.isChecked = newChecked
        val list = group.children
        // For an empty group the header box is flipped, but no bean or callback follows. Otherwise
        // every bean is updated before the first callback, so the listener sees the whole group
        // already changed. Each call passes the header's childPosition, not the item's own index.
        if (list.isNullOrEmpty()) return
        // 步骤 1: 更新组内所有 Item 的 JavaBean 状态
        list.forEach { item ->
            item.itemSelected = newChecked
        }
        // 步骤 2: 通知监听器
        list.forEach { item ->
            itemCheckListener?.onItemCheck(view, groupPosition, childPosition, newChecked, item, list)
        }
    }

    // 获取选中项数量
    fun getSelectedCount(): Int {
        // Counts every true value across all groups, including keys past a group's current
        // children. For {0:{0:true,1:false}, 2:{4:true}} the result is 2. Each stored group array
        // is assumed non-null.
        val states = selectionStates ?: return 0
        var count = 0
        for (i in 0 until states.size()) {
            val groupStates = states.valueAt(i)!!
            count += (0 until groupStates.size()).count { it1 -> groupStates.valueAt(it1) }
        }
        return count
    }

    fun isAllSelected(): Boolean {
        val states = selectionStates ?: return false
        // Groups without children are ignored, and if none are left the result is false. Each
        // remaining group needs a state array, looked up by its index in groups, with every child
        // index true.
        val filled = groups.withIndex().filter { !it.value.children.isNullOrEmpty() }
        return filled.isNotEmpty() && filled.all { (index, group) ->
            val groupStates = states.get(index)
            val size = group.children?.size ?: 0
            groupStates != null && (0 until size).all { groupStates.get(it, false) }
        }
    }

    fun setOnItemCheckListener(listener: OnItemCheckListener?) {
        this.itemCheckListener = listener
    }

    fun clearSelection() {
        selectionStates?.clear()
        selectionMode = false
        // Every row is rebound with a payload, which hides the checkboxes and unchecks the header
        // boxes.
        notifyItemRangeChanged(0, itemCount, "payload_update_state")
    }

    fun setSelectionStates(states: SparseArray<SparseBooleanArray>?) {
        this.selectionStates = states
        selectionMode = true
        // The array is kept by reference, so later changes the caller makes to it show up at the
        // next rebind.
        notifyItemRangeChanged(0, itemCount, "payload_update_state")
    }

    /**
     * item carries the tapped bean and list carries that bean's group children. Both are typed as
     * Any, so the receiver must cast them.
     */
    interface OnItemCheckListener {
        fun onItemCheck(
            view: View,
            groupPos: Int,
            childPos: Int,
            isChecked: Boolean,
            item: Any,
            list: Any?
        )
    }

    class TitleItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val timeText: TextView = view.findViewById(R.id.timeTV)
        val daysText: TextView = view.findViewById(R.id.days_textView)
        val daysCheckBox: CheckBox = view.findViewById(R.id.days_checkbox)

        init {
            daysText.isClickable = true
            daysText.isFocusable = true
        }
    }

    class SubItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val videoFlag: ImageView = view.findViewById(R.id.videoFlag)
        val checkBox: CheckBox = view.findViewById(R.id.checkbox)
        val durationText: TextView = view.findViewById(R.id.videoDuration)
    }

}
