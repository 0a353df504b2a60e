/*
 * Shows one selectable chip per month and styles it from the bean's isChecked flag. A click flips
 * that flag on the bean itself and swaps the chip background to match. It then reports the bean,
 * the helper.l() value and the new state to the registered OnMonthCheckedListener. Because the
 * flag lives on the bean, the next bind of that row draws it from the updated state.
 */
package app.growth

import android.annotation.SuppressLint
import android.text.TextUtils
import android.widget.TextView
import com.bridarex.baselib.bean.GrowTipsDetailBean
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ResourceUtils
import com.bridarex.height_weight.R
import g5.BaseQuickAdapter
import g5.BaseViewHolder

class GrowTipsMonthAdapter(data: List<GrowTipsDetailBean>) : BaseQuickAdapter<GrowTipsDetailBean, BaseViewHolder>(R.layout.item_grow_month, data) {

    @SuppressLint("SetTextI18n")
    override fun S(helper: BaseViewHolder, growTipsMonth: GrowTipsDetailBean) {
        val month = helper.T<TextView>(R.id.tv_month)
        // An empty month leaves the text that the view already had.
        if (!TextUtils.isEmpty(growTipsMonth.month)) {
            month.text = growTipsMonth.month
        }
        if (growTipsMonth.isChecked) {
            month.background = ResourceUtils.getDrawable(R.drawable.month_selector)
            month.setTextColor(ColorUtils.getColor(R.color.white))
        } else {
            month.setTextColor(ColorUtils.getColor(R.color.basis_gray))
            month.background = ResourceUtils.getDrawable(R.drawable.month_unselect)
        }
        // The click only swaps the background; the text color changes on the next bind, which
        // reads isChecked again.
        month.setOnClickListener {
            // The position comes from helper.l() when the click happens, not when the row is
            // bound.
            val position = helper.l()
            if (growTipsMonth.isChecked) {
                month.background = ResourceUtils.getDrawable(R.drawable.month_unselect)
                growTipsMonth.isChecked = false
                // The listener is read when the click happens, so one set after binding is still
                // used; with no listener the toggle still happens but no one is told.
                listener?.onMonthChecked(growTipsMonth, position, false)
            } else {
                month.background = ResourceUtils.getDrawable(R.drawable.month_selector)
                growTipsMonth.isChecked = true
                listener?.onMonthChecked(growTipsMonth, position, true)
            }
        }
    }

    @JvmField
    var listener: OnMonthCheckedListener? = null

    /**
     * Both setters write the same field, so whichever was called last wins.
     */
    fun setOnCallBackListener(listener: OnMonthCheckedListener?) {
        this.listener = listener
    }

    fun setOnClickListener(listener: OnMonthCheckedListener?) {
        this.listener = listener
    }

    interface OnMonthCheckedListener {
        fun onMonthChecked(growTipsMonth: GrowTipsDetailBean, position: Int, isChecked: Boolean)
    }
}
