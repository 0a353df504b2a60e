/*
 * Checks whether the phone can use a Wi-Fi network whose name and password arrive as intent
 * extras, and shows either a success or a failure state. onLayoutInit binds the views and click
 * handlers, and onPostInit reads the extras, loads the loading-animation asset and starts the
 * check. startConnectCheck either tests the network the phone is already on or connects to the
 * named one, and its callback switches the screen through showConnectedState or showFailedState.
 * Retry replaces the name and password from a dialog and runs the check again. finish hands the
 * current name and password back to the caller.
 */
package com.bridarex.device.activity

import com.bridarex.baselib.util.ScreenUtils

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.WifiCheckUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.R
import com.bridarex.device.dialog.WifiInfoDialogHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.libpag.PAGFile
import org.libpag.PAGImageView

class WiFiStatusCheckActivity : BaseActivity2() {

    /**
     * The views are nullable and are assigned in onLayoutInit, so any ?. call made before that
     * does nothing.
     */
    private var pagCheckView: PAGImageView? = null
    private var wifiCheckIcon: AppCompatImageView? = null
    private var wifiStatusText: TextView? = null
    private var successTipsView: TextView? = null
    private var checkSuccessView: TextView? = null
    private var checkFailedRetryView: TextView? = null  // 重试
    private var checkFailedBackView: TextView? = null  // 返回
    private var checkFailedLayout: LinearLayout? = null
    private var wifiCheckUtils: WifiCheckUtils? = null
    /**
     * Stays empty until onPostInit loads the asset; while it is empty, startConnectCheck starts
     * the check but skips the loading UI and the animation.
     */
    private var pagPath = ""
    /**
     * Read from the extras "wifiName" and "wifiPW", overwritten by the retry dialog, and returned
     * by finish.
     */
    private var wifiName = ""
    private var wifiPassword = ""

    // 显示检测失败状态
    private fun showFailedState() {
        successTipsView?.visibility = View.GONE
        checkFailedLayout?.visibility = View.VISIBLE
        wifiCheckIcon?.visibility = View.VISIBLE
        checkSuccessView?.visibility = View.GONE
        pagCheckView?.visibility = View.GONE
        // A density of 0 makes Resources use the device's own display density.
        wifiCheckIcon?.background = resources.getDrawableForDensity(R.drawable.icon_wifi_check_failed, 0, null)
        wifiStatusText?.text = getString(R.string.wifi_status_failed)
    }

    // 显示连接成功状态
    private fun showConnectedState(showPasswordTip: Boolean = false) {
        checkSuccessView?.visibility = View.VISIBLE
        wifiCheckIcon?.visibility = View.VISIBLE
        checkFailedLayout?.visibility = View.GONE
        pagCheckView?.visibility = View.GONE
        wifiCheckIcon?.background = resources.getDrawableForDensity(R.drawable.icon_wifi_check_success, 0, null)
        wifiStatusText?.text = getString(R.string.wifi_status_connected)
        /**
         * 需要时显示密码确认提示
         */
        if (showPasswordTip) {
            successTipsView?.visibility = View.VISIBLE
            // Builds the tip so the labels are black and the network name and password are in the
            // tips color, over three lines.
            SpanUtils.with(successTipsView)
                .append("检测到手机已连接到热点：").setForegroundColor(getColor(R.color.basis_black))
                .append(wifiName).setForegroundColor(getColor(R.color.growth_tips_color))
                .appendLine()
                .append("请确认您输入的密码：").setForegroundColor(getColor(R.color.basis_black))
                .append(wifiPassword).setForegroundColor(getColor(R.color.growth_tips_color))
                .append(" 与该网络的密码完全相同。").setForegroundColor(getColor(R.color.basis_black)).appendLine()
                .append("密码若不匹配，您的设备将无法连接网络。").setForegroundColor(getColor(R.color.basis_black))
                .create()
        } else {
            successTipsView?.visibility = View.GONE
        }
    }

