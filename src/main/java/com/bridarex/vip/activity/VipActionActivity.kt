/*
 * Shows one promotional activity and lets the user claim it. The activity comes either as JSON in
 * the launch intent or, when that is absent, from a server query. Its detail image is then
 * downloaded and drawn across backView, scaled to that view's width, while a loading overlay stays
 * up. Tapping imageView submits the activity id. Either outcome shows a toast and then closes the
 * screen after two seconds. If no data was passed in, closing the screen also opens the main
 * screen.
 */
package com.bridarex.vip.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.vip.R
import com.bridarex.vip.app.VipApp
import com.bridarex.vip.data.ActivityData
import com.bridarex.vip.http.HttpUtils
import com.bridarex.vip.manager.DataUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VipActionActivity : BaseActivity2() {
    var imageView: AppCompatImageView? = null

    var backView: AppCompatImageView? = null

    var loadingView: AppCompatImageView? = null

    var loadingLayout: LinearLayout? = null

    var activityData: ActivityData? = null

    /**
     * True only when the intent held no ActivityData; finish() checks it to decide whether to
     * route to the main activity.
     */
    var openMainOnFinish = false

    /**
     * Holds the outcome of the last submit: true after success, false after failure.
     */
    var committed = false

    override fun getLayoutId(): Int {
        return R.layout.vip_activity_action
    }

    override fun onPostInit() {
        super.onPostInit()
        val bundle = intent.extras
        if (bundle != null) {
            val jsonString = bundle.getString("ActivityData")
            if (!jsonString.isNullOrEmpty()) {
                openMainOnFinish = false
                // Unlike fetchActivity, this path leaves imageView's enabled state and background
                // as the layout defines them.
                activityData = Gson().fromJson(bundle.getString("ActivityData"), ActivityData::class.java)
                loadDetailImage()
                return
            }
        }
        // No activity passed in: fetch it and return to the main screen when leaving
        openMainOnFinish = true
        fetchActivity()
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).transparentStatusBar().titleBar(R.id.parentLayout).statusBarDarkFont(true).navigationBarColor(R.color.white).navigationBarDarkIcon(true).init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        if (titleLayout != null) {
            val layoutParams = titleLayout.layoutParams as ConstraintLayout.LayoutParams
            // Pushes the title below the status bar, which applyImmersionBar makes transparent.
            layoutParams.topMargin = ImmersionBar.getStatusBarHeight(this)
            titleLayout.layoutParams = layoutParams
            titleLayout.setOnLeftViewClickListener {
                ActivityNavigator.finishActivity(this)
            }
        }
        imageView = findViewById(R.id.actionGetImage)
        backView = findViewById(R.id.actionBackView)
        val loading: AppCompatImageView? = findViewById(R.id.loadingView)
        loadingView = loading
        if (loading != null) {
            // Load the loading image at 148x148
            GlideProvider.getRequestManager(this)?.asGif()?.override(148, 148)?.fitCenter()
                ?.load(R.drawable.vip_action_loading)?.into(loading)

        }
        loadingLayout = findViewById(R.id.loadingLayout)

        imageView?.setOnClickListener {
            // Taps before activityData exists are ignored. After a tap the button stays disabled,
            // so one screen submits at most once.
            val data = activityData ?: return@setOnClickListener
            it.isEnabled = false
            commitActivity(data.id)
        }
    }

    override fun isImmersiveEnabled(): Boolean {
        return false
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish(), so the main screen opens on every exit of a screen that
        // fetched its own data, whether by back or after a submit.
        if (openMainOnFinish) {
            ARouter.getInstance().build("/app/MainActivity").navigation()
        }
    }

    fun fetchActivity() {
        loadingLayout?.visibility = View.VISIBLE
        // An answer whose id is null or empty disables the button and shows the already-claimed
        // image. On failure the overlay is hidden because no detail image will follow.
        HttpUtils.queryShowActivity(this,
            onSuccess = { data ->
                activityData = data
                if (data.id.isNullOrEmpty()) {
                    imageView?.isEnabled = false
                    imageView?.background = resources.getDrawableForDensity(R.drawable.vip_action_got, 0, null)
                } else {
                    imageView?.isEnabled = true
                    imageView?.background = resources.getDrawableForDensity(R.drawable.vip_action_get, 0, null)
                }
                loadDetailImage()
            },
            onFailed = {
                loadingLayout?.visibility = View.GONE
                imageView?.isEnabled = false
                imageView?.background = resources.getDrawableForDensity(R.drawable.vip_action_got, 0, null)
            })
    }

    fun loadDetailImage() {
        val data = activityData ?: return
        // The callback gets a local file path. The decode runs inside view.post so that view.width
        // has been measured.
        DataUtils.loadActionCover(data.imgDetail) { path ->
            val view = backView
            if (view != null) {
                view.post {
                    // Scale the image to the view width, keeping its aspect ratio
                    val bitmap = BitmapFactory.decodeFile(path)
                    // The integer product is taken before the float division. For example, a
                    // 750x1500 bitmap on a 1080 px wide view gives h = 1500*1080/750 = 2160.
                    val h = (bitmap.height * view.width).toFloat() / bitmap.width
                    val scaled = Bitmap.createScaledBitmap(bitmap, view.width, h.toInt(), false)
                    view.background = BitmapDrawable(view.resources, scaled)
                    loadingLayout?.visibility = View.GONE
                }
            }
        }
    }

    fun commitActivity(id: String?) {
        if (id.isNullOrEmpty()) {
            return
        }
        // attachRequests and cancelRequests bracket the submit; both outcomes call cancelRequests
        // just before closing.
        attachRequests()
        HttpUtils.queryActionActivity(this,
            maId = id,
            onSuccess = {
                committed = true
                DataUtils.saveActionGot(id, true)
                ToastUtil.showCenter(this, getString(R.string.vip_get_success))
                VipApp.refreshCurrentUser(this)
                Handler(Looper.getMainLooper()).postDelayed({
                    cancelRequests()
                    ActivityNavigator.finishActivity(this)
                }, 2000)
            },
            onFailed = {
                committed = false

                ToastUtil.showCenter(this, getString(R.string.vip_get_failed))
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(2000)
                    cancelRequests()
                    ActivityNavigator.finishActivity(this@VipActionActivity)
                }
            })
    }
}
