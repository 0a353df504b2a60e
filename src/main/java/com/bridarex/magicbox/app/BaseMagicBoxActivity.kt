package com.bridarex.magicbox.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.bridarex.baselib.base.BaseActivity2
import com.gyf.immersionbar.ImmersionBar
import org.greenrobot.eventbus.Subscribe

/**
 * The base of the magic box's pages: BaseActivity2's set-up, the intent's extras, loading, pages
 * started for a result with a listener, and the names the pages call these by.
 */
abstract class BaseMagicBoxActivity : BaseActivity2() {

    /** Told the result of a page started with launchActivityForResult. */
    interface ActivityResultListener {
        fun onResult(resultCode: Int, intent: Intent?)
    }

    private val resultListeners = HashMap<Int, ActivityResultListener?>()
    private var nextRequestCode = 0x4d42
    private val handler = Handler(Looper.getMainLooper())
    private val loadingTimeout = Runnable { hideLoading() }

    override fun needEventBus(): Boolean = javaClass.declaredMethods.any { it.isAnnotationPresent(Subscribe::class.java) }

    fun getBundle(): Bundle? = intent?.extras

    fun getIntentBundle(): Bundle? = getBundle()

    fun getExtrasBundle(): Bundle? = getBundle()

    /** Reads the intent's extras, before the views are set up (pages that name it so). */
    open fun readArguments() {}

    /** readArguments under the name other pages give it; args: the intent's extras. */
    open fun loadArguments() {}

    val args: Bundle? get() = getBundle()

    override fun onLayoutInit() {
        readArguments()
        loadArguments()
    }

    /** True: the page opens and closes without the sliding animation. */
    open fun isAnimationDisabled(): Boolean = false

    override fun onPostInit() {
        if (isAnimationDisabled()) overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        if (isAnimationDisabled()) overridePendingTransition(0, 0)
    }

    fun getContext(): Context = this

    fun getActivityContext(): BaseMagicBoxActivity = this

    fun activityContext(): Context = this

    val myContext: Context get() = this

    val hostContext: Context get() = this

    fun getToastContext(): Context = this

    fun getCurrentContext(): Context = this

    /** The root view of the page's layout. */
    fun getContentView(): View? = findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)

    fun getTopView(): View? = getContentView()

    fun getContentRootView(): View? = getContentView()

    fun getRootLayout(): View? = getContentView()

    fun rootView(): View? = getContentView()

    /** False: the page's bars are set as BaseActivity2 sets them; true: the page draws under a transparent status bar. */
    open fun isImmersionDisabled(): Boolean = false

    override fun initImmersionBar() {
        initStatusBar()
    }

    open fun initStatusBar() {
        if (isImmersionDisabled() || isDefaultDisabled()) {
            ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init()
        } else {
            applyImmersionBar()
        }
    }

    /** Keeps the page's title bar below the transparent status bar. */
    fun setImmersionTitleBar(titleBar: View?) {
        if (titleBar != null) ImmersionBar.setTitleBar(this, titleBar)
    }

    fun setOnClickListener(vararg viewIds: Int) = setClickViews(*viewIds)

    fun setClickListener(vararg viewIds: Int) = setClickViews(*viewIds)

    fun setOnClickListeners(vararg viewIds: Int) = setClickViews(*viewIds)

    private var dataChanged = false

    /** The page changed data that other pages show: onSelectionChanged tells of it when the page closes. */
    fun setDataChanged(changed: Boolean) {
        dataChanged = changed
    }

    open fun onSelectionChanged(isSelectionMode: Boolean) {}

    /** True: the page leaves the default bars and draws under a transparent status bar. */
    open fun isDefaultDisabled(): Boolean = false

    /** Back pressed (enabled) or the page's own back: leaves the page. */
    open fun handleBack(enabled: Boolean) {
        if (enabled) goBack()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        handleBack(true)
    }

    fun showDialog() = showLoading()

    fun hideDialog() = hideLoading()

    /** Shows loading for at most 30 seconds (a link that never answers). */
    fun startTimer() {
        showLoading()
        handler.removeCallbacks(loadingTimeout)
        handler.postDelayed(loadingTimeout, 30_000)
    }

    fun stopLoadingTimer() {
        handler.removeCallbacks(loadingTimeout)
        hideLoading()
    }

    open fun goBack() = finish()

    fun navigateBack() = goBack()

    fun onBackClick() = goBack()

    /** Starts intent; listener is told the page's result. */
    @Suppress("DEPRECATION")
    fun launchActivityForResult(intent: Intent, listener: ActivityResultListener?, options: Bundle?) {
        val requestCode = nextRequestCode++
        resultListeners[requestCode] = listener
        startActivityForResult(intent, requestCode, options)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (resultListeners.containsKey(requestCode)) {
            resultListeners.remove(requestCode)?.onResult(resultCode, data)
        }
    }

    override fun onDestroy() {
        if (dataChanged) onSelectionChanged(false)
        handler.removeCallbacks(loadingTimeout)
        super.onDestroy()
    }
}