    /**
     * 进行WIFI连接检测
     */
    private fun startConnectCheck() {
        // 当前WIFI下进行连接测试
        if (wifiName == ScreenUtils.getWifiSsid(this)) {
            wifiCheckUtils?.checkCurrentWifiStatus { isConnected ->
                lifecycleScope.launch(Dispatchers.Main) {
                    // This runs in lifecycleScope on the main thread, so the result shows at least
                    // 2 seconds after the callback, and it is cancelled if the activity is
                    // destroyed first.
                    delay(2_000)
                    if (isConnected) {
                        showConnectedState(true)
                    } else {
                        showFailedState()
                    }
                }
            }
        } else {
            // Here the result callback switches the UI directly, then drops the connection
            // callbacks once an answer has arrived.
            wifiCheckUtils?.connectWifi(wifiName, wifiPassword) { isSuccess ->
                if (isSuccess) {
                    showConnectedState()
                } else {
                    showFailedState()
                }
                wifiCheckUtils?.unregisterCallbacks()
            }
        }
        if (pagPath.isEmpty()) {
            return
        }
        // 重置UI状态
        checkSuccessView?.visibility = View.GONE
        wifiCheckIcon?.visibility = View.GONE
        checkFailedLayout?.visibility = View.GONE
        pagCheckView?.visibility = View.VISIBLE
        wifiStatusText?.text = getString(R.string.wifi_status_connecting)

        // 播放pag动画
        pagCheckView?.apply {
            setPath(pagPath)
            // A negative repeat count loops the animation until a result state hides the view.
            setRepeatCount(-1)
            play()
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_wifi_status_check
    }

    override fun onPostInit() {
        super.onPostInit()

        wifiCheckUtils = WifiCheckUtils(this)
        intent.extras?.also {
            wifiName = it.getString("wifiName", "")
            wifiPassword = it.getString("wifiPW", "")
        }

        // Only the path of the loaded asset is kept; startConnectCheck hands it to the view on
        // each run.
        pagPath = PAGFile.Load(assets, "wifi_check_loading.pag").path()
        startConnectCheck()
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F7)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { finish() }
        pagCheckView = findViewById(R.id.wifiCheckPagView)
        wifiCheckIcon = findViewById(R.id.wifiCheckView)
        wifiStatusText = findViewById(R.id.wifiStatusView)
        successTipsView = findViewById(R.id.successTips)
        checkSuccessView = findViewById(R.id.checkSuccessfully)
        checkFailedLayout = findViewById(R.id.checkFailedLayout)
        checkFailedRetryView = findViewById(R.id.checkFailedRetry)
        checkFailedBackView = findViewById(R.id.checkFailedBack)
        checkSuccessView?.setOnClickListener { finish() }
        // Pre-fills the dialog with the current name; confirming replaces both values and reruns
        // the whole check.
        checkFailedRetryView?.setOnClickListener {
            WifiInfoDialogHelper().showInputDialog(
                this@WiFiStatusCheckActivity, wifiName
            ) { name, pwd ->
                wifiName = name
                wifiPassword = pwd
                startConnectCheck()
            }
        }
        checkFailedBackView?.setOnClickListener {
            finish()
        }
    }

    override fun isImmersiveEnabled(): Boolean {
        return false
    }

    /**
     * Every route that calls finish (title back, success button, back button) returns RESULT_OK
     * with the current values under "wifiName" and "wifiPwd", whatever the check's outcome.
     */
    override fun finish() {
        val bundle = Bundle().apply {
            putString("wifiName", wifiName)
            putString("wifiPwd", wifiPassword)
        }
        val data = Intent()
        data.putExtras(bundle)
        setResult(RESULT_OK, data)
        super.finish()
    }

    override fun onDestroy() {
        // Stops the animation and releases the connection callbacks before the base class tears
        // down.
        pagCheckView?.pause()
        wifiCheckUtils?.unregisterCallbacks()
        super.onDestroy()
    }
}
