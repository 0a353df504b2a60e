/*
 * Creates an ImageView page for each item, loading an image tile's uri through Glide and leaving
 * any other tile blank. Pages are added to and removed from the container directly. POSITION_NONE
 * makes the pager recreate them all after updateItems replaces the list.
 */
package adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bridarex.baselib.util.GlideProvider

/** The picker's pictures one by one, large (the camera tile is left out by the caller). */
class PreviewPagerAdapter(private val context: Context, private var items: List<GalleryItem>) : PagerAdapter() {

    fun updateItems(items: List<GalleryItem>) {
        // The list is copied, so later changes to the caller's own list do not affect the pages.
        this.items = items.toList()
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun isViewFromObject(view: View, page: Any) = view === page

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        (items[position] as? GalleryItem.Image)?.let {
            GlideProvider.getRequestManager(context)?.load(it.uri)?.into(view)
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
    }

    override fun getItemPosition(page: Any) = POSITION_NONE
}
