/*
 * A layout that shows up to three images from a list of URLs, using one of four inflated layouts
 * chosen by how many URLs there are. setData stores the list and rebuilds through initLayout. With
 * three or fewer URLs, each image view is loaded once through loadImage. With more than three, a
 * Timer picks three random entries every 6000 ms. Each entry goes through loadFrame into an
 * ImageTarget, which on the view's thread hands the image to playAnimation as a frame of a fresh
 * AnimationDrawable. stopAnimations cancels the timer and clears the data. release drops the views
 * and the context, after which loads use the application context.
 */
package com.bridarex.skin.view

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.skin.R
import java.util.Timer
import java.util.TimerTask

/*
* 日记动画
* */
class DiaryAnimationView : ConstraintLayout {
    /**
     * Layout per image count, indexed 0 to 3; index 3 serves every count above three.
     */
    val layoutIds = IntArray(4)
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    private var hasData: Boolean = false
    val images:MutableList<String> = mutableListOf()
    /**
     * Set by the constructors and cleared by release. While it is null, Glide calls fall back to
     * Utils.getApp().
     */
    private var context: Context? = null
    private var imageView1: AppCompatImageView? = null
    private var imageView2: AppCompatImageView? = null
    private var imageView3: AppCompatImageView? = null
    private var animation1: AnimationDrawable? = null
    private var animation2: AnimationDrawable? = null
    private var animation3: AnimationDrawable? = null
    constructor(context: Context) : super(context) {
        this.context = context;
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.context = context;
        init()
    }

    /**
     * Runs while images is still empty, so the first layout shown is always the zero-count one.
     */
    private fun init() {
        layoutIds[0] = R.layout.time_diary_main_item_album_0
        layoutIds[1] = R.layout.time_diary_item_album_1
        layoutIds[2] = R.layout.time_diary_main_item_album_2
        layoutIds[3] = R.layout.time_diary_main_item_album_3
        try {
            initLayout(images.size);
        } catch (e: Exception) {
            "e=$e";
        }
    }

    /**
     * Clears the previous children and stops the previous timer before rebuilding. For example,
     * size 2 picks layoutIds[2] and size 5 picks layoutIds[3].
     */
    private fun initLayout(size: Int) {
        removeAllViews()
        timer?.cancel()
        // 根据数据量选择布局
        val layoutIndex = minOf(size, 3)
        // Inflated without a parent; the addView override below supplies its layout params.
        val layout = LayoutInflater.from(context).inflate(layoutIds[layoutIndex], null, false)

        // With no images, only the empty layout is shown, with no image views or timer.
        if (size == 0) {
            addView(layout)
            return
        } else {
            // 初始化ImageView和动画
            imageView1 = layout.findViewById(R.id.like_image1)
            imageView2 = layout.findViewById(R.id.like_image2)
            imageView3 = layout.findViewById(R.id.like_image3)

            animation1 = AnimationDrawable()
            animation2 = AnimationDrawable()
            animation3 = AnimationDrawable()

            if (size > 3) {
                // 启动定时器轮播图片
                timer = Timer()
                timerTask = object : TimerTask() {
                    override fun run() {
                        // Runs on the Timer thread. shuffled().take(3) gives three different list
                        // positions. Each tick makes new AnimationDrawables, so each view gets a
                        // drawable holding one new frame instead of a growing list.
                        try {
                            // 随机选择3张不重复图片
                            val newImages = images.shuffled().take(3)

                            // 加载新图片
                            animation1 = AnimationDrawable()
                            animation2 = AnimationDrawable()
                            animation3 = AnimationDrawable()
                            loadFrame(imageView1, animation1, newImages[0])
                            loadFrame(imageView2, animation2, newImages[1])
                            loadFrame(imageView3, animation3, newImages[2])
                        } catch (e: Exception) {
                            "e=$e"
                        }
                    }
                }
                // The first tick runs at once (delay 0), then every 6000 ms, which matches the
                // frame duration in playAnimation.
                timer?.schedule(timerTask, 0, 6000)
            } else {
                // 数据量不超过3张时直接展示
                imageView1?.let { loadImage(it, images[0]) }
                imageView2?.let { loadImage(it, images[1]) }
                imageView3?.let { loadImage(it, images[2]) }
            }
        }

        addView(layout)
    }

