/*
 * Pages through picture addresses in a ViewPager, inflating a zoomable PhotoView per page and
 * loading it through Glide; every tap on a picture calls the one callback set by
 * setOnItemClickPic.
 */
package com.bridarex.device.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bridarex.baselib.photoView.PhotoView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.device.R

class PreviewPagerAdapter(private val context: Context,
                          val pictures: List<String>?) : PagerAdapter() {
    private var onItemClickPic : (()->Unit)? = null

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the page view returned by instantiateItem, so removing it undoes the
        // addView made there.
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return pictures?.size ?: 0
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page instead of
        // keeping existing ones.
        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutId = R.layout.item_preview_media_pic
        // attachToRoot is false so the layout params come from container while addView below
        // attaches the page exactly once.
        val itemView = LayoutInflater.from(context).inflate(layoutId, container, false)
        val photoView = itemView.findViewById<View?>(R.id.previewMediaPic) as PhotoView
        photoView.initDisplay()
        photoView.initGesture()
        photoView.scaleType = ImageView.ScaleType.FIT_CENTER
        val provider = GlideProvider.getRequestManager(context)
        // pictures is non-null here, because getCount returns 0 when it is null. If
        // GlideProvider.getRequestManager returns null, the page stays blank.
        provider?.load(pictures!![position])?.dontAnimate()?.into(photoView)
        container.addView(itemView)
        photoView.setOnClickListener{dispatchPicClick(it)}
        return itemView
    }

    private fun dispatchPicClick(view: View?) {
        onItemClickPic?.let { it() }
    }


    fun setOnItemClickPic(block : ()->Unit) {
        onItemClickPic = block
    }


    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Matches because instantiateItem returns the inflated page view itself as its key.
        return view == `object`
    }
}
