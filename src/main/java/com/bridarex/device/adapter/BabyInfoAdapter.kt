/*
 * Shows a row of baby avatars and nicknames from data.babyInfoList, and highlights the one chosen
 * through setSelectedPosition. Each bind picks a built-in picture by sex when there is no image
 * key. Otherwise it asks OssUtils for a download URL and loads it with Glide, using the avatar
 * view's tag to skip a download already started for the same key. Taps are passed with the bound
 * position to the callback set by setOnItemClickListener. The adapter never moves the highlight
 * itself, so the caller must call setSelectedPosition to change it.
 */
package com.bridarex.device.adapter

import com.bridarex.baselib.util.GlideImageLoader

import com.blankj.utilcode.util.ColorUtils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bridarex.baselib.bean.CheckNewDeviceBean
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.device.R

import com.bumptech.glide.load.engine.DiskCacheStrategy

class BabyInfoAdapter(val context: Context?, val data: CheckNewDeviceBean.DataBean?) :
    RecyclerView.Adapter<BabyInfoAdapter.BabyViewHolder>() {
    /**
     * Starts at a value no row matches unless the list holds more than 100000 entries, so nothing
     * is highlighted until setSelectedPosition is called.
     */
    private var selectedPosition = 100000

    /**
     * The id is just the row index, so it names a position rather than a particular baby.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return data?.babyInfoList?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BabyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.view_baby_info_item, parent, false)
        return BabyViewHolder(view)
    }

    override fun onBindViewHolder(holder: BabyViewHolder, position: Int) {
        if (data!!.babyInfoList.isEmpty())
            return
        val info = data.babyInfoList[position]
        if (!info.nickname.isNullOrEmpty()) {
            holder.nameText.text = info.nickname
        } else {
            holder.nameText.text = ""
        }
        if (info.img.isNullOrEmpty()) {
            val picRes = when (info.sex) {
                1 -> R.drawable.boy_baby
                2 -> R.drawable.girl_baby
                else -> R.drawable.baby_add_baby
            }
            // Cleared so a later bind of a remote image on this recycled view is not mistaken for
            // one already requested.
            holder.headImage.tag = null
            GlideImageLoader.loadImageSimple(context, picRes, holder.headImage)
        } else {
            // The tag holds the image key of the last download begun on this view. A rebind with
            // the same key keeps what is already loading or shown instead of downloading again.
            if (info.img != holder.headImage.tag) {
                holder.headImage.tag = null
                OssUtils.downloadHeadCover(info.img) { url ->
                    GlideImageLoader.loadImageWithCache(context, url, R.drawable.default_head, true, DiskCacheStrategy.NONE, holder.headImage)
                }
                holder.headImage.tag = info.img
            }
        }
        if (selectedPosition == position) {
            holder.selectedImage.visibility = View.VISIBLE
            holder.headImage.setBackgroundResource(R.drawable.shape_point_green)
            holder.nameText.setTextColor(ColorUtils.getColor(R.color.app_color))
        } else {
            holder.selectedImage.visibility = View.GONE
            holder.headImage.background = null
            holder.nameText.setTextColor(ColorUtils.getColor(R.color.basis_gray))
        }
        holder.headLayout.setOnClickListener {
            // Reports the position captured when this row was bound, not a position read at tap
            // time.
            onItemClick?.invoke(position)
        }
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Rebinds every row, so the old highlight is removed and the new one drawn. Nothing is
        // notified when data or the list is null.
        data?.babyInfoList?.size?.let { notifyItemRangeChanged(0, it) }
    }

    fun setOnItemClickListener(onItemClick: (position: Int) -> Unit) {
        this.onItemClick = onItemClick
    }

    private var onItemClick: ((position: Int) -> Unit)? = null

    class BabyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headLayout: RelativeLayout = itemView.findViewById(R.id.babyHeadLayout)
        val headImage: ImageView = itemView.findViewById(R.id.babyHeadIv)
        val selectedImage: ImageView = itemView.findViewById(R.id.babySelet)
        val nameText: TextView = itemView.findViewById(R.id.tv_name)
    }

}
