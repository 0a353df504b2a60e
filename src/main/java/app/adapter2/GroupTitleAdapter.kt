/*
 * Shows a list of group titles in which the selected row is drawn in black with its check views
 * visible and the other rows are gray. The last row can also be marked with a background. convert
 * reads selectedPosition and lastItemHighlight on every bind, so setSelectedPosition rebinds all
 * rows, while setLastItemHighlight only takes effect at the next bind.
 */
package app.adapter2

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.cn.aiothd.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class GroupTitleAdapter(private val context: Context, list: List<String>?) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_group_title, list) {
    private var selectedPosition = 0

    // When enabled, the last item is always highlighted with its background shown
    private var lastItemHighlight = false

    /**
     * init and setNewData keep this in step with the adapter data, so convert can find the last
     * index.
     */
    private var dataList: List<String>? = null

    init {
        dataList = list
    }

    override fun setNewData(data: List<String>?) {
        super.setNewData(data)
        dataList = data
    }

    public override fun convert(helper: BaseViewHolder, item: String) {
        val groupTitleView = helper.getView<TextView>(R.id.groupTitle)
        // checkFlag and itemChecked are treated as optional views, which is why each use is
        // null-checked.
        var checkFlag: TextView? = helper.getView(R.id.checkFlag)
        var itemChecked: AppCompatImageView? = helper.getView(R.id.itemChecked)
        val groupTitleBackground =
            helper.getView<AppCompatImageView>(R.id.groupTitleBackground)
        groupTitleView.text = item

        if (selectedPosition == helper.layoutPosition) {
            groupTitleView.setTextColor(context.resources.getColor(R.color.basis_black, null))
            if (checkFlag != null) checkFlag.visibility = View.VISIBLE
            if (itemChecked != null) {
                itemChecked.visibility = View.VISIBLE
            }
        } else {
            groupTitleView.setTextColor(context.resources.getColor(R.color.basis_gray, null))
            if (checkFlag != null) checkFlag.visibility = View.GONE
            if (itemChecked != null) {
                itemChecked.visibility = View.GONE
            }
        }

        groupTitleBackground.visibility = View.GONE
        // With a null or empty list the last index is -1, so no row matches. Otherwise this
        // overrides the selection styling for the last row and hides itemChecked, while checkFlag
        // keeps its selection state.
        if (lastItemHighlight && helper.layoutPosition == (dataList?.size ?: 0) - 1) {
            groupTitleView.setTextColor(context.resources.getColor(R.color.basis_black, null))
            groupTitleBackground.visibility = View.VISIBLE
            if (itemChecked != null) {
                itemChecked.visibility = View.GONE
            }
        }
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
        notifyDataSetChanged()
    }

    fun setLastItemHighlight(enable: Boolean) {
        lastItemHighlight = enable
    }
}
