/*
 * Shows favourite images with an optional multi-select mode whose state is a set of adapter
 * positions. The selectionMode setter clears that set when leaving the mode and rebinds every row,
 * and toggleSelection flips one position and rebinds only that row. convert reads the set to draw
 * each row's tick, getSelectedItems turns the positions back into data entries, and long presses
 * are forwarded to longClickListener with the position bound at that time.
 */
package com.bridarex.magicbox.ui.adapter

import android.view.View
import android.widget.ImageView
import com.bridarex.baselib.util.oss.OssCoverLoader
import com.bridarex.magicbox.R
import com.bridarex.magicbox.data.PrintRecordFavoriteData
import coroutine.CoroutineLauncher
import coroutine.withMain
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 收藏图库列表适配器，支持多选。
 */
class MagicBoxFavoriteImageLibraryAdapter(
    data: List<PrintRecordFavoriteData>
) : BaseQuickAdapter<PrintRecordFavoriteData, BaseViewHolder>(
    R.layout.magic_box_favorite_image_library_item, data
) {
    var selectionMode: Boolean = false
        set(value) {
            // The field is written before notifyDataSetChanged, so the rebinds it triggers already
            // see the new mode.
            field = value
            if (!value) {
                // 取消选择模式时，清空已选项
                selectedPositions.clear()
            }
            // 刷新全部条目
            notifyDataSetChanged()
        }

    /** 当前被选中的条目下标集合 */
    val selectedPositions: MutableSet<Int> = mutableSetOf()

    /** 长按回调函数 */
    var longClickListener: ((position: Int) -> Boolean)? = null

    override fun convert(holder: BaseViewHolder, item: PrintRecordFavoriteData) {
        val iv = holder.getView<ImageView>(R.id.itemImageIv)
        val selectIv = holder.getView<ImageView>(R.id.itemSelectIv)
        // adapterPosition is the key compared with selectedPositions, so the tick follows the row
        // index, not the item.
        val pos = holder.adapterPosition

        // 加载图片
        iv.setTag(R.id.itemImageIv, item)
        CoroutineLauncher.launch {
            val urlStr = item.imageUrl
            val imageUrl = OssCoverLoader.downloadPrinterFile(urlStr)
            withMain {
                // Skips the load when the holder has since been bound to another item, compared by
                // identity.
                if (iv.getTag(R.id.itemImageIv) !== item) return@withMain
                com.bridarex.magicbox.utils.GlideHelper.glideWithView(iv)
                    .load(imageUrl)
                    .placeholder(R.drawable.img_print_photo_get_error)
                    .error(R.drawable.img_print_photo_get_error)
                    .dontAnimate()
                    .into(iv)
            }
        }

        // 根据当前是否处于选择模式，决定是否展示选择控件以及对应的图标状态
        if (selectionMode) {
            selectIv.visibility = View.VISIBLE
            if (selectedPositions.contains(pos)) {
                selectIv.setImageResource(R.drawable.pay_select_on)
            } else {
                selectIv.setImageResource(R.drawable.pay_select_no)
            }
        } else {
            // 非选择模式下隐藏选择图标
            selectIv.visibility = View.GONE
        }
    }

    /**
     * 获取当前被选中的列表项
     */
    fun getSelectedItems(): List<PrintRecordFavoriteData> {
        // mutableSetOf keeps insertion order, so selecting rows 5 then 2 returns data[5] then
        // data[2]; each index is read from data at call time.
        return selectedPositions.map { data[it] }
    }

    /**
     * 切换某个下标在选中集合中的状态
     */
    fun toggleSelection(position: Int) {
        // Toggling 3 on an empty set gives {3}, and toggling 3 again leaves the set empty.
        if (selectedPositions.contains(position)) selectedPositions.remove(position) else selectedPositions.add(position)
        notifyItemChanged(position)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // The listener is reattached on every bind; with no longClickListener the lambda returns
        // false, leaving the long press unconsumed.
        holder.itemView.setOnLongClickListener {
            // 调用长按回调
            longClickListener?.invoke(position) ?: false
        }
    }
}
