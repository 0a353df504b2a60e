/*
 * Collects the Wi-Fi name and password handed over by start(), fetches provisioning data from the
 * bindBefore endpoint, and packs both into the encoded string code. That string and the
 * credentials are then passed to DeviceConnectAPConfigNetworkActivity. onResume drives the flow.
 * The first resume only fetches. Later resumes, typically after the user returns from system Wi-Fi
 * settings, either launch the config screen at once, show a confirmation dialog, or fetch again
 * with auto-navigation when code is still empty. isAnewWifi is shared by the settings button, the
 * dialog and each launch so the config screen is not auto-launched twice without another visit to
 * settings.
 */
package com.bridarex.cn.aiothd.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.filter.B64Codec
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.TimeZoneFormatter
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.R
import app.config.ServerConfig
import com.bridarex.reminder.bean.BindBeforBean
import java.io.IOException
import java.util.HashMap
import java.util.TimeZone
import okhttp3.Call
import listener.DialogActionListener

class DeviceConnectAPWifiActivity : BaseActivity2() {

    private var wifiName: String? = null
    private var wifiPw: String? = null
    private var deviceName: String? = null
    private var sceneName: String? = null
    private var flagAround: String? = null
    private var smallImage: String? = null
    private var timeZone: String? = null
    /**
     * Filled from bindBefore's data on success, then embedded in code and forwarded to the config
     * screen.
     */
    private var deviceData = ""
    /**
     * Makes only the first onResume fetch without navigating.
     */
    private var isFirst = true
    /**
     * True after the user is sent to Wi-Fi settings; false after the config screen is launched, so
     * returning from it shows the dialog instead of relaunching.
     */
    private var isAnewWifi = true
    /**
     * Null until navigateToConfigNetwork runs; whether it is empty chooses the onResume branch.
     */
    private var code: String? = null
    private var selectWifiImage: ImageView? = null
    private var connectWifiText: TextView? = null

    companion object {
        fun start(
            context: Context?,
            wifiName: String?,
            wifiPW: String?,
            deviceName: String?,
            sceneName: String?,
            FLAG_AROUT: String?,
            smallImg: String?
        ) {
            // Keys here must match the ones initData reads; note the password is stored under
            // "wifiPW" and the flag under "FLAG_AROUT".
            val bundle = Bundle()
            bundle.putString("wifiName", wifiName)
            bundle.putString("wifiPW", wifiPW)
            bundle.putString("deviceName", deviceName)
            bundle.putString("sceneName", sceneName)
            bundle.putString("FLAG_AROUT", FLAG_AROUT)
            bundle.putString("smallImg", smallImg)
            ActivityNavigator.start(context, DeviceConnectAPWifiActivity::class.java, bundle)

        }
    }

    /** 显示连接设备 Wi-Fi 的提示弹窗 */
    private fun showConnectedDialog(SSID: String?) {
        // Cancel re-arms isAnewWifi and opens settings so the next resume can check the SSID
        // again; confirm launches the config screen directly.
        CommonDialog.getOrCreate(this)
            .setContentAndColor("请确认手机WiFi已连接设备热点“Baby screen”", resources.getColor(R.color.dialog_title_color, null))
            .setCancelTextAndColor("去确认", resources.getColor(R.color.red, null))
            .setConfirmTextAndColor("已连接", resources.getColor(R.color.dialog_confirm_color, null))
            .setListener(object : DialogActionListener {
                /** 去确认 - 跳转系统设置 */
                override fun onCancelClick(dialog: Dialog) {
                    dialog.dismiss()
                    isAnewWifi = true
                    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                    startActivity(intent)
                }

                /** 已连接 - 进入配网 */
                override fun onConfirmClick(dialog: Dialog) {
                    dialog.dismiss()
                    // The SSID argument here comes from showConnectedDialog's parameter, which
                    // callers fill with wifiName.
                    DeviceConnectAPConfigNetworkActivity.start(
                        activity, SSID, wifiPw, deviceName, sceneName, flagAround, code, deviceData
                    )
                    isAnewWifi = false
                }
            })
            .show()
    }

    override fun getLayoutId(): Int = R.layout.activity_device_connect_ap_wifi

    override fun initImmersionBar() {
        super.initImmersionBar()
        val statusColorId = R.color.color_F7
        ImmersionBar.with(this)
            .statusBarColor(statusColorId)
            .statusBarDarkFont(true)
            .navigationBarColor(statusColorId)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun initData() {
        super.initData()
        val bundle = intent.extras
        if (bundle != null) {
            // getString with a default yields "" both when the key is missing and when start()
            // stored null.
            wifiName = bundle.getString("wifiName", "")
            wifiPw = bundle.getString("wifiPW", "")
            deviceName = bundle.getString("deviceName", "")
            sceneName = bundle.getString("sceneName", "")
            flagAround = bundle.getString("FLAG_AROUT", "")
            smallImage = bundle.getString("smallImg", "")
        }

        // Uses the views assigned in initView, so it needs initView to have run first.
        if ("SCREEN" == flagAround) {
            selectWifiImage!!.background = resources.getDrawableForDensity(R.drawable.screen_img_select_wifi, 0, null)
            connectWifiText!!.setText(R.string.ap_screen_desk_tips)
        }

        // The zone ID is sent raw as a request parameter and converted to a UTC offset for the
        // config string.
        timeZone = TimeZone.getDefault().id
    }

    override fun initView() {
        super.initView()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { ActivityNavigator.close(this) }
        setOnClick(R.id.tv_next_setting_wifi)
        selectWifiImage = findViewById(R.id.select_device_wifi_iv)
        connectWifiText = findViewById(R.id.connect_wifi_tv)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_next_setting_wifi) {
            // Marks a settings visit so the next onResume may auto-launch the config screen.
            isAnewWifi = true
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            startActivity(intent)
        }
    }

