package app.skin

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.bridarex.baselib.util.GlideProvider
import com.bridarex.skin.R
import com.bridarex.skin.data.SkinData

import app.skinmanager.ISkinManager

import g5.b_2
import g5.c_2

/**
 * 皮肤适配器
 * 用于显示皮肤列表，显示皮肤名称、预览图和选中状态
 */
class SkinAdapter(data: MutableList<SkinData>) :
    b_2<SkinData, c_2>(R.layout.skin_adapter_main, data) {

    /**
     * 绑定皮肤数据到ViewHolder
     * @param helper ViewHolder实例
     * @param item 皮肤数据
     */
    public override fun S(helper: c_2, item: SkinData) {
        // 设置皮肤名称和颜色
        val tvName = helper.itemView.findViewById<TextView>(R.id.skinName)
        // The name colour and the check mark both use the same comparison against the selected
        // index, so they always agree for an item.
        tvName.text = item.title
        // 选中的项显示特殊颜色，未选中显示黑色
        tvName.setTextColor(
            y_3.getColor(if (ISkinManager.getSelectedIndex() == helper.l()) R.color.growth_bg4_color else R.color.basis_black)
        )

        // 使用Glide加载皮肤预览图
        val requestManager = GlideProvider.getRequestManager(y_3)
        // 使用项目的GlideUtils加载预览图
        requestManager?.load(item.mainBg)?.c()?.into(
            helper.itemView.findViewById<AppCompatImageView>(
                R.id.backgroundImage
            )
        )

        // 设置选中标识的可见性
        helper.itemView.findViewById<AppCompatImageView>(R.id.checkedView).visibility =
            if (ISkinManager.getSelectedIndex() == helper.l()) {
                View.VISIBLE
            } else {
                // INVISIBLE keeps the check mark's space, so the layout doesn't shift between
                // selected and unselected items.
                View.INVISIBLE
            }
    }
}
