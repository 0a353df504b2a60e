/*
 * Shows a grid of event-type checkboxes for filtering playback and hands the checked types back
 * through a FilterSelectionCallback. The object is a singleton, so the device type, gravity,
 * listener and preselected types persist across shows. Set them with the chained setters before
 * calling show. show builds the item list from those fields, and the adapter writes each toggle
 * back into that same list. The confirm button then turns the checked labels back into EventType
 * values and dismisses. Only one dialog reference is kept, and a newer show replaces it.
 */
package com.bridarex.device.dialog

import com.blankj.utilcode.util.StringUtils

import com.bridarex.baselib.util.ScreenUtils

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bridarex.device.R
import com.bridarex.device.adapter.PlaybackEventAdapter
import com.bridarex.device.adapter.PlaybackFilterData
import com.bridarex.device.database.EventType

import callback.FilterSelectionCallback

object PlaybackEventFilterDialog {

    /**
     * The dialog currently on screen; cleared on dismiss, on confirm or cancel, and when the
     * activity is finishing at show time.
     */
    private var dialog: Dialog? = null

    private var onConfirmListener: FilterSelectionCallback? = null
    private var gravity = Gravity.BOTTOM

    /**
     * Types checked when the dialog opens; kept between shows until replaced.
     */
    private var selectedEventTypes: List<EventType> = arrayListOf()
    /**
     * Selects which extra filter items buildFilterItems adds; 9 is the default.
     */
    private var deviceType = 9

    private fun setItemChecked(mData: ArrayList<PlaybackFilterData>, i: Int, isChecked: Boolean) {
        mData[i].checked = isChecked
    }

    private fun onCancelClick(view: View) {
        dismissDialog()
    }

    /**
     * Collects checked items in list order and maps each label back to an EventType. It passes the
     * still-set dialog and a fresh list to the listener before dismissing, so the callback
     * receives a non-null dialog.
     */
    private fun onSureClick(mData: ArrayList<PlaybackFilterData>, view: View) {
        val eventList = mutableListOf<EventType>()
        mData.filter {
            it.checked
        }.forEach {
            val eventType = toEventType(it.event)
            eventType?.apply { eventList.add(this) }
        }
        onConfirmListener?.apply {
            this.onSelected(dialog, ArrayList(eventList))
        }
        dismissDialog()
    }

    /**
     * An item starts checked if any preselected type is in its group. For example, a preselected
     * FACE_COVER alone checks the detection item, whose group holds three types.
     */
    private fun createFilterItem(@StringRes resId: Int, eventFilterList: Array<EventType>): PlaybackFilterData {
        return PlaybackFilterData(StringUtils.getString(resId), checked = selectedEventTypes.any {
            eventFilterList.contains(it)
        })
    }

    private fun dismissDialog() {
        dialog?.let {
            if (it.isShowing) {
                dialog?.dismiss()
                dialog?.cancel()
            }
        }
        dialog = null
    }

