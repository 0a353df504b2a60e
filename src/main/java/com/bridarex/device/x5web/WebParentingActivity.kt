/*
 * Shows a page whose address is a fixed prefix plus the launch URL, fades a white title bar in as
 * the page scrolls, and offers a catalogue popup whose entries replace the loaded path. onPostInit
 * reads the extras, loads the page and then calls requestCatalogue, whose success stores the list
 * that showCatalogue later passes to the popup. Opening the popup before the request succeeds
 * passes null. A chosen entry also updates url, so the popup receives the current path next time.
 */
package com.bridarex.device.x5web

import app.config.ServerConfig

import com.bridarex.baselib.util.ActivityNavigator

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.CatalogueBean
import com.bridarex.baselib.bean.CatalogueResBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.widget.ProgressWebView
import com.bridarex.device.R
import com.bridarex.device.widget.popupwindow.MusicListPopup
import java.io.IOException
import java.util.HashMap
import okhttp3.Call

class WebParentingActivity : BaseActivity2() {
    private var titleView: TextView? = null
    private var webView: ProgressWebView? = null
    private var progressBar: ProgressBar? = null
    private var url: String? = null
    private var titleLayout: RelativeLayout? = null
    private var catalogPopup: BasePopupView? = null
    /**
     * Remains null until a response with result 1 fills it.
     */
    private var catalogues: MutableList<CatalogueBean.CatalogueBeanTitleBean>? = null
    /**
     * Read from the "flag" extra and sent as the request's "type".
     */
    private var type = 0
    private var parseTitle = true
    /**
     * Read from the "kid" extra and sent as the request's "kId".
     */
    private var kidId: String? = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_web_parenting
    }

    override fun onPostInit() {
        super.onPostInit()
        val extras = intent.extras
        if (extras != null) {
            parseTitle = extras.getBoolean("PARSE_TITLE")
            url = extras.getString("URL")
            kidId = extras.getString("kid")
            type = extras.getInt("flag")
            // The page loads only when extras exist, and the webView!! requires onLayoutInit to
            // have found the view first.
            webView!!.loadUrl("https://cdn.example/$url")
        }
        // For scrollY 125 the alpha is 125 / 250 = 0.5, giving white at alpha 127; through 250 the
        // title text stays hidden, beyond it the bar is opaque and the title is shown.
        webView?.setOnScrollChangeListener { _: View?, _: Int, scrollY: Int, _: Int, _: Int ->
            //滚动渐变比例，大于250就不动
            val alpha = 0f.coerceAtLeast(1f.coerceAtMost((0 + scrollY).toFloat() / 250))
            // 垂直方向滑动距离为0--250之间标题栏颜色逐渐加深，大于250标题栏不变色。
            if (scrollY in 0..250) {
                titleView?.visibility = View.GONE
                titleLayout?.setBackgroundColor(
                    withAlpha(
                        Color.parseColor("#FFFFFF"),
                        alpha
                    )
                )
            } else {
                titleView?.visibility = View.VISIBLE
                titleLayout?.setBackgroundColor(withAlpha(Color.parseColor("#FFFFFF"), 1f))
            }
        }
        webView?.setProgressBar(progressBar)
        webView?.setCallback(object : ProgressWebView.ProgressWebViewCallback {
            override fun onPageFinished2(url: String?) {}

            override fun onShowCustomView2(view: View?, callback: android.webkit.WebChromeClient.CustomViewCallback?) {}

            override fun onHideCustomView2() {}

            override fun onReceivedTitle2(titleString: String?) {
                // Same rule as in the plain web screen: a title equal to the launch URL is not
                // shown.
                if (parseTitle && titleString != url) {
                    titleView?.text = titleString
                }
            }

            override fun onTaobaoUrl(intentUrl: String?) {
            }

            override fun onShowFileChooser2(filePathCallback: ValueCallback<Array<Uri>>?) {
            }
        })
        // Runs after the extras are read, so kidId and type are already set.
        requestCatalogue()
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.transparent).statusBarDarkFont(true).navigationBarColor(R.color.transparent).navigationBarDarkIcon(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.rl_title)
        titleView = findViewById(R.id.titleTxt)
        webView = findViewById(R.id.baseWebView)
        progressBar = findViewById(R.id.progressBar)
        titleView!!.isSelected = true
        // Both views send their clicks to onClick.
        setClickListeners(R.id.titleBack, R.id.iv_catalogue)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.titleBack -> finish()
            R.id.iv_catalogue -> showCatalogue()
        }
    }

    override fun onDestroy() {
        webView?.destroy()
        super.onDestroy()
    }

    fun requestCatalogue() {
        val url = ServerConfig.getServerPath("bind/baby/getCatalogueAndArticle", 0)
        val map: MutableMap<String, String?> = HashMap()
        map["kId"] = kidId
        map["type"] = type.toString()
        // A failure shows a message; catalogues stays null and the popup is given null.
        OkHttp3Utils.getInstance().postSigned(url, map, object : JsonCallback<CatalogueResBean?>() {
            // A failure shows a message; catalogues stays null and the popup is given null.
            override fun onError(call: Call?, e: IOException?) {
                ToastUtil.showCenter(currentActivity, resources.getString(R.string.failed_to_get_data))
            }
            override fun onSuccess(catalogueResBean: CatalogueResBean?) {
                // A null body is ignored without any message.
                if (catalogueResBean == null) return
                // One result code sends the user to login, 1 stores the catalogue, and any other
                // code is shown as an error.
                if (500713 == catalogueResBean.is_success) {
                    Router.jumpToLogin(currentActivity, true, true)
                } else if (1 == catalogueResBean.is_success) {
                    catalogues = catalogueResBean.getData().getCatalogue()
                } else {
                    ToastUtil.showErrorCode(
                        currentActivity,
                        catalogueResBean.getIs_success()
                    )
                }
            }
        })
    }

    /**
     * Scales only the base colour's alpha: 0xFFFFFFFF with 0.5 gives 255 × 0.5 = 127.5, truncated
     * to 127, with red, green and blue kept.
     */
    private fun withAlpha(baseColor: Int, alpha: Float): Int {
        val red = Color.red(baseColor)
        val green = Color.green(baseColor)
        val blue = Color.blue(baseColor)
        return Color.argb((Color.alpha(baseColor) * alpha).toInt(), red, green, blue)
    }

    private fun showCatalogue() {
        // A second tap on the catalogue button closes an open popup instead of opening another.
        if (catalogPopup != null && catalogPopup!!.isShow) {
            catalogPopup!!.dismiss()
            return
        }
        // An empty selection only closes the popup; a non-empty one becomes the new url and
        // reloads the page under the same prefix.
        catalogPopup = MusicListPopup.showCataloguePopup(currentActivity, catalogues, url.orEmpty()) { url ->
            catalogPopup!!.dismiss()
            if (url!!.length > 0) {
                this@WebParentingActivity.url = url
                webView?.loadUrl("https://cdn.example/$url")
            }
        }
    }

    companion object {
        fun start(context: Context, url: String?, kidId: String?, type: Int) {
            // Shortcut that always asks for page titles to be shown.
            startWithTitleFlag(context, url, kidId, true, type)
        }

        fun startWithTitleFlag(
            context: Context,
            url: String?,
            kidId: String?,
            parseTitle: Boolean,
            type: Int
        ) {
            val bundle = Bundle()
            bundle.putBoolean("PARSE_TITLE", parseTitle)
            bundle.putString("URL", url)
            bundle.putString("kid", kidId)
            bundle.putInt("flag", type)
            ActivityNavigator.startActivity(context, WebParentingActivity::class.java, bundle)
        }
    }
}
