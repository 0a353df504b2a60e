/*
 * Binds weight records to rows that show the age at measurement, the date, the value with its
 * unit, and a signed change line built with SpanUtils.
 */
package app.growth

import android.text.TextUtils
import android.widget.TextView
import app.number.NumberFormatter
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.height_weight.R
import com.bridarex.height_weight.bean.HeightWithWeightBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class WeightRecordAdapter(data: List<HeightWithWeightBean>) : BaseQuickAdapter<HeightWithWeightBean, BaseViewHolder>(R.layout.item_weight_record, data) {

    override fun convert(baseViewHolder: BaseViewHolder, data: HeightWithWeightBean) {
        val tvGoodsTitle = baseViewHolder.getView<TextView>(R.id.tv_weight_age)
        val tvMonth = baseViewHolder.getView<TextView>(R.id.tv_weight_time)
        val tvSum = baseViewHolder.getView<TextView>(R.id.tv_weight_sum)
        val tvChange = baseViewHolder.getView<TextView>(R.id.tv_change)
        if (!TextUtils.isEmpty(data.age)) {
            // The age text comes from both the age field and the record time, and is set only when
            // age is non-empty.
            tvGoodsTitle.text = ScreenUtils.getAgeBetween(data.age, data.time)
        }
        if (!TextUtils.isEmpty(data.time)) {
            tvMonth.text = data.time
        }
        if (!TextUtils.isEmpty( data.sum)) {
            tvSum.text = data.sum.toString()+data.unit
        }
        var group: String?
        val abs = Math.abs(data.change)
        // NumberFormatter.format receives the magnitude as a double, with 2 and true as its other
        // arguments.
        val change = NumberFormatter.format(abs.toDouble(), 2, true)
        val color: Int
        // A change of exactly 0 counts as growth and gets the up label with the growth_tips color.
        if (data.change >= 0) {
            group = mContext.resources.getString(R.string.baby_grop_up)
            color = mContext.resources.getColor(R.color.growth_tips_color,null)
        } else {
            group = mContext.resources.getString(R.string.baby_grop_down)
            color = mContext.resources.getColor(R.color.pic_delete_red,null)
        }
        // One TextView holds two spans: the label, always in activity_7b, then the value and unit
        // in the color chosen by the sign.
        SpanUtils.with(tvChange)
                .append(group)
                .setForegroundColor(mContext.resources.getColor(R.color.activity_7b,null))
                .append(change + data.unit)
                .setForegroundColor(color)
                .create()
    }
}
