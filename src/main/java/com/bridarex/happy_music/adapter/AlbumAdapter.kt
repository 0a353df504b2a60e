package com.bridarex.happy_music.adapter

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.happy_music.R
import com.bridarex.happy_music.data.CollectDetail
import ui.miniplayer.AlbumRepository
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class AlbumAdapter(albums: MutableList<CollectDetail>) : BaseQuickAdapter<CollectDetail, BaseViewHolder>(
    R.layout.happy_music_adapter_collect_album, albums
) {
    override fun convert(helper: BaseViewHolder, item: CollectDetail) {
        // Because g() adds two to super.getItemCount(), S also receives positions at or past data.size. Those
        // rows are hidden but keep their space.
        if (helper.layoutPosition >= data.size) {
            helper.itemView.visibility = View.INVISIBLE
            return
        } else {
            helper.itemView.visibility = View.VISIBLE
        }

        // UI
        val albumCover = helper.itemView.findViewById<AppCompatImageView>(R.id.albumCover)
        val albumName = helper.itemView.findViewById<TextView>(R.id.albumName)
        val collectStatus = helper.itemView.findViewById<CheckBox>(R.id.collectStatus)
        val ageView = helper.itemView.findViewById<TextView>(R.id.ageView)
        val ageViewCard = helper.itemView.findViewById<CardView>(R.id.ageViewCard)
        val albumType = helper.itemView.findViewById<TextView>(R.id.albumType)
        val albumTypeCard = helper.itemView.findViewById<CardView>(R.id.albumTypeCard)
        val albumInfoView = helper.itemView.findViewById<TextView>(R.id.albumInfoView)

        // 默认的状态
        collectStatus.isChecked = true

        helper.addOnClickListener(R.id.collectStatus)


        // 获取图片 - 可能是网络路径, 将图片加载到本地
        val smallUrl = item.coverUrl
        // A null coverUrl clears the cover of a reused view. The bitmap from the callback is posted
        // to the main looper, and Glide loads it only if the view is still bound to that url.
        albumCover.setTag(R.id.albumCover, smallUrl)
        if (smallUrl == null) albumCover.setImageDrawable(null)
        smallUrl?.let { AlbumRepository.loadBitmap(it) { bitmap ->  postLoadBitmap(this, albumCover, bitmap, it) } }

        // 名称
        AlbumRepository.setText(albumName, item.categoryName)

        ///////// 标签
        // 没有的话, 不显示
        // 一个，只显示在 ageView
        // 多个，拆分后分别显示
        // 二个框
        /////// ageView -- ageViewCard
        /////// albumType -- albumTypeCard
        val tags = item.tags
        // With no tags, both cards are hidden. With no comma, the whole string goes to ageView.
        // Otherwise only the first two parts are shown, so "3+,Story,Music" shows "3+" and
        // "Story", and "3+," shows "3+" and empty text.
        if (!tags.isNullOrEmpty()) {
            if (!tags.contains(",")) {
                ageViewCard?.visibility = View.VISIBLE
                ageView?.text = item.tags
                albumTypeCard?.visibility = View.GONE
            } else {
                val list = tags.split(",")
                ageViewCard?.visibility = View.VISIBLE
                albumTypeCard?.visibility = View.VISIBLE
                ageView?.text = list[0]
                albumType?.text = list[1]
            }
        } else {
            ageViewCard?.visibility = View.GONE
            albumTypeCard?.visibility = View.GONE
        }

        // 描述
        albumInfoView.text = item.description

    }

    /**
     * This adds two slots past the data, and S hides them.
     */
    override fun getItemCount(): Int {
        return super.getItemCount() + 2
    }

    companion object{
        private fun postLoadBitmap(adapter: AlbumAdapter, albumCover: AppCompatImageView, bitmap: Bitmap, url: String) {
            Handler(Looper.getMainLooper()).post {
                if (albumCover.getTag(R.id.albumCover) == url) loadBitmap(adapter, bitmap, albumCover)
            }
        }
        private fun loadBitmap(adapter: AlbumAdapter, bitmap: Bitmap, albumCover: AppCompatImageView) {
            GlideProvider.getRequestManager(adapter.mContext)?.load(bitmap)?.centerCrop()?.into(albumCover)
        }
    }
}
