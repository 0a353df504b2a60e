/*
 * Pages zoomable previews of capsule items in a ViewPager, each page a freshly inflated view that
 * also serves as its own key. updateData swaps the list, and because every position reports
 * POSITION_NONE, all pages are rebuilt instead of reused.
 */
package ui.obmetix

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bridarex.baselib.photoView.PhotoView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.ObmeTixBean

class PreviewPagerAdapter(
    private val context: Context,
    private var dataList: List<ObmeTixBean.DataBean>
) : PagerAdapter() {
    private var onItemClickListener: View.OnClickListener? = null

    fun updateData(newList: List<ObmeTixBean.DataBean>) {
        dataList = newList
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return dataList.size
    }

    /**
     * Makes notifyDataSetChanged destroy and recreate every page, so a replaced list never leaves
     * stale images.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the root view returned by instantiateItem.
        container.removeView(`object` as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val root = LayoutInflater.from(context).inflate(R.layout.time_capsule_preview_adapter, container, false)
        val previewImage = root.findViewById<PhotoView>(R.id.previewImage)
        previewImage.enableZoom()
        previewImage.enableRotate()
        previewImage.scaleType = ImageView.ScaleType.FIT_CENTER

        // A page with a null cachePath stays empty but is still added and clickable.
        dataList[position].cachePath?.let {
            GlideProvider.getRequestManager(context)?.load(it)?.h()?.into(previewImage)
        }

        container.addView(root)
        // The listener is read when the click happens, so one set after the pages exist still
        // applies.
        previewImage.setOnClickListener {
            onItemClickListener?.onClick(it)
        }
        return root
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }


    fun setOnItemClickPicListener(onClickListener: View.OnClickListener) {
        this.onItemClickListener = onClickListener
    }
}
