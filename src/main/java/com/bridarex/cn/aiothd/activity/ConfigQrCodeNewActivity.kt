/*
 * Displays a QR code carrying the Wi-Fi name, password, a time-zone offset and server-issued
 * binding data for a device being set up. On start it either draws a bind string passed in the
 * intent as is, or posts a signed request for one. A successful reply is prefixed with a
 * device-family tag and the Wi-Fi fields, encoded, reversed and drawn with ZXing into the image
 * view. Each successful reply starts a coroutine counter that shows a refresh overlay after 180
 * seconds; tapping that overlay or the failure image requests new data. The intent's flag extra
 * decides both the QR tag and where the Next and title-bar buttons lead.
 */
package com.bridarex.cn.aiothd.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.SpanUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.filter.B64Codec
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.JsonCallback
import com.blankj.utilcode.util.ColorUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.TimeZoneFormatter
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.R
import com.bridarex.device.dialog.QrTipsDialog
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.reminder.bean.BindBeforBean
import bus.MessageBus
import app.config.ServerConfig
import app.reminder.EnabledSetting
import route.RouteManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import java.io.IOException
import java.util.HashMap
import java.util.TimeZone
import kotlin.time.Duration.Companion.seconds

/**
 * Implements the title bar's left and right listeners and View.OnClickListener itself, so
 * initViews wires the handlers below by passing this.
 */
