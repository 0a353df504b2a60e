/*
 * Binds each SkinData to a list row: its title, a preview image loaded through Glide with center
 * crop, and a check mark. The row whose item.index equals SkinManager's selected index gets the
 * highlight text color and a visible check mark, while every other row gets black text and a
 * hidden mark.
 */
package app.skin

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.bridarex.baselib.util.GlideProvider
import com.bridarex.skin.R
import com.bridarex.skin.data.SkinData

import skin.SkinManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 皮肤适配器
 * 用于显示皮肤列表，显示皮肤名称、预览图和选中状态
 */
class SkinAdapter(data: MutableList<SkinData>) :
    BaseQuickAdapter<SkinData, BaseViewHolder>(R.layout.skin_adapter_main, data) {

    /**
     * 绑定皮肤数据到ViewHolder
     * @param helper ViewHolder实例
     * @param item 皮肤数据
     */
    public override fun convert(helper: BaseViewHolder, item: SkinData) {
        // 设置皮肤名称和颜色
        val tvName = helper.itemView.findViewById<TextView>(R.id.skinName)
        // Selection is matched by item.index, not by adapter position, so the highlight follows
        // SkinManager regardless of list order.
        tvName.text = item.title
        // 选中的项显示特殊颜色，未选中显示黑色
        tvName.setTextColor(
            mContext.getColor(if (SkinManager.getSelectedIndex() == item.index) R.color.growth_bg4_color else R.color.basis_black)
        )

        // 使用Glide加载皮肤预览图
        val requestManager = GlideProvider.getRequestManager(mContext)
        // 使用项目的GlideUtils加载预览图
        requestManager?.load(item.mainBg)?.centerCrop()?.into(
            helper.itemView.findViewById<AppCompatImageView>(
                R.id.backgroundImage
            )
        )

        // 设置选中标识的可见性
        helper.itemView.findViewById<AppCompatImageView>(R.id.checkedView).visibility =
            if (SkinManager.getSelectedIndex() == item.index) {
                View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the mark's space, so rows keep the same layout
                // whether selected or not.
                View.INVISIBLE
            }
    }
}
