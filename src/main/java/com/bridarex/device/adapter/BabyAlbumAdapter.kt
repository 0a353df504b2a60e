package com.bridarex.device.adapter

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baselib.bean.DayClipsDetailsBean
import com.bridarex.baselib.util.CommonUtils
import com.bridarex.device.R
import com.bridarex.device.bean.BabyMarvellousBean
import com.bridarex.device.widget.AlbumView
import v5.b_2
import v5.c_2
import java.text.SimpleDateFormat
import java.util.Locale

class BabyAlbumAdapter(list : List<BabyMarvellousBean.DataBeanX.DataBean>) :
    b_2<BabyMarvellousBean.DataBeanX.DataBean, c_2>(
        R.layout.view_baby_album, list) {

    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private var onItemClick : ( (Int, Int, ArrayList<DayClipsDetailsBean>)-> Unit )? = null

    override fun Q(helper: c_2, item: BabyMarvellousBean.DataBeanX.DataBean) {
        val dateTv = helper.itemView.findViewById<TextView>(R.id.dateTv)
        val titleTv = helper.itemView.findViewById<TextView>(R.id.titleTv)
        val leftLine = helper.itemView.findViewById<ImageView>(R.id.leftLine)
        val customIv = helper.itemView.findViewById<AlbumView>(R.id.customIv)
        try {
            val date = dateFormat.parse(item.date)
            val today = dateFormat.parse(CommonUtils.getCurrentDate())
            if (date != null && today != null) {
                // Both strings go through the same day-only format, so equal times mean the same
                // calendar day.
                if (date.time == today.time) {
                    SpanUtils.t(dateTv)
                        .a(y.resources.getString(R.string.today))
                        .m(y.resources.getColor(R.color.basis_black, null))
                        .k(CommonUtils.spToPx(y, 20f))
                        .f()
                } else {
                    // 86400000 ms is 24 h. Both values are midnight of their day in the default
                    // zone, so this matches only when today is exactly one day later. A day with a
                    // 23 h or 25 h clock change misses this and shows the day/month label instead.
                    if (today.time - date.time == 86400000L) {
                        SpanUtils.t(dateTv)
                            .a(y.resources.getString(R.string.yesterday))
                            .m(y.resources.getColor(R.color.basis_black, null))
                            .k(CommonUtils.spToPx(y, 20f))
                            .f()
                    } else {
                        // Date.month is zero-based, hence +1; month index 2 shows "3月". The day
                        // number is drawn larger (25sp) than the month (14sp).
                        SpanUtils.t(dateTv)
                            .a(date.date.toString())
                            .m(y.resources.getColor(R.color.basis_black, null))
                            .k(CommonUtils.spToPx(y, 25f))
                            .b()
                            .a((date.month + 1).toString() + "月")
                            .m(y.resources.getColor(R.color.basis_gray, null))
                            .k(CommonUtils.spToPx(y, 14f))
                            .f()
                    }
                }
            } else {
                // Expects "yyyy-MM-dd": part 2 is the day, part 1 the month; toInt drops a leading
                // zero, so "05" shows "5月". Fewer than three parts throws and is caught below.
                val dateStr = item.date
                val dateArray =  dateStr.split("-".toRegex()).toTypedArray()
                SpanUtils.t(dateTv)
                    .a(dateArray[2])
                    .m(y.resources.getColor(R.color.basis_black, null))
                    .k(CommonUtils.spToPx(y, 25f))
                    .b()
                    .a(dateArray[1].toInt().toString() + "月")
                    .m(y.resources.getColor(R.color.basis_black, null))
                    .k(CommonUtils.spToPx(y, 14f))
                    .f()

            }
        }catch (e : Exception) {
            // On any failure dateTv is not cleared, so it keeps the text from its previous bind.
            e.printStackTrace()
        }

        val layoutParams = leftLine.layoutParams as LinearLayout.LayoutParams

        // The timeline line grows with the clip count: 2 gives 120dp, 3 gives 160dp, any other
        // count (0, 1, 4 or more) gives 250dp.
        when (item.info.size) {
            2 ->{
                layoutParams.height = CommonUtils.dpToPx(y, 120f)
            }
            3 ->{
                layoutParams.height = CommonUtils.dpToPx(y, 160f)
            }
            else ->{
                layoutParams.height = CommonUtils.dpToPx(y, 250f)
            }
        }
        leftLine.layoutParams = layoutParams

        titleTv.text = item.title

        // A new list is built on every bind, and the click listener captures it, so a click always
        // reports this row's clips.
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
        customIv.setClickListener { bean, position ->
            dispatchItemClick(helper, list, bean, position)
        }
    }
    private fun dispatchItemClick(
        helper: c_2,
        list : ArrayList<DayClipsDetailsBean>,
        it : DayClipsDetailsBean,
        position: Int) {
        // Passes helper.l(), the clip index within the row and the row's clip list. Nothing
        // happens until setOnItemClick has been called.
        onItemClick?.let { click ->
            click(helper.l(), position, list)
        }
    }

    fun setOnItemClick(block : (Int, Int, ArrayList<DayClipsDetailsBean>)-> Unit) {
        onItemClick = block
    }
}
