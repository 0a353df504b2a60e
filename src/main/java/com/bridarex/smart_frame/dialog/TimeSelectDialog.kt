/*
 * Lets the user pick an hour value from a fixed list in a bottom dialog and reports it only on
 * save. show builds the labels with buildTimeList from longHourOptions or shortHourOptions, so row
 * positions equal array indexes. TimeAdapter checks the row nearest the incoming hours. Taps
 * update both the pending hour and the check; Save passes the pending hour to onSelected, while
 * cancel or outside touches drop it. The long-durability flag switches the option array, the title
 * and tip texts, and the extra row labels.
 */
package com.bridarex.smart_frame.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.smart_frame.R
import kotlin.jvm.internal.Ref
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import resource.ResourceUtils

object TimeSelectDialog {

    // 长续航 - 1、4、8、12、24
    val longHourOptions =  intArrayOf(1,4,8, 12, 24)

    // 短续航 - 4、8、12、24
    val shortHourOptions = intArrayOf(4,8, 12, 24)

    /**
     * Each label is the hour followed by the hour unit string, in array order, so position i
     * stands for the option at index i.
     */
    fun buildTimeList(activity: AppCompatActivity, isLongDurability: Boolean): ArrayList<String> {
        val times = ArrayList<String>()
        if (isLongDurability) {
            longHourOptions.forEach { hour ->
                times.add("$hour${activity.resources.getString(R.string.time_unit_hour)}")
            }
        } else {
            shortHourOptions.forEach { hour ->
                times.add("$hour${activity.resources.getString(R.string.time_unit_hour)}")
            }
        }
        return times
    }

    /**
     * @param selectedHours 回显当前小时值（长续航和短续航都会使用）
     * @param isLongDurability true=长续航（调整发图间隔），false=短续航（调整发图有效时间）
     * @param onSelected 最终选择结果回调
     */

    fun show(
        activity: AppCompatActivity,
        selectedHours: Int,
        isLongDurability: Boolean,
        onSelected: (Int) -> Unit
    ) {
        // Holds the pending hour that the click listener writes and Save reads. If no row is
        // tapped, Save reports selectedHours unchanged even when it is not an option: 6 is saved
        // as 6 while 4 is checked.
        val selectedHoursRef = Ref.IntRef()
        selectedHoursRef.element = selectedHours
        //  选择时间的 Dialog
        val dialog = Dialog(activity, R.style.BaseDialogFullStyle)
        val contentView = LayoutInflater.from(activity)
            .inflate(R.layout.smart_frame_dialog_select_time, FrameLayout(activity), false)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(true)

        // Without a window the method returns before showing anything, and onSelected is never
        // called.
        val window = dialog.window ?: return
        val lp = window.attributes

        window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        // 设置宽度为屏幕的 90%
        val dp90 = (ScreenUtils.getScreenWidth(activity) * 0.9).toInt()
        lp.width = dp90
        window.attributes = lp

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.recyclerView)
        val saveView = contentView.findViewById<AppCompatTextView>(R.id.save)
        val cancelView = contentView.findViewById<AppCompatTextView>(R.id.cancel)
        val titleView = contentView.findViewById<TextView>(R.id.titleView)
        val tipsView = contentView.findViewById<TextView>(R.id.tipsView)

        titleView.text = ResourceUtils.getString(if(isLongDurability) R.string.smart_frame_device_interval else R.string.smart_frame_voice_valid)
        tipsView.text =  ResourceUtils.getString(if(isLongDurability) R.string.smart_frame_device_interval_warning else R.string.smart_frame_voice_valid_tips1)

        recyclerView?.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        val timeAdapter = TimeAdapter(buildTimeList(activity, isLongDurability), selectedHours, isLongDurability)
        recyclerView?.adapter = timeAdapter


