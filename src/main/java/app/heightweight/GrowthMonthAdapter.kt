/*
 * Renders month chips whose look comes from each bean's isChecked flag. Tapping a chip flips that
 * flag on the bean and swaps the background at once. It then reports the bean, its current
 * position and the new state to the one stored MonthCheckListener. On tap only the background
 * changes; the text color follows the flag on the next bind. Both setters write the same listener
 * field, so whichever is called last wins.
 */
package app.heightweight

import android.annotation.SuppressLint
import android.text.TextUtils
import android.widget.TextView
import com.bridarex.baselib.bean.GrowTipsDetailBean
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ResourceUtils
import com.bridarex.height_weight.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class GrowthMonthAdapter(list: List<GrowTipsDetailBean>?) :
    BaseQuickAdapter<GrowTipsDetailBean, BaseViewHolder>(
        R.layout.item_grow_month,
        list
    ) {
    private var listener: MonthCheckListener? = null

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, growTipsMonth: GrowTipsDetailBean) {
        val tvMonth = helper.getView<TextView>(R.id.tv_month)
        // A null or empty month leaves the TextView's existing text as it is.
        if (!TextUtils.isEmpty(growTipsMonth.month)) {
            tvMonth.text = growTipsMonth.month
        }
        if (growTipsMonth.isChecked) {
            tvMonth.background = ResourceUtils.getDrawable(R.drawable.month_selector)
            tvMonth.setTextColor(ColorUtils.getColor(R.color.white))
        } else {
            tvMonth.setTextColor(ColorUtils.getColor(R.color.basis_gray))
            tvMonth.background = ResourceUtils.getDrawable(R.drawable.month_unselect)
        }
        tvMonth.setOnClickListener { v ->
            val layoutPosition = helper.layoutPosition
            // Only this bean's flag is toggled; flags on other beans are left unchanged here.
            if (growTipsMonth.isChecked) {
                tvMonth.background = ResourceUtils.getDrawable(R.drawable.month_unselect)
                growTipsMonth.isChecked = false
                if (listener != null) {
                    listener!!.onMonthChecked(growTipsMonth, layoutPosition, false)
                }
            } else {
                tvMonth.background = ResourceUtils.getDrawable(R.drawable.month_selector)
                growTipsMonth.isChecked = true
                if (listener != null) {
                    listener!!.onMonthChecked(growTipsMonth, layoutPosition, true)
                }
            }
        }
    }

    fun setOnCallBackListener(listener: MonthCheckListener?) {
        this.listener = listener
    }

    interface MonthCheckListener {
        fun onMonthChecked(bean: GrowTipsDetailBean?, position: Int, checked: Boolean)
    }

    /**
     * Stores into the same field as setOnCallBackListener.
     */
    fun setOnClickListener(listener: MonthCheckListener?) {
        this.listener = listener
    }
}