    /**
     * Every child added here is given full width and wrap-content height, replacing any params it
     * had.
     */
    override fun addView(view: View?) {
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        view?.layoutParams = lp
        super.addView(view)
    }

    private fun loadImage(imageView: AppCompatImageView, url: String) {
        // Posting to the main looper means the Glide calls run on the main thread whichever thread
        // calls this.
        Handler(Looper.getMainLooper()).post {
            // An empty URL shows the default drawable instead of starting a request.
            if (url.isNotEmpty()) {
                // Once release() has cleared context, this falls back to the application.
                GlideProvider.getRequestManager(context ?: Utils.getApp())
                    ?.load(url)
                    ?.placeholder(R.drawable.baby_wonderful_default)
                    ?.error(R.drawable.baby_wonderful_default)
                    ?.into(imageView)
            } else {
                GlideProvider.getRequestManager(context ?: Utils.getApp())
                    ?.load(R.drawable.baby_wonderful_default)
                    ?.into(imageView)
            }
        }
    }

    // 播放帧动画
    private fun playAnimation(
        target: Drawable?,
        animationDrawable: AnimationDrawable?,
        imageView: AppCompatImageView
    ) {
        // animationDrawable is the one made for the current tick, so the frame added here is
        // usually its only frame, shown for 6000 ms and looping.
        try {
            // 添加新帧
            animationDrawable?.addFrame(target, 6000)
            animationDrawable?.isOneShot = false

            // 设置动画属性
            animationDrawable?.setEnterFadeDuration(1500)
            // A 1500 ms fade brings each new image in.
            animationDrawable?.setExitFadeDuration(1500)

            // 设置图片并开始动画
            imageView.setImageDrawable(animationDrawable)
            animationDrawable?.start()
        } catch (e: Exception) {
            // 异常处理
            e.printStackTrace()
        }
    }

    /**
     * Replaces the stored list before rebuilding, so the timer task shuffles the new data.
     * Exceptions are printed and not rethrown.
     */
    fun setData(data: List<String>) {
        hasData = true
        images.clear()
        images.addAll(data)
        try {
            initLayout(data.size)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Decodes at 500 by 500 and delivers the result to an ImageTarget rather than straight into
     * the view, so it can become an animation frame.
     */
    private fun loadFrame(
        imageView: AppCompatImageView?,
        animationDrawable: AnimationDrawable?,
        url: String
    ) {
        GlideProvider.getRequestManager(context ?: Utils.getApp())
            ?.load(url)
            ?.override(500, 500)
            ?.into(ImageTarget(imageView, this, animationDrawable))
    }

    /**
     * Ties one loaded image to the view and the drawable made for that tick.
     */
    class ImageTarget(
        private val imageView: AppCompatImageView?,
        private val parentView: DiaryAnimationView,
        private val animationDrawable: AnimationDrawable?
    ) :
        CustomTarget<Drawable>() {
        override fun onResourceReady(
            resource: Drawable, transition: Transition<in Drawable>?
        ) {
            // If imageView is null, for example after release, the loaded image is dropped.
            imageView?.post {
                parentView.playAnimation(resource, animationDrawable, imageView)
            }
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }
    }

    /**
     * Does not cancel the timer; stopAnimations does that. Later ticks pass null image views, so
     * their results are discarded.
     */
    fun release() {
        animation1 = null
        animation2 = null
        animation3 = null
        imageView1?.setImageBitmap(null)
        imageView2?.setImageBitmap(null)
        imageView3?.setImageBitmap(null)
        imageView1 = null
        imageView2 = null
        imageView3 = null
        context = null
        removeAllViews()
    }

    /**
     * Stops the timer and the drawables but leaves the current child views and image views in
     * place.
     */
    fun stopAnimations() {
        hasData = false
        images.clear()
        timer?.cancel()
        timer = null
        timerTask?.cancel()
        timerTask = null
        animation1?.stop()
        animation2?.stop()
        animation3?.stop()
        animation1 = null
        animation2 = null
        animation3 = null
    }
}
