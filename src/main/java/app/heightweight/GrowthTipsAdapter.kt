/*
 * Binds growth tip cards. Each card shows an age heading, the tip content and a background color
 * picked by the display mode. The card's content layout is registered as a child click target, so
 * taps reach the adapter's item-child click listener rather than a listener set here.
 */
package app.heightweight

import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView
import com.bridarex.baselib.bean.GrowTipsDetailBean
import com.blankj.utilcode.util.StringUtils
import com.bridarex.height_weight.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class GrowthTipsAdapter(list: List<GrowTipsDetailBean>?, displayMode: Int) :
    BaseQuickAdapter<GrowTipsDetailBean, BaseViewHolder>(R.layout.item_growth_tips_view, list) {
    /**
     * Set only at construction; no method changes it later.
     */
    private var displayMode: Int = displayMode
    override fun convert(helper: BaseViewHolder, bean: GrowTipsDetailBean) {
        val tvAge = helper.getView<TextView>(R.id.tv_age)
        val tvSum = helper.getView<TextView>(R.id.tv_sum)
        val layoutContent: LinearLayout = helper.getView<LinearLayout>(R.id.contentLayout)
        // Month "1" has its own string; any other non-empty month, such as "3", is formatted into
        // the grow_month template.
        if (bean.month == "1") {
            tvAge.text = StringUtils.getString(R.string.grow_month_first)
        } else {
            if (!TextUtils.isEmpty(bean.month)) {
                val string = StringUtils.getString(R.string.grow_month)
                tvAge.text = String.format(string, bean.month)
            }
        }
        if (!TextUtils.isEmpty(bean.content)) {
            tvSum.text = bean.content
        }
        // Mode 0 uses the home background color; any other mode value uses the main adapter color.
        if (displayMode == 0) {
            layoutContent.setBackgroundColor(mContext.resources.getColor(R.color.grow_tips_home_bg, null))
        } else {
            layoutContent.setBackgroundColor(mContext.resources.getColor(R.color.hei_wei_main_adapter_bg, null))
        }
        helper.addOnClickListener(R.id.contentLayout)
    }
}
