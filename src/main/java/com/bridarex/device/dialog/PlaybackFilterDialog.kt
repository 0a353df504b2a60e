/*
 * Keeps one shared event-filter dialog whose settings live in this object's fields until they are
 * changed. The setters store the filter type, gravity, callback and preselected events, and each
 * returns the object so calls can be chained before show(). show() builds the item list from those
 * fields, fills a three-column grid with it and wires the two buttons. The grid and the confirm
 * handler share one item list, so the confirm handler reads whatever the user has toggled. Confirm
 * turns the checked labels back into event types, hands them to the callback with the still-open
 * dialog, and then dismisses it.
 */
package com.bridarex.device.dialog

import com.bridarex.baselib.util.ScreenUtils

import com.blankj.utilcode.util.StringUtils

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callback.FilterSelectionCallback
import com.bridarex.device.R
import com.bridarex.device.adapter.PlaybackFilterData
import com.bridarex.device.adapter.PlaybackEventAdapter
import com.bridarex.device.database.EventType

object PlaybackFilterDialog {
    private var dialog: Dialog? = null // 当前弹窗实例
    private var gravity: Int = Gravity.BOTTOM // 弹窗对齐方式
    /**
     * Read only when the items are built; it keeps its value across later shows until the setter
     * replaces it.
     */
    private var selectedEventTypes: List<EventType> = arrayListOf() // 已选事件列表
    /**
     * The default of 9 is in the set of values for which buildFilterItems adds the detection and
     * appears items.
     */
    private var filterType: Int = 9
    private var callback: FilterSelectionCallback? = null // 选择回调

    /**
     * 设置过滤类型
     */
    fun setFilterType(filterType: Int): PlaybackFilterDialog {
        this.filterType = filterType
        return this
    }

    /**
     *
     * @param gravity  设置对齐方式 默认底部 Gravity.BOTTOM
     */
    fun setGravity(gravity: Int): PlaybackFilterDialog {
        this.gravity = gravity
        return this
    }

    /**
     * 设置选择回调
     */
    fun setCallback(filterCallback: FilterSelectionCallback?): PlaybackFilterDialog {
        this.callback = filterCallback
        return this
    }

    /**
     * 设置已选事件
     */
    fun setSelectedEventTypes(selectEventTypeList: List<EventType>): PlaybackFilterDialog {
        this.selectedEventTypes = selectEventTypeList
        return this
    }