        timeAdapter.setOnItemClickListener { adapter, _, position ->
            val hourList = if (isLongDurability) longHourOptions else shortHourOptions
            // The tap position indexes the same array that built the labels, so it maps straight
            // to an hour.
            val hour = hourList[position]
            selectedHoursRef.element = hour
            // This only moves the check mark; nothing is reported until Save.
            timeAdapter.setSelectedIndex(position)
        }
        //  ===  取消
        cancelView.setOnClickListener {
            dialog.dismiss()
        }
        //  ===  保存
        saveView.setOnClickListener {
            onSelected(selectedHoursRef.element)
            dialog.dismiss()
        }
        dialog.show()
    }

    class TimeAdapter(
        data: MutableList<String>,
        selectedHours: Int,
        private val isLongDurability: Boolean
    ) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.smart_frame_view_time, data) {

        /**
         * isLongDurability is a constructor property and is initialised before this body
         * initialiser, so findSelectedIndex can read it here.
         */
        private var selectedIndex = findSelectedIndex(selectedHours)

        /**
         * Maps an hour to the nearest option index. Values at or below the first option give 0,
         * values at or above the last give the last index, and exact hits give their own index.
         * Otherwise the binarySearch insertion point picks between the neighbours, with ties going
         * left. For example, 6 in 1,4,8,12,24 gives insertion point 2, and 8-6 equals 6-4, so
         * index 1 (4h) wins; 7 gives index 2.
         */
        fun findSelectedIndex(current: Int): Int {
            val list = if (isLongDurability) longHourOptions else shortHourOptions
            val minHour = list.first()
            val maxHour = list.last()

            return when {
                current <= minHour -> 0
                current >= maxHour -> list.lastIndex
                else -> {
                    // 使用 list 的 binarySearch
                    val idx = list.binarySearch(current)
                    if (idx >= 0) {
                        idx // 精确匹配 -> 选中该索引
                    } else {
                        // 插入点 (-idx - 1) 表示插入位置, 我们比较左邻和右邻求最接近
                        val insertPos = -idx - 1
                        val left = insertPos - 1
                        val right = insertPos
                        // 相等时更偏好靠左的索引
                        if (list[right] - current < current - list[left]) right else left
                    }
                }
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        fun setSelectedIndex(i: Int) {
            // Rebinds every row so the old check disappears and the new one shows.
            selectedIndex = i
            notifyDataSetChanged()
        }

        override fun convert(helper: BaseViewHolder, item: String) {
            // The row index decides both the extra label and the check mark.
            val position = helper.layoutPosition
            val tvTime = helper.getView<AppCompatTextView>(R.id.timeView)
            val ivChecked = helper.getView<AppCompatImageView>(R.id.checkedView)
            tvTime.text = item
            // SpanUtils built on tvTime writes the styled text into it on create, replacing the
            // plain text set just above.
            val spanUtils = SpanUtils.with(tvTime)
                .append(item)
                .setFontSize(ScreenUtils.spToPx(mContext, 15f))
                .setForegroundColor(mContext.getColor(R.color.basis_black))
            if(isLongDurability) {
                // The labels follow positions in longHourOptions: 0 is 1h, 1 is 4h and 4 is 24h,
                // so reordering that array moves them.
                when(position) {
                    0 -> {
                        spanUtils.append("（耗电较快）")
                            .setFontSize(ScreenUtils.spToPx(mContext, 12f))
                            .setForegroundColor(mContext.getColor(R.color.basis_gray_2))
                    }
                    1 -> {
                        spanUtils.append("（推荐）")
                            .setFontSize(ScreenUtils.spToPx(mContext, 12f))
                            .setForegroundColor(Color.parseColor("#3FBC82"))
                    }
                    4 -> {
                        spanUtils.append("（超长待机）")
                            .setFontSize(ScreenUtils.spToPx(mContext, 12f))
                            .setForegroundColor(mContext.getColor(R.color.basis_gray_2))
                    }
                    else -> {

                    }

                }
            }
            spanUtils.create()

            ivChecked.visibility = if (position == selectedIndex) View.VISIBLE else View.GONE
        }
    }
}
