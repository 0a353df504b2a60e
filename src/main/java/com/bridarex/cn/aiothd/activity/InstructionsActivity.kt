/*
 * Shows a swipeable picture guide whose image set is chosen by the "FLAG_AROUT" string in the
 * launching intent: "BABYCAM" gives four pages, "CHAIR" gives three, and any other value leaves
 * the pager empty. initView reads the flag and finds the views, then initData fills imageIds,
 * attaches the pager adapter and builds one indicator dot per image. Page changes come back
 * through onPageSelected, which moves the selected state to the matching dot, so the dot count and
 * the image count stay equal.
 */
package com.bridarex.cn.aiothd.activity

import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager

import com.alibaba.android.arouter.facade.annotation.Route
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.cn.aiothd.R

import app.adapter2.InstructionPagerAdapter

@Route(path = "/app/InstructionsActivity")
class InstructionsActivity : BaseActivity2(), ViewPager.OnPageChangeListener {
    private var viewPager: ViewPager? = null
    private var dotLayout: LinearLayout? = null
    private val imageIds = ArrayList<Int>()
    /**
     * Stays "" until initView reads the intent, and becomes null if the extras lack the key;
     * either way no branch in initData matches.
     */
    private var flag: String? = ""

    //图片资源
    private val babyImages = intArrayOf(
        R.drawable.baby1,
        R.drawable.baby2,
        R.drawable.baby3,
        R.drawable.baby4
    )
    private val chairImages = intArrayOf(
        R.drawable.chair_guide_1,
        R.drawable.chair_guide_2,
        R.drawable.chair_guide_3
    )

    override fun getLayoutId(): Int {
        return R.layout.activity_instructions
    }

    /**
     * Relies on initView having already set flag and viewPager; otherwise imageIds stays empty and
     * the pager gets no adapter.
     */
    override fun initData() {
        super.initData()
        when {
            "BABYCAM" == flag -> for (image in babyImages) imageIds.add(image)
            "CHAIR" == flag -> for (image in chairImages) imageIds.add(image)
        }
        findViewById<AppCompatImageView>(R.id.tv_text).setOnClickListener {
            ActivityNavigator.close(this@InstructionsActivity)
        }
        // The adapter gets the same imageIds list that addDots and selectDot count, so pages and
        // dots line up one to one.
        val mAdapter = InstructionPagerAdapter(this, imageIds)
        viewPager?.adapter = mAdapter
        viewPager?.addOnPageChangeListener(this)
        // Dots must exist before selectDot(0), which looks them up by child index in dotLayout.
        addDots()
        viewPager?.currentItem = 0
        //默认第一个被选中
        selectDot(0)
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).statusBarColor(R.color.black)
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.black)
            .navigationBarDarkIcon(false)
            .autoDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun initView() {
        super.initView()
        viewPager = findViewById(R.id.vp_instruction)
        dotLayout = findViewById(R.id.ll_instruction_dot)
        if (intent != null && intent.extras != null) {
            val bundle = intent.extras
            flag = bundle!!.getString("FLAG_AROUT")
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        selectDot(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * For four images this adds four 6dp dots, with a 2dp right margin on dots 0 to 2 only, so the
     * last dot has no trailing gap.
     */
    private fun addDots() {
        if (imageIds.isNotEmpty()) {
            val count = imageIds.size
            for (i in 0 until count) {
                val imageView = ImageView(this)//创建ImageView对象
                imageView.setImageResource(R.drawable.instruction_iv_dot_bg)//给ImageView对象设置图片选择器
                dotLayout?.addView(imageView)//给布局设置ImageView子对象
                // Read after addView, because adding the view without params gives it the parent's
                // LinearLayout params; before that the cast would have nothing to work on.
                val params =
                    imageView.layoutParams as LinearLayout.LayoutParams//给ImageView对象设置布局参数，注意包是linearlayout的
                params.width = resources.getDimensionPixelSize(R.dimen.dp_6)//宽
                params.height = resources.getDimensionPixelSize(R.dimen.dp_6)//高
                if (i < count - 1) {//判断：如果不是最后一个小圆点
                    params.rightMargin = resources.getDimensionPixelSize(R.dimen.dp_2)//右边距
                }
                imageView.layoutParams = params//设置imageView对象的布局参数为params参数设置的布局参数
            }
        }

    }


    /**
     * Marks only the dot at index as selected and clears all others, so the drawable can show one
     * active dot; with no images it does nothing.
     */
    private fun selectDot(index: Int) {
        if (imageIds.isNotEmpty()) {
            val count = imageIds.size
            for (i in 0 until count)//遍历所有选择小圆点
            {
                val imageView = dotLayout!!.getChildAt(i) as ImageView//遍历到第i个小圆点
                imageView.isSelected = i == index//当i等于index时为选中状态，否则为未选中状态
            }
        }
    }
}
