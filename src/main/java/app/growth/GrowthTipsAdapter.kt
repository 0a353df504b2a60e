/*
 * Binds growth-tip beans to cards that show an age heading and the tip text, with a card
 * background chosen by variant.
 */
package app.growth

import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView
import com.bridarex.baselib.bean.GrowTipsDetailBean
import com.blankj.utilcode.util.StringUtils
import com.bridarex.height_weight.R
import g5.BaseQuickAdapter
import g5.BaseViewHolder

/**
 * variant is a public mutable field, so a change to it affects only rows that are bound afterward.
 */
class GrowthTipsAdapter(data: List<GrowTipsDetailBean>, @JvmField var variant: Int) : BaseQuickAdapter<GrowTipsDetailBean, BaseViewHolder>(R.layout.item_growth_tips_view, data) {

    override fun S(helper: BaseViewHolder, growTipsDetailBean: GrowTipsDetailBean) {
        val tv_age = helper.T<TextView>(R.id.tv_age)
        val tv_sum = helper.T<TextView>(R.id.tv_sum)
        val contentLayout = helper.T<LinearLayout>(R.id.contentLayout)
        // Month "1" gets its own string. Any other non-empty month is put into the grow_month
        // format, and an empty month leaves the heading unchanged.
        if (("1") == growTipsDetailBean.month) {
            tv_age.text = StringUtils.getString(R.string.grow_month_first)
        } else {
            if (!TextUtils.isEmpty(growTipsDetailBean.month)) {
                val s = StringUtils.getString(R.string.grow_month)
                val format = String.format(s, growTipsDetailBean.month)
                tv_age.text = format
            }
        }
        if (!TextUtils.isEmpty(growTipsDetailBean.content)) {
            tv_sum.text = growTipsDetailBean.content
        }
        // A variant of 0 gives the home background color; any other value gives the main-adapter
        // background.
        if (variant==0) {
            contentLayout.setBackgroundColor(y_3.resources.getColor(R.color.grow_tips_home_bg,null))
        } else {
            contentLayout.setBackgroundColor(y_3.resources.getColor(R.color.hei_wei_main_adapter_bg,null))
        }
        helper.Q(R.id.contentLayout)
    }
}
