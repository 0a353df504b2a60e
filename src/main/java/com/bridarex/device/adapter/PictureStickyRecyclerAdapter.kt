/*
 * Binds a grouped list of local photos and videos, where the base class's positions table flattens
 * groups into title rows (view type 0) and content rows. Each group supplies a header for its
 * title row and a list of LocalPhotoBean children for its content rows. Selection mode is switched
 * by enableSelection, which stores a caller-owned group-to-child map of checked flags, and by
 * clearSelection. Content binding shows checkboxes from that map and a Glide thumbnail whose
 * placeholder depends on productFlavor. Taps report group, child, checked flag and bean to the
 * registered listener.
 */
package com.bridarex.device.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.bean.LocalPhotoBean
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.device.R

import groupedadapter.GroupedAdapterBase

class PictureStickyRecyclerAdapter(
    private val context: Context?, private val productFlavor: String?,
): GroupedAdapterBase<String, LocalPhotoBean, RecyclerView.ViewHolder>() {

    // 选择状态跟踪
    private var selectionStates: SparseArray<SparseBooleanArray>? = null // 二维数组跟踪每个项的选择状态
    var selectionMode = false
    /**
     * Arguments are group position, child position, checked flag and the bean; outside selection
     * mode the flag passed is always false.
     */
    private var childItemClickListener: ((Int, Int, Boolean, Any) -> Unit?)? = null

    companion object {
        // 视频文件后缀集合
        private val videoSuffixes = setOf(".mov", ".MOV", ".mp4", ".MP4")
    }

    /**
     * Walks every flat position and counts those whose group and child entry is true in
     * selectionStates; it returns 0 when no map has been set.
     */
    fun countSelected(): Int {
        var count = 0
        for (position in 0 until itemCount) {
            val groupPos = positions[position].groupPosition
            val childPos = positions[position].childPosition
            if (selectionStates?.get(groupPos)?.get(childPos) == true) {
                count++
            }
        }
        return count
    }

    fun setOnChildItemClickListener(onChildItemClick: (Int, Int, Boolean, Any) -> Unit?) {
        childItemClickListener = onChildItemClick
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 gets the title layout, and any other type gets the photo layout.
        return if (viewType == 0) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.local_photo_item_title, viewGroup, false)
            TitleViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(context).inflate(R.layout.local_photo_item_content, viewGroup, false)
            PhotoViewHolder(view)
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val groupPos = positions[position].groupPosition
        val childPos = positions[position].childPosition

        // Any exception from binding, such as a failed cast or an index out of range, is
        // swallowed, and the row keeps whatever it showed before.
        try {
            if (getItemViewType(position) == 0) {
                bindTitleItem(holder as TitleViewHolder, groupPos)
            } else {
                bindContentItem(holder as PhotoViewHolder, groupPos, childPos)
            }
        } catch (e: Exception) {
            // 绑定异常时忽略
        }
    }

    private fun bindTitleItem(
        c: TitleViewHolder,
        i: Int
    ) {
        c.itemView.tag = groups[i]
        // Shows the "today" string only when the header text equals ScreenUtils.getTodayDate()
        // exactly.
        if (groups[i].header == ScreenUtils.getTodayDate())
            c.timeView.text = context?.resources?.getString(R.string.today)
        else
            c.timeView.text = groups[i].header
    }

    private fun bindContentItem(
        b: PhotoViewHolder,
        i: Int,
        i1: Int
    ) {
        val bean = groups[i].children[i1]
        b.itemView.tag = bean

        // 判断是否为视频文件
        val isVideo = videoSuffixes.any { suffix -> bean.imgUrl.endsWith(suffix) }

        // 设置视频标签和时长
        if (isVideo) {
            b.durationView.visibility = View.VISIBLE
            b.durationView.text = bean.videoTotalTime
        } else {
            b.durationView.visibility = View.GONE
        }


        if (selectionMode) {
            b.checkBox.visibility = View.VISIBLE
            // A missing group or child key reads as unchecked.
            val isChecked = selectionStates?.get(i)?.get(i1) ?: false

            // 使用 post 延迟设置选中状态
            b.checkBox.post {
                b.checkBox.isChecked = isChecked
            }
        }else {
            b.checkBox.visibility = View.GONE
        }

        // 根据产品类型设置不同的占位图
        val placeholderResId = when (productFlavor) {
            "FLAG_BABY2" -> R.drawable.bg_small_baby2
            "BABYPRO_TENCENT" -> R.drawable.bg_small_babypro
            "BABY3_TENCENT" -> R.drawable.bg_small_baby3
            "5d9da380dabbcf81130925" -> R.drawable.bg_small_baby2
            "BABY2" -> R.drawable.bg_small_baby2
            "BABYCAM" -> R.drawable.bg_small_baby
            "BABYPRO" -> R.drawable.bg_small_babypro
            "BABY4_TENCENT" -> R.drawable.bg_small_baby4
            else -> R.drawable.bg_small_baby
        }

        // 加载图片
        GlideProvider.getRequestManager(context ?: Utils.getApp())
            ?.load(bean.imgUrl)
            ?.placeholder(placeholderResId)
            ?.error(placeholderResId)
            ?.centerCrop()
            ?.dontAnimate()
            ?.into(b.imageView)

        b.checkBox.isChecked = bean.isItemSelected

        // 设置点击事件
        b.itemView.setOnClickListener {
            if (selectionMode) {
                b.checkBox.isChecked = !b.checkBox.isChecked
                val isChecked = b.checkBox.isChecked
                val item = groups[i].children[i1]

                // 更新内部选择状态
                item.isItemSelected = isChecked

                // 通知外部监听器
                childItemClickListener?.invoke(i, i1, isChecked, item)
            } else {
                val item = groups[i].children[i1]
                childItemClickListener?.invoke(i, i1, false, item)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun enableSelection(selectionStates: SparseArray<SparseBooleanArray>?) {
        // Keeps a reference to the caller's map rather than a copy, then rebinds every row so the
        // checkboxes appear.
        this.selectionStates = selectionStates
        selectionMode = true
        notifyDataSetChanged() // 确保UI刷新
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearSelection() {
        selectionStates?.clear()
        selectionMode = false
        notifyDataSetChanged() // 确保UI刷新
    }

    class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView : TextView = itemView.findViewById(R.id.timeTV)

        init {
            // 设置CheckBox不可见
            itemView.findViewById<CheckBox>(R.id.days_checkbox).visibility = View.GONE
        }
    }


    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image)
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        val durationView: TextView = itemView.findViewById(R.id.videoDuration)
    }
}