    /** 获取当前连接的 Wi-Fi SSID */
    private fun getCurrentSsid(): String {
        val wifiManager = activity.applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val info = wifiManager.connectionInfo
        // Android usually reports the SSID wrapped in double quotes, e.g. "\"Baby screen\"", so
        // the quotes are stripped before the contains check.
        return info.ssid.replace("\"", "")
    }

    /** 请求绑定前置接口获取配网数据 */
    private fun requestBindBefore(autoNavigate: Boolean) {
        // Optional fields are sent only when non-empty, so missing extras leave them out of the
        // request.
        val userId = SpUtils.get(activity, "USERUID").toString()
        val url = ServerConfig.getServerPath("bind/bind/bindBefore", 0)
        val params: MutableMap<String, String> = HashMap()
        params["userId"] = userId
        if (!sceneName.isNullOrEmpty()) {
            params["sceneName"] = sceneName!!
        }
        if (!smallImage.isNullOrEmpty()) {
            params["logoName"] = smallImage!!
        }
        if (!deviceName.isNullOrEmpty()) {
            params["deviceName"] = deviceName!!
        }
        if (!timeZone.isNullOrEmpty()) {
            params["timeZome"] = timeZone!!
        }

        // hideLoading runs in both callbacks; is_success 500713 forces login, 0 shows the server
        // message, 1 stores data and builds code, anything else shows the error code.
        OkHttp3Utils.getInstance().postSigned(url, params, object : JsonCallback<BindBeforBean>() {
            override fun onError(call: Call?, e: IOException?) {
                hideLoading()
                ToastUtil.showCenter(activity, resources.getString(R.string.failed_to_get_data))
            }

            override fun onSuccess(bindBeforBean: BindBeforBean?) {
                hideLoading()
                if (bindBeforBean == null) {
                    ToastUtil.showCenter(activity, resources.getString(R.string.failed_to_get_data))
                    return
                }

                when {
                    500713 == bindBeforBean.is_success -> Router.jumpToLogin(activity, true, true)
                    0 == bindBeforBean.is_success -> ToastUtil.showBottom2(activity, bindBeforBean.message)
                    1 == bindBeforBean.is_success -> {
                        deviceData = bindBeforBean.data
                        navigateToConfigNetwork(deviceData, autoNavigate)
                    }
                    else -> ToastUtil.showErrorCode(activity, bindBeforBean.is_success)
                }
            }
        })
    }

    /** 拼装配网数据并跳转到配网页面 */
    private fun navigateToConfigNetwork(deviceData: String?, shouldNavigate: Boolean) {
        // Commas separate the fields of rawConfig, so commas inside the SSID or password become
        // the literal text \x2c, e.g. "a,b" becomes "a\x2cb".
        val safeSSID = wifiName?.replace(",", "\\x2c")
        val safePW = wifiPw?.replace(",", "\\x2c")
        val time = TimeZoneFormatter.formatUtcOffset(timeZone)
        // Field order is flag, SSID, password, offset, deviceData; a null value is interpolated as
        // the text "null".
        val rawConfig = "$flagAround,$safeSSID,$safePW,$time,$deviceData"
        // The encoded text is reversed character by character, so "abc" becomes "cba", and any
        // line breaks are then removed.
        code = B64Codec.encodeSafe(rawConfig).reversed().replace("\n", "")
        if (shouldNavigate) {
            DeviceConnectAPConfigNetworkActivity.start(
                activity, wifiName, wifiPw, deviceName, sceneName, flagAround, code, this.deviceData
            )
            isAnewWifi = false
        }
    }

    override fun onResume() {
        super.onResume()
        if (isFirst) {
            isFirst = false
            requestBindBefore(false)
        } else if (!TextUtils.isEmpty(code)) {
            // When flagAround is not SCREEN, the check is contains(""), which is true for any
            // SSID, so only isAnewWifi decides; for SCREEN the SSID must contain "Baby screen".
            if (getCurrentSsid().contains(if ("SCREEN" == flagAround) "Baby screen" else "") && isAnewWifi) {
                DeviceConnectAPConfigNetworkActivity.start(
                    activity, wifiName, wifiPw, deviceName, sceneName, flagAround, code, deviceData
                )
                isAnewWifi = false
            } else {
                showConnectedDialog(wifiName)
            }
        } else {
            // Reached when an earlier fetch failed or has not answered yet; a second request may
            // then run alongside the first.
            requestBindBefore(true)
        }

    }
}