    /**
     * 显示弹窗
     */
    fun show(activity: Activity) {
        dialog = Dialog(activity, R.style.BaseDialogFullStyle)
        // Inflating against a throwaway FrameLayout with attachToRoot false gives the root view
        // layout params without attaching it to that parent.
        LayoutInflater
            .from(activity)
            .inflate(
                R.layout.dialog_filter_playback_event, FrameLayout(activity), false
            ).apply contentView@{
                dialog?.setContentView(this)
                dialog?.apply {
                    setCanceledOnTouchOutside(false)
                    // The field is cleared only if the dismissed dialog is still the current one,
                    // so dismissing an older instance cannot null a newer reference.
                    setOnDismissListener { d ->
                        if (this@PlaybackFilterDialog.dialog === d) this@PlaybackFilterDialog.dialog = null
                    }
                    window!!.apply {
                        // These are the window's layout params; the width change below takes
                        // effect only when setAttributes is called further down.
                        val attributes = attributes
                        setGravity(this@PlaybackFilterDialog.gravity)
                        // The dialog width is 90% of the screen width, so a 1080 px screen gives
                        // 972 px.
                        attributes.width =
                            (ScreenUtils.getScreenWidth(activity) * 0.9).toInt()
                        val dialogSureTv = this@contentView.findViewById<TextView>(R.id.dialogSureTv)
                        val dialogCancelTv = this@contentView.findViewById<TextView>(R.id.dialogCancelTv)
                        val recyclerView = this@contentView.findViewById<RecyclerView>(R.id.recyclerView)
                        val gridLayoutManager = GridLayoutManager(activity, 3)
                        recyclerView.layoutManager = gridLayoutManager

                        // The same list objects are mutated by the adapter's toggle callback and
                        // read by onSureClick, so confirm sees the current checks without asking
                        // the adapter.
                        val listItem = buildFilterItems()
                        recyclerView.adapter =
                            PlaybackEventAdapter(listItem) { position, isChecked ->
                                // 更新列表项选中状态
                                listItem[position].checked = isChecked
                            }

                        setAttributes(attributes)
                        dialogCancelTv.text =
                            activity.resources.getString(R.string.common_dialog_cancel)
                        dialogCancelTv.setTextColor(
                            activity.resources.getColor(
                                R.color.basis_gray,
                                null
                            )
                        )
                        dialogSureTv.text =
                            activity.resources.getString(R.string.common_dialog_ok)
                        dialogSureTv.setTextColor(
                            activity.resources.getColor(
                                R.color.dialog_confirm_color, null
                            )
                        )
                        dialogCancelTv.setOnClickListener { onCancelClick(it) }
                        dialogSureTv.setOnClickListener { onSureClick(listItem, it) }
                    }
                    // Shows the dialog only while the activity is alive; otherwise the reference
                    // is dropped so nothing points at a dialog that was never shown.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        show()
                    } else {
                        this@PlaybackFilterDialog.dialog = null
                    }
                }
            }
    }


    /**
     * The five base items are always added, and the type-specific items follow in a fixed order.
     * For example, filterType 33 gives 5 + 2 + 3 = 10 items, 37 gives 5 + 2 + 1 = 8, and any value
     * outside the listed set gives only the 5 base items.
     */
    private fun buildFilterItems(): ArrayList<PlaybackFilterData> {
        val list = arrayListOf<PlaybackFilterData>()

        list.add(createFilterItem(R.string.playback_filter01, arrayOf(EventType.BABY_CRYING)))
        list.add(createFilterItem(R.string.playback_filter02, arrayOf(EventType.LIGHT_SLEEP)))
        list.add(createFilterItem(R.string.playback_filter03, arrayOf(EventType.OUT_OF_FENCE)))
        list.add(createFilterItem(R.string.playback_filter04, arrayOf(EventType.DEEP_SLEEP)))
        list.add(createFilterItem(R.string.playback_filter05, arrayOf(EventType.BABYAWAKEN)))

        // 这些过滤类型额外显示遮挡和出现事件
        if (filterType == 9 || filterType == 37 || filterType == 30
            || filterType == 31 || filterType == 33 || filterType == 34
        ) {

            // One label covers three event types, and it appears checked if any one of them was
            // preselected.
            list.add(
                createFilterItem(
                    R.string.baby_msg_type_detection, arrayOf(
                        EventType.FACEBOLCK,
                        EventType.MOUTH_NORSE_COVER,
                        EventType.FACE_COVER
                    )
                )
            )

            list.add(createFilterItem(R.string.baby_msg_type_appears, arrayOf(EventType.BABY_APPEARS)))
        }

        if (filterType == 33) {
            list.add(createFilterItem(R.string.baby_msg_type_spit_up, arrayOf(EventType.SpitUp)))
            list.add(createFilterItem(R.string.baby_msg_type_quilt_off, arrayOf(EventType.QuiltOff)))
            list.add(createFilterItem(R.string.baby_msg_type_fever, arrayOf(EventType.Fever)))
        }

        if (filterType == 37) {
            list.add(createFilterItem(R.string.baby_msg_type_off_bed, arrayOf(EventType.BABY_OFF_BED)))
        }

        return list
    }


    private fun createFilterItem(resId: Int, eventTypes: Array<EventType>): PlaybackFilterData {
        val name = StringUtils.getString(resId)
        // An item is checked if any of its types is in the preselection; for example, a selection
        // holding only FACE_COVER checks the detection item.
        val isChecked = eventTypes.any { selectedEventTypes.contains(it) }
        return PlaybackFilterData(name, isChecked)
    }

    /**
     * 取消按钮点击
     */
    private fun onCancelClick(it: View?) {
        dismiss()
    }

    /**
     * 确认按钮点击
     */
    private fun onSureClick(mList: List<PlaybackFilterData>?, it: View) {
        // Each checked item is mapped back by comparing its label text, and labels with no match
        // are skipped. The detection item maps back only to FACEBOLCK, so its other two types are
        // not returned.
        val list = arrayListOf<EventType>()
        val list2 = mList?.filter { it.checked }?.toList()
        list2?.forEach {
            val eventType = toEventType(it.event)
            if (eventType != null) {
                list.add(eventType)
            }
        }
        // The callback runs before dismiss(), so it still receives the live dialog rather than
        // null.
        callback?.onSelected(dialog, list)
        dismiss()
    }


    /**
     * Matching uses the current localized strings, so each label must be distinct. If two labels
     * were equal, the first branch would win.
     */
    private fun toEventType(s: String): EventType? = when (s) {
        StringUtils.getString(R.string.playback_filter01) -> EventType.BABY_CRYING
        StringUtils.getString(R.string.playback_filter02) -> EventType.LIGHT_SLEEP
        StringUtils.getString(R.string.playback_filter03) -> EventType.OUT_OF_FENCE
        StringUtils.getString(R.string.playback_filter04) -> EventType.DEEP_SLEEP
        StringUtils.getString(R.string.playback_filter05) -> EventType.BABYAWAKEN
        StringUtils.getString(R.string.baby_msg_type_detection) -> EventType.FACEBOLCK
        StringUtils.getString(R.string.baby_msg_type_appears) -> EventType.BABY_APPEARS
        StringUtils.getString(R.string.baby_msg_type_off_bed) -> EventType.BABY_OFF_BED
        StringUtils.getString(R.string.baby_msg_type_spit_up) -> EventType.SpitUp
        StringUtils.getString(R.string.baby_msg_type_quilt_off) -> EventType.QuiltOff
        StringUtils.getString(R.string.baby_msg_type_fever) -> EventType.Fever
        else -> null
    }

    /**
     * 关闭弹窗
     */
    private fun dismiss() {
        // Nothing happens on the dialog when it is not showing. Dismissing also fires the listener
        // set in show(), and the field is cleared below in either case.
        dialog?.apply {
            if (isShowing) {
                dismiss()
                cancel()
            }
        }
        dialog = null
    }
}
