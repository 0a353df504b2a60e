/*
 * Builds each page as a plain ImageView on demand and removes it from the container when the pager
 * destroys it. A picture is decoded from item.cachePath when present. Otherwise
 * ImageUtils.saveImage supplies a path that is written back to the item, so a page rebuilt later
 * decodes the file directly. Because getItemPosition returns POSITION_NONE, the pager rebuilds
 * every page after updateData rather than keeping old views.
 */
package adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bridarex.smart_frame.data.LikeDataInfo
import com.bridarex.smart_frame.utils.ImageUtils

/** The diary pictures one by one, large: each from its cache file, fetched first when it has none. */
class ImageAdapter(private val context: Context, private var items: List<LikeDataInfo>) : PagerAdapter() {

    fun updateData(items: List<LikeDataInfo>) {
        this.items = items.toList()
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    /**
     * Each page object is the ImageView itself, so identity comparison is enough.
     */
    override fun isViewFromObject(view: View, page: Any) = view === page

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = items[position]
        val view = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val cached = item.cachePath
        if (!cached.isNullOrEmpty()) {
            view.setImageBitmap(BitmapFactory.decodeFile(cached))
        } else {
            ImageUtils.saveImage(context, item.deviceId, item.img, item.secretName) { path ->
                if (path.isNotEmpty()) {
                    item.cachePath = path
                    view.setImageBitmap(BitmapFactory.decodeFile(path))
                }
            }
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
    }

    override fun getItemPosition(page: Any) = POSITION_NONE
}
