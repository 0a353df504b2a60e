/*
 * Binds banner rows to images. Each bind tags the view with the item's img, clears it, and asks
 * AlbumRepository to cache that img. The cached path goes through postLoadImage to the main looper
 * and then to loadImage, so a reused view shows only the image of its latest item.
 */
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

        // The view is cleared and tagged with the item's img on each bind. The cached path is
        // posted to the main looper before Glide loads it, only while the tag still matches.
        imageView.setTag(R.id.imageView, item.img)
        // Clearing through Glide cancels any load still aimed at this view from an earlier bind.
        GlideProvider.getRequestManager(mContext)?.clear(imageView)
        imageView.setImageDrawable(null)
        item.img?.let { AlbumRepository.cacheImage(it) { cachePath -> if (imageView.getTag(R.id.imageView) == it) postLoadImage(this, imageView, cachePath) } }
    }

    companion object {
        private fun postLoadImage(adapter: SpannerAdapter, view: AppCompatImageView, img: String) {
            // The key is read when the callback arrives and compared by identity on the main
            // thread, so a rebind in between drops this load.
            val key = view.getTag(R.id.imageView)
            Handler(Looper.getMainLooper()).post {
                if (view.getTag(R.id.imageView) === key) loadImage(adapter, img, view)
            }
        }
        private fun loadImage(adapter: SpannerAdapter, img: String, view: AppCompatImageView) {
            GlideProvider.getRequestManager(adapter.mContext)?.load(img)?.into(view)
        }
    }
}