class ConfigQrCodeNewActivity : BaseActivity2(),TitleLayout.OnLeftViewClickListener,
    View.OnClickListener, TitleLayout.OnRightViewClickListener {
    private var wifiName: String? = null
    private var wifiPassword: String? = null
    private var deviceName: String? = null
    private var sceneName: String? = null
    private var smallImage: String? = null
    private var refreshLayout: RelativeLayout? = null
    /**
     * Set from the isRestWifi extra; when true, Next goes straight to MainActivity instead of
     * GuideActivity.
     */
    private var restWifi = false
    private var qrImageView: ImageView? = null
    private var timerJob: Job? = null
    /**
     * Seconds since the last startTimer; stopTimer resets it to zero so a new code gets a full 180
     * seconds.
     */
    private var elapsedSeconds = 0
    private var qrLayout: RelativeLayout? = null
    /**
     * Holds the device's default zone ID once initViews runs; it is sent raw with the bind request
     * and converted to a UTC offset for the QR payload.
     */
    private var timeZone: String? = ""

    private fun startTimer() {
        timerJob = lifecycleScope.launch {
            while (isActive) {
                ensureActive()
                delay(1.seconds) // 协程延迟不阻塞线程
                elapsedSeconds++

                if (elapsedSeconds >= 180) {
                    withContext(Dispatchers.Main) {
                        refreshLayout!!.visibility = View.VISIBLE
                    }
                    // stopTimer cancels this same job, so isActive turns false and the loop ends
                    // after this pass.
                    stopTimer()
                }
            }
        }
    }

    private fun stopTimer() {
        elapsedSeconds = 0
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * Raw FLAG_AROUT extra. It is never rewritten, because generateQrCode maps a local copy, so
     * onClick and onRightViewClick strip suffixes themselves.
     */
    private var flagAround: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_zxing_new
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        com.gyf.immersionbar.ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F7).navigationBarDarkIcon(true).init()
    }

    override fun initView() {
        super.initView()
        // Shows the scanning tips dialog over the page each time it opens.
        QrTipsDialog().show(this)
    }

    override fun initViews() {
        val titleBar = findViewById<TitleLayout>(R.id.tl_zxing)
        refreshLayout = findViewById<RelativeLayout>(R.id.refreshRl)
        val nextTv = findViewById<TextView>(R.id.tv_next)
        val refreshTv = findViewById<TextView>(R.id.refreshTv)
        qrImageView = findViewById<ImageView>(R.id.iv_zxing)
        val qrImageFail = findViewById<ImageView>(R.id.iv_zxing_fail)
        qrLayout = findViewById(R.id.rl_zxing)


        val intent = this.intent
        // Without an intent there are no credentials to encode, so the page closes.
        if (intent == null) {
            ActivityNavigator.finishActivity(this)
            return
        }

        wifiName = intent.getStringExtra("wifiName")
        wifiPassword = intent.getStringExtra("wifiPW")
        deviceName = intent.getStringExtra("deviceName")
         sceneName = intent.getStringExtra("sceneName")
         flagAround = intent.getStringExtra("FLAG_AROUT")
        smallImage = intent.getStringExtra("smallImg")
        restWifi = intent.getBooleanExtra("isRestWifi", false)
        val bindInfoStr = intent.getStringExtra("bindInfo")

        timeZone = TimeZone.getDefault().getID();


        titleBar.setOnLeftViewClickListener(this)
        titleBar.setOnRightViewClickListener(this)
        nextTv.setOnClickListener(this)
        qrImageFail.setOnClickListener(this)

        // A bind string passed in is drawn without generateQrCode's flag and Wi-Fi wrapping and
        // without starting the expiry timer; otherwise one is fetched from the server.
        if (!bindInfoStr.isNullOrEmpty()) {
            showQrCodeDelayed(bindInfoStr)
        } else {
            requestBindInfo()
        }

        SpanUtils.with(refreshTv).append("二维码已失效")
            .setFontSize(ScreenUtils.spToPx(this, 15f))
            .setForegroundColor(ColorUtils.getColor(R.color.basis_black))
            .appendLine()
            .append("刷新").setFontSize(ScreenUtils.spToPx(this, 15f))
            .setForegroundColor(ColorUtils.getColor(R.color.basis_connected_blue))
            .create()
        // Tapping the expired overlay hides it and fetches a fresh bind string, and a successful
        // reply restarts the timer.
        refreshLayout!!.setOnClickListener {
            refreshLayout!!.visibility = View.GONE
            requestBindInfo()
        }
    }

    fun showQrCodeDelayed(data: String?) {
        // Defers drawing by 10 ms on the view's queue, because createQrBitmap returns null while
        // the view has no width or height, which would leave the image empty.
        qrImageView!!.postDelayed({ showQrCode( data) }, 10)
    }

    /**
     * Any exception from encoding is only printed, leaving the image view visible but without a
     * new bitmap.
     */
    private fun showQrCode( data: String?) {
        qrLayout!!.visibility = View.GONE
        qrImageView!!.visibility = View.VISIBLE
        try {
            qrImageView!!.setImageBitmap(createQrBitmap(data))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 调用后端接口获取聚合绑定二维码数据
     */
    fun requestBindInfo() {
        showLoading(getText(R.string.zxing_loading_tips).toString())
        val userId = SpUtils.getString(this, "USERUID")
        val url: String = ServerConfig.getServerPath("bind/bind/bindBefore", 0)
        val paramsMap = HashMap<String, String>()
        paramsMap["userId"] = userId
        // userId is always sent, while scene, logo, device name and zone are added only when
        // non-empty.
        if (!sceneName.isNullOrEmpty()) {
            paramsMap["sceneName"] = sceneName!!
        }
        if (!smallImage.isNullOrEmpty()) {
            paramsMap["logoName"] = smallImage!!
        }
        if (!deviceName.isNullOrEmpty()) {
            paramsMap["deviceName"] = deviceName!!
        }
        if (!timeZone.isNullOrEmpty()) {
            paramsMap["timeZome"] = timeZone!!
        }
        // Outcomes by is_success: 1 shows the image, starts the timer and draws the code, with
        // generateQrCode hiding the loading view. 0 shows the server message, and 500713 goes to
        // login. Any other value, like a transport error, shows the failure layout, whose image
        // retries.
        OkHttp3Utils.getInstance().postSigned(url, paramsMap, object : JsonCallback<BindBeforBean>() {
            override fun onError(call: Call, e: IOException) {
                qrLayout!!.visibility = View.VISIBLE
                qrImageView!!.visibility = View.INVISIBLE
                hideLoading()
            }

            override fun onSuccess(responseBean: BindBeforBean?) {
                if (responseBean == null) {
                    hideLoading()
                    ToastUtil.showCenter(activity, getString(R.string.failed_to_get_data))
                    return
                }
                if (500713 == responseBean.is_success) {
                    hideLoading()
                    Router.jumpToLogin(activity, true, true)
                } else if (responseBean.is_success == 0) {
                    hideLoading()
                    ToastUtil.showBottom2(activity, responseBean.message)
                } else if (1 == responseBean.is_success) {
                    qrLayout!!.visibility = View.GONE
                    qrImageView!!.visibility = View.VISIBLE
                    startTimer()
                    generateQrCode(responseBean.data)
                } else {
                    hideLoading()
                    qrLayout!!.visibility = View.VISIBLE
                    qrImageView!!.visibility = View.INVISIBLE
                    ToastUtil.showErrorCode(activity, responseBean.is_success)
                }
            }
        })
    }


    fun generateQrCode(data: String?) {

        val wifi_name = wifiName
        val wifi_pw = wifiPassword
        val timeZone = TimeZoneFormatter.formatUtcOffset(timeZone)
        var flagAround = flagAround

        // Examples: CHAIR becomes BB_CHAIR, BABYCAM becomes BABYCAM_CN and BABY2 becomes
        // BABYPRO_CN. An unlisted or null flag becomes an empty tag, so the payload then starts
        // with a comma.
        flagAround = when (flagAround) {
            "FLAG_BABY2", "5d9da380dabbcf81130925", "5d9da380dabbcf8ea34343", "BABY2", "BABY4_TENCENT" ->
                "BABYPRO_CN"

            "CHAIR" ->
                "BB_$flagAround"

            "BABYCAM", "BABYPRO" -> {
                "${flagAround}_CN"
            }
            else -> {
                ""
            }
        }

        // Fields are comma separated, so commas inside the Wi-Fi name and password become the
        // literal text \x2c to keep five fields; for example, a name a,b is written as a\x2cb.
        val strQrData =
            "$flagAround,${wifi_name?.replace(",", "\\x2c")},${wifi_pw?.replace(",","\\x2c")},$timeZone,$data"
        val strQrDataBase64 = StringBuilder(B64Codec.encodeSafe(strQrData))
        // StringBuilder.reverse turns the encoded text back to front before drawing, and line
        // breaks are removed in the call below.
        val strQrDataFinal = strQrDataBase64.reverse()

        try {
            qrImageView!!.setImageBitmap(
                createQrBitmap(
                    strQrDataFinal.toString().replace("\n", "")
                )
            )
        } catch (e: WriterException) {
            // Only WriterException is caught here; after it the loading view is still hidden.
            e.printStackTrace()
        }

        hideLoading()
    }

    fun createQrBitmap(content: String?): Bitmap? {
        // Returns null for empty content, a missing view or an unmeasured view, since the matrix
        // is scaled to the view's size.
        if (content.isNullOrEmpty() || qrImageView == null)
            return null
        if (qrImageView!!.width <= 0 || qrImageView!!.height <= 0)
            return null

        // UTF-8 keeps non-ASCII Wi-Fi names intact, level L error correction adds the least
        // redundancy and so leaves the most room for data, and a zero margin lets the code fill
        // the view.
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to "L",
            EncodeHintType.MARGIN to "0"
        )
        val matrix = MultiFormatWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            qrImageView!!.width,
            qrImageView!!.height,
            hints
        )
        // Each set module becomes opaque black and each unset one opaque white in a row-major
        // array at index y*width+x; for example, in a matrix 300 wide, pixel (5,2) sits at 605.
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)

        for (y in 0..<height) {
            val offset = y * width
            for (x in 0..<width) {
                pixels[offset + x] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    override fun onClick(view: View) {
        if (view.id == R.id.tv_next) {
            // Strips the suffixes that generateQrCode's mapping can add, so both BB_CHAIR and
            // CHAIR read as CHAIR.
            var flagArround = flagAround.orEmpty()
                .replace("_EN", "")
                .replace("_CN", "")
                .replace("BB_", "")

            val bundle = Bundle()

            if (flagArround == "CHAIR") {
                // The chair flow returns to MainActivity with action set to refresh and closes
                // this page.
                bundle.putString("action", "refresh")
                RouteManager.getInstance()
                    .build("/app/MainActivity")
                    .with(bundle)
                    .navigation()
                ActivityNavigator.finishActivity(this)
            } else {
                // A first-time setup enables the setting through MessageBus and goes on to
                // GuideActivity with the raw flag, while a Wi-Fi reset returns to MainActivity.
                if (!restWifi) {
                    // 发送事件消息
                    MessageBus.getDefault().post(EnabledSetting(true))
                    bundle.putString("FLAG_AROUT", flagAround)
                    ActivityNavigator.start(this, GuideActivity::class.java, bundle)
                } else {
                    RouteManager.getInstance()
                        .build("/app/MainActivity")
                        .with(bundle)
                        .navigation()
                }
            }

        }
        else if(view.id == R.id.iv_zxing_fail){
            requestBindInfo()
        }
    }

    override fun onDestroy() {
        stopTimer()
        // Passes -1f to undo the full brightness set in onResume; stopping the timer keeps its
        // coroutine from touching views after destroy.
        ScreenUtils.setScreenBrightness(this, -1f)
        super.onDestroy()
    }

    override fun onLeftViewClick(view: View) {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Sets brightness to 1f on every resume, including a return from another app, until
        // onDestroy reverts it.
        ScreenUtils.setScreenBrightness(this, 1f)
    }

    override fun onRightViewClick(view: View?) {
        var flagAround = flagAround.orEmpty()
            .replace("_EN", "")
            .replace("_CN", "")
            .replace("BB_", "")
        // Only the chair and the three baby families open a web page; any other flag does nothing.
        when(flagAround){
            "CHAIR" -> X5WebLauncher.openChairPage(this)
            "BABY2","BABYCAM","BABYPRO" -> X5WebLauncher.openGalraRaPage(this)
        }
    }

    companion object
}
