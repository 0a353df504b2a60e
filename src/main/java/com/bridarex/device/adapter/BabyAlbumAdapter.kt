/*
 * Binds one row per day in an album list: a date label, a title, a vertical side line whose height
 * follows the clip count, and an AlbumView filled with that day's clips. convert formats the date
 * against ScreenUtils.getCurrentDate as today, yesterday or day-and-month. It then copies each
 * InfoBean into a DayClipsDetailsBean and hands the new list to the AlbumView. A tap inside the
 * AlbumView goes through dispatchItemClick to the one callback stored by setOnItemClick, together
 * with the row position and the list built in that same bind.
 */
package com.bridarex.device.adapter

import com.bridarex.baselib.util.ScreenUtils

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baselib.bean.DayClipsDetailsBean
import com.bridarex.device.R
import com.bridarex.device.bean.BabyMarvellousBean
import com.bridarex.device.widget.AlbumView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BabyAlbumAdapter(list : List<BabyMarvellousBean.DataBeanX.DataBean>?) :
    BaseQuickAdapter<BabyMarvellousBean.DataBeanX.DataBean, BaseViewHolder>(
        R.layout.view_baby_album, list) {

    /**
     * With pattern yyyy-MM-dd, parse yields midnight of that day in the default zone, so two
     * strings for the same day give equal getTime values.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Called with the row's layout position, the index reported by AlbumView and that row's clip
     * list.
     */
    private var onItemClick : ( (Int, Int, ArrayList<DayClipsDetailsBean>)-> Unit )? = null

    override fun convert(helper: BaseViewHolder, item: BabyMarvellousBean.DataBeanX.DataBean) {
        val dateTv = helper.itemView.findViewById<TextView>(R.id.dateTv)
        val titleTv = helper.itemView.findViewById<TextView>(R.id.titleTv)
        val leftLine = helper.itemView.findViewById<ImageView>(R.id.leftLine)
        val customIv = helper.itemView.findViewById<AlbumView>(R.id.customIv)
        try {
            // parse throws ParseException when item.date does not begin with a yyyy-MM-dd date,
            // and the catch below then skips the whole date label for this bind.
            val date = dateFormat.parse(item.date)
            val today = dateFormat.parse(ScreenUtils.getCurrentDate())
            if (date != null && today != null) {
                // Equal millis means the same calendar day, so an item dated the day returned by
                // getCurrentDate shows the today string at 20 sp.
                if (date.time == today.time) {
                    SpanUtils.with(dateTv)
                        .append(mContext.resources.getString(R.string.today))
                        .setForegroundColor(mContext.resources.getColor(R.color.basis_black, null))
                        .setFontSize(ScreenUtils.spToPx(mContext, 20f))
                        .create()
                } else {
                    // Both values are midnight of their day in the default zone. Stepping today
                    // back one calendar day gives yesterday's midnight, also across a 23 h or 25 h
                    // clock change.
                    val yesterday = Calendar.getInstance().apply {
                        time = today
                        add(Calendar.DAY_OF_MONTH, -1)
                    }
                    if (yesterday.timeInMillis == date.time) {
                        SpanUtils.with(dateTv)
                            .append(mContext.resources.getString(R.string.yesterday))
                            .setForegroundColor(mContext.resources.getColor(R.color.basis_black, null))
                            .setFontSize(ScreenUtils.spToPx(mContext, 20f))
                            .create()
                    } else {
                        // Other days show the day of month at 25 sp above the month at 14 sp.
                        // Date.month counts from 0, so a month index of 2 is shown as 3月.
                        SpanUtils.with(dateTv)
                            .append(date.date.toString())
                            .setForegroundColor(mContext.resources.getColor(R.color.basis_black, null))
                            .setFontSize(ScreenUtils.spToPx(mContext, 25f))
                            .appendLine()
                            .append((date.month + 1).toString() + "月")
                            .setForegroundColor(mContext.resources.getColor(R.color.basis_gray, null))
                            .setFontSize(ScreenUtils.spToPx(mContext, 14f))
                            .create()
                    }
                }
            } else {
                // Splits on '-' and takes the third part as day and the second as month, so it
                // needs at least three parts. toInt drops a leading zero, e.g. 07 becomes 7月, and
                // a shorter or non-numeric string throws and is caught below.
                val dateStr = item.date
                val dateArray =  dateStr.split("-".toRegex()).toTypedArray()
                SpanUtils.with(dateTv)
                    .append(dateArray[2])
                    .setForegroundColor(mContext.resources.getColor(R.color.basis_black, null))
                    .setFontSize(ScreenUtils.spToPx(mContext, 25f))
                    .appendLine()
                    .append(dateArray[1].toInt().toString() + "月")
                    .setForegroundColor(mContext.resources.getColor(R.color.basis_black, null))
                    .setFontSize(ScreenUtils.spToPx(mContext, 14f))
                    .create()

            }
        }catch (e : Exception) {
            // A failure while building the date label is only logged; the line height, title and
            // clips below are still bound.
            e.printStackTrace()
        }

        val layoutParams = leftLine.layoutParams as LinearLayout.LayoutParams

        // Line height follows clip count: 2 gives 120 dp, 3 gives 160 dp, and any other count,
        // including 0, 1 or more than 3, gives 250 dp.
        when (item.info.size) {
            2 ->{
                layoutParams.height = ScreenUtils.dpToPx(mContext, 120f)
            }
            3 ->{
                layoutParams.height = ScreenUtils.dpToPx(mContext, 160f)
            }
            else ->{
                layoutParams.height = ScreenUtils.dpToPx(mContext, 250f)
            }
        }
        // Reassigning layoutParams makes the view lay out again with the changed height.
        leftLine.layoutParams = layoutParams

        titleTv.text = item.title

        // Built fresh on each bind, so the AlbumView and this row's click lambda share one list
        // instance.
        val list = ArrayList<DayClipsDetailsBean>()
        for (dd : BabyMarvellousBean.DataBeanX.DataBean.InfoBean in item.info){
            val dayPeat = DayClipsDetailsBean()
            dayPeat.thumbnail = dd.thumbnail
            dayPeat.img = dd.img
            dayPeat.babyId = dd.babyId
            dayPeat.status = dd.status
            dayPeat.secretName = dd.secretName
            dayPeat.video = dd.video
            dayPeat.deviceId = dd.deviceId
            dayPeat.createTime = dd.createTime
            list.add(dayPeat)
        }
        customIv.setData(list)
        // The lambda captures this bind's helper and list; helper.layoutPosition is read only when
        // a tap happens, inside dispatchItemClick.
        customIv.setClickListener { bean, position ->
            dispatchItemClick(helper, list, bean, position)
        }
    }
    private fun dispatchItemClick(
        helper: BaseViewHolder,
        list : ArrayList<DayClipsDetailsBean>,
        it : DayClipsDetailsBean,
        position: Int) {
        // Passes helper.layoutPosition, the clip index within the row and the row's clip list. Nothing
        // happens until setOnItemClick has been called.
        onItemClick?.let { click ->
            click(helper.layoutPosition, position, list)
        }
    }

    /**
     * Stores one callback for all rows; calling it again replaces the earlier one.
     */
    fun setOnItemClick(block : (Int, Int, ArrayList<DayClipsDetailsBean>)-> Unit) {
        onItemClick = block
    }
}
