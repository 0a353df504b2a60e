/*
 * Supplies ViewPager pages, one page per entry in a list of drawable ids, each page showing one
 * image.
 */
package app.home.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bridarex.cn.aiothd.R

class InstructionPagerAdapter(private val context: Context, private val images: MutableList<Int>) : PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The object is cast to View and removed from the container.
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The new FrameLayout serves only as the parent for resolving layout params. Because
        // attachToRoot is false, the view is not added to it.
        val rootView: View = inflater.inflate(R.layout.instruction_item, FrameLayout(context), false)
        val iv = rootView.findViewById<ImageView>(R.id.iv_msg)
        iv.setImageResource(images[position])
        container.addView(iv)
        return rootView
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
