/*
 * A centered popup that lets the user swipe through a fixed set of skin preview images and reports
 * the chosen page index to a callback when the confirm card is tapped, then closes. onCreate looks
 * up the pager, dot indicator and confirm card in the layout named by getImplLayoutId. It fills
 * the pager from previewIds and registers a page-change callback that keeps selectedIndex equal to
 * the visible page. The confirm handler passes that index on. The index is a position in
 * previewIds, not the number in a drawable's name.
 */
package com.bridarex.skin.dialog

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.viewpager2.widget.ViewPager2
import com.lxj.xpopup.core.CenterPopupView
import com.bridarex.skin.R
import com.zhpan.indicator.IndicatorView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SkinPopupView : CenterPopupView {
    private var viewPager: ViewPager2? = null
    /**
     * Null when the one-argument constructor is used, and then confirm only dismisses.
     */
    private var onCheck: ((Int) -> Unit)? = null
    /**
     * Starts at 0, so confirming without swiping reports the first preview.
     */
    private var selectedIndex = 0

    constructor(context: Context, onCheck: (Int) -> Unit) : super(context) {
        this.onCheck = onCheck
    }

    constructor(context: Context) : super(context)

    companion object {
        // Page order. Position 1 shows app_skin_preview_7 and position 2 shows app_skin_preview_1,
        // so from position 1 on the reported index differs from the drawable suffix.
        private val previewIds: List<Int> =
            listOf(
                R.drawable.app_skin_preview_0,
                R.drawable.app_skin_preview_7,
                R.drawable.app_skin_preview_1,
                R.drawable.app_skin_preview_2,
                R.drawable.app_skin_preview_3,
                R.drawable.app_skin_preview_4,
                R.drawable.app_skin_preview_5,
                R.drawable.app_skin_preview_6,
            )
    }

    class PreviewAdapter(imageList: List<Int>) :
        BaseQuickAdapter<Int, BaseViewHolder>(R.layout.skin_dialog_popup_item, imageList) {

        /**
         * item is a drawable resource id, not a URL.
         */
        override fun convert(holder: BaseViewHolder, item: Int) {
            val imageButton: AppCompatImageView = holder.itemView.findViewById(R.id.imageView)
            imageButton.setImageResource(item)
        }
    }

    override fun onCreate() {
        super.onCreate()
        viewPager = findViewById(R.id.vpGuide)
        val indicatorView: IndicatorView = findViewById(R.id.indicatorView)
        val confirm: CardView = findViewById(R.id.confirm)

        val previewAdapter = PreviewAdapter(previewIds)
        viewPager?.apply {
            adapter = previewAdapter
            // Also fires for pages reached through setCurrentItem, so selectedIndex always follows
            // the page on screen.
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    selectedIndex = position
                }
            })
        }
        indicatorView.apply {
            // 导航小点
            setSliderColor(
                ContextCompat.getColor(this.context, R.color.white40),
                ContextCompat.getColor(this.context, R.color.white)
            ) // 设置滑块颜色
            setNormalSlideWidth(this.resources.getDimension(R.dimen.dp_8))
            setCheckedSlideWidth(this.resources.getDimension(R.dimen.dp_8))
            setSliderHeight(this.resources.getDimension(R.dimen.dp_8))
            setIndicatorStyle(4)
            setSlideMode(0)
            setOrientation(0)

            // Skipped if vpGuide was not found in the layout.
            viewPager?.let { setupWithViewPager(it) }
        }
        // The index is reported before the popup is dismissed.
        confirm.setOnClickListener {
            onCheck?.invoke(selectedIndex)
            dismiss()
        }
    }

    override fun getImplLayoutId(): Int =
        R.layout.skin_dialog_popup

    /**
     * Has no effect until onCreate has bound viewPager. Once bound, the page change also updates
     * selectedIndex through the callback.
     */
    fun setCurrentItem(index: Int) {
        viewPager?.setCurrentItem(index)
    }
}
