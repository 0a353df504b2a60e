/*
 * Pages through a list of image resources. Each page inflates instruction_item, sets the mImages
 * entry at that index on its iv_msg view and adds it to the container. The page count is the list
 * size.
 */
package app.adapter2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bridarex.cn.aiothd.R

class InstructionPagerAdapter(
    @JvmField val context: Context,
    @JvmField val mImages: List<Int>
) : PagerAdapter() {

    @JvmField
    val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflating against a detached FrameLayout with attachToRoot false gives the view layout
        // params without attaching it to anything.
        val view = inflater.inflate(R.layout.instruction_item, FrameLayout(context), false)
        val imageView = view.findViewById<View>(R.id.iv_msg) as ImageView

        // 设置图片资源
        imageView.setImageResource(mImages[position])

        // 将视图添加到容器中
        container.addView(imageView)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return mImages.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
