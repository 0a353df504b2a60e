/*
 * A ViewPager PagerAdapter that inflates one zoomable, rotatable PhotoView page per DataBean and
 * loads its cachePath through Glide. Because getItemPosition always returns POSITION_NONE, calling
 * notifyDataSetChanged after setData makes the pager drop and recreate every page. Page clicks go
 * to the listener from setOnItemClickPicListener. That listener is read at click time, so it can
 * be set after pages exist.
 */
package obmetix

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.ObmeTixBean

class ObmeTixPreviewAdapter(
    val context: Context,
    private var dataList: MutableList<ObmeTixBean.DataBean>
) : PagerAdapter() {
    private var onItemClickListener: View.OnClickListener? = null
    fun setData(data: MutableList<ObmeTixBean.DataBean>) {
        // Keeps the caller's list reference itself.
        this.dataList = data
        notifyDataSetChanged()
    }

    fun setOnItemClickPicListener(onClickListener: View.OnClickListener) {
        this.onItemClickListener = onClickListener
    }

    override fun getCount(): Int {
        return dataList.size
    }

    /**
     * instantiateItem returns the inflated view as the page key, so matching a view to its key is
     * a plain equality check.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view == o
    }

    /**
     * Marks every page as changed, which forces a full rebuild on each notifyDataSetChanged
     * instead of reusing pages.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflate = LayoutInflater.from(context).inflate(R.layout.time_capsule_preview_adapter, container, false) as View

        val previewImage1 = inflate.findViewById<com.bridarex.baselib.photoView.PhotoView>(R.id.previewImage)

        previewImage1.enableZoom()
        previewImage1.enableRotate()
        previewImage1.setScaleType(ImageView.ScaleType.FIT_CENTER)

        val item = dataList[position]

        // 加载原图
        item.cachePath?.let {
            GlideProvider.getRequestManager(context)?.load(it)?.h()?.into(previewImage1)
        }

        container.addView(inflate)

        // With no listener set, the safe call makes a tap do nothing.
        previewImage1.setOnClickListener {
            onItemClickListener?.onClick(it)
        }
        return inflate
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
