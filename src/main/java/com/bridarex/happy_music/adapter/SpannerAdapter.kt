package com.bridarex.happy_music.adapter

import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.happy_music.R
import com.bridarex.happy_music.data.BoxSpannerData
import ui.miniplayer.AlbumRepository
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SpannerAdapter(spannerList: MutableList<BoxSpannerData>) :
    BaseQuickAdapter<BoxSpannerData, BaseViewHolder>(
        R.layout.happy_music_adapter_spanner, spannerList
    ) {
    override fun convert(helper: BaseViewHolder, item: BoxSpannerData) {
        val imageView = helper.itemView.findViewById<AppCompatImageView>(R.id.imageView)

        // A null img skips loading, so a reused view keeps its previous image. The cached path is
        // posted to the main looper before Glide loads it.
        item.img?.let { AlbumRepository.cacheImage(it) { cachePath ->  postLoadImage(this, imageView, cachePath) } }
    }

    companion object {
        private fun postLoadImage(adapter: SpannerAdapter, view: AppCompatImageView, img: String) {
            // A new Handler is made per call. The load runs after the current main-thread work.
            Handler(Looper.getMainLooper()).post {
                loadImage(adapter, img, view)
            }
        }
        private fun loadImage(adapter: SpannerAdapter, img: String, view: AppCompatImageView) {
            GlideProvider.getRequestManager(adapter.mContext)?.load(img)?.into(view)
        }
    }
}
