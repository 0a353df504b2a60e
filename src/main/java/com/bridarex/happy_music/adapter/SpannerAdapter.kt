package com.bridarex.happy_music.adapter

import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.happy_music.R
import com.bridarex.happy_music.data.BoxSpannerData
import ui.miniplayer.AlbumRepository
import g5.b_2
import g5.c_2

class SpannerAdapter(spannerList: MutableList<BoxSpannerData>) :
    b_2<BoxSpannerData, c_2>(
        R.layout.happy_music_adapter_spanner, spannerList
    ) {
    override fun S(helper: c_2, item: BoxSpannerData) {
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
            GlideProvider.getRequestManager(adapter.y_3)?.load(img)?.into(view)
        }
    }
}