    /**
     * Reverses buildFilterItems by matching the localized label text. The detection label maps
     * back only to FACEBOLCK, so confirming that item returns that one type. An unmatched label
     * yields null and is dropped.
     */
    private fun toEventType(event: String): EventType? {
        return when (event) {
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
    }

    /**
     * Five base items always appear. Types 9, 30, 31 and 34 add detection and appearance for 7
     * items, 37 also adds off-bed for 8, and 33 adds spit-up, quilt-off and fever for 10. Any
     * other type keeps 5.
     */
    private fun buildFilterItems(): ArrayList<PlaybackFilterData> {
        return arrayListOf<PlaybackFilterData>().apply {
            add(createFilterItem(R.string.playback_filter01, arrayOf(EventType.BABY_CRYING)))
            add(createFilterItem(R.string.playback_filter02, arrayOf(EventType.LIGHT_SLEEP)))
            add(createFilterItem(R.string.playback_filter03, arrayOf(EventType.OUT_OF_FENCE)))
            add(createFilterItem(R.string.playback_filter04, arrayOf(EventType.DEEP_SLEEP)))
            add(createFilterItem(R.string.playback_filter05, arrayOf(
                EventType.BABYAWAKEN)))
            when (deviceType) {
                9,
                37,
                30,
                31,
                33,
                34 -> {
                    add(createFilterItem(R.string.baby_msg_type_detection, arrayOf(
                        EventType.FACEBOLCK,
                        EventType.MOUTH_NORSE_COVER,
                        EventType.FACE_COVER
                    )))
                    add(createFilterItem(R.string.baby_msg_type_appears, arrayOf(EventType.BABY_APPEARS)))
                }
            }
            // Kept separate from the when above, so 33 and 37 get both the shared items and their
            // own.
            when (deviceType) {
                33 -> {
                    add(createFilterItem(R.string.baby_msg_type_spit_up, arrayOf(EventType.SpitUp)))
                    add(createFilterItem(R.string.baby_msg_type_quilt_off, arrayOf(EventType.QuiltOff)))
                    add(createFilterItem(R.string.baby_msg_type_fever, arrayOf(EventType.Fever)))
                }

                37 -> {
                    add(createFilterItem(R.string.baby_msg_type_off_bed, arrayOf(EventType.BABY_OFF_BED)))
                }
            }
        }
    }

    fun setDeviceType(deviceType: Int): PlaybackEventFilterDialog {
        this.deviceType = deviceType
        return this
    }

    fun setGravity(gravity: Int): PlaybackEventFilterDialog {
        PlaybackEventFilterDialog.gravity = gravity
        return this
    }

    fun setOnConfirmListener(confirmListener: FilterSelectionCallback?): PlaybackEventFilterDialog {
        onConfirmListener = confirmListener
        return this
    }

    fun setSelectedEventTypes(selectEventTypeList: List<EventType>): PlaybackEventFilterDialog {
        this.selectedEventTypes = selectEventTypeList
        return this
    }

    fun show(activity: Activity) {
        val initDialog = Dialog(activity, R.style.BaseDialogFullStyle)
        // 仅用于生成布局参数的父容器

        val contentLayout = FrameLayout(activity)
        val dialogView: View = LayoutInflater.from(activity).inflate(R.layout.dialog_filter_playback_event, contentLayout, false)
        initDialog.setContentView(dialogView)
        dialog = initDialog
        dialog?.setCanceledOnTouchOutside(false)
        // Clears the field only if it still holds this dialog, so dismissing an older dialog
        // cannot drop a newer one set by a later show.
        initDialog.setOnDismissListener {
            if (dialog === initDialog) {
                dialog = null
            }
        }

        val window = dialog?.window

        val lp = window!!.attributes
        // 设置位置
        window.setGravity(gravity)
        // 设置弹窗宽度
        val width = ScreenUtils.getScreenWidth(activity)
        // Width is 90% of the screen, e.g. 972 px on a 1080 px screen; lp is written back to the
        // window further down.
        lp.width = (0.9 * width).toInt()

        val dialogSureTv = dialogView.findViewById<TextView>(R.id.dialogSureTv)
        val dialogCancelTv = dialogView.findViewById<TextView>(R.id.dialogCancelTv)

        val mGvWarmMode: RecyclerView = dialogView.findViewById(R.id.recyclerView)
        mGvWarmMode.layoutManager = GridLayoutManager(activity, 3)

        val mData: ArrayList<PlaybackFilterData> = buildFilterItems()

        // Toggles write straight into mData, the same list onSureClick reads, so no other
        // selection state exists.
        val adapter = PlaybackEventAdapter(mData) { i, isChecked -> setItemChecked(mData, i, isChecked) }

        mGvWarmMode.adapter = adapter

        window.attributes = lp
        dialogCancelTv.text = activity.resources.getString(R.string.common_dialog_cancel)
        val app_gray: Int = activity.resources.getColor(R.color.basis_gray, null)
        dialogCancelTv.setTextColor(app_gray)
        dialogSureTv.text = activity.resources.getString(R.string.common_dialog_ok)
        val dialog_confirm_color: Int = activity.resources.getColor(R.color.dialog_confirm_color, null)
        dialogSureTv.setTextColor(dialog_confirm_color)

        dialogCancelTv.setOnClickListener {
            onCancelClick(it)
        }

        dialogSureTv.setOnClickListener {
            onSureClick(mData, it)
        }
        // The dialog is built, but showing it on a finishing or destroyed activity
        // would throw BadTokenException, so the reference is dropped instead.
        if (activity.isFinishing || activity.isDestroyed) {
            dialog = null
            return
        }
        dialog?.show()
    }
}
