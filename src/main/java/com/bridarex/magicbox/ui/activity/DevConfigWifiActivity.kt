/*
 * Binds a box by sending it Wi-Fi credentials and a server-issued key over the BLE link that is
 * already open, then waiting for the box's JSON reply on that link. initData registers boxAnswers
 * with BleConnectionManager and onDestroy removes it, so replies reach this page only while it
 * exists. The Next tap fetches the key over HTTP and writes the request as JSON bytes. The outcome
 * arrives later through onCharacteristicChanged, and the loading shown at the tap stays until a
 * reply or an early failure hides it.
 */
package com.bridarex.magicbox.ui.activity

import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import ble.BleConnectionManager
import ble.GattListener
import com.blankj.utilcode.util.GsonUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.data.BluetoothBindReqData
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.utils.IntentHelper
import coroutine.withIo
import coroutine.withMain
import helper.RefreshAction
import kotlinx.coroutines.launch
import org.json.JSONObject
import response.ResponseChecker

/**
 * The box's Wi-Fi, over the BLE link the search page made: the Wi-Fi name and password go to the
 * box with a bind key from the vendor API; the box joins the Wi-Fi, binds itself to the account
 * with the key and answers over BLE (code 0 and its device id); then Home loads the devices again.
 */
class DevConfigWifiActivity : BaseMagicBoxActivity() {

    /**
     * Sent as text in the bind request; 201 is used when the bundle gives no value.
     */
    private var deviceType = 201

    private val boxAnswers = object : GattListener {
        override fun onCharacteristicChanged(data: ByteArray?, isSuccess: Boolean, characteristic: BluetoothGattCharacteristic?) {
            // Each notification is decoded to text and parsed as a JSON object. Null data or text
            // that does not parse is ignored, and the loading stays shown.
            val answer = runCatching { JSONObject(String(data ?: return)) }.getOrNull() ?: return
            lifecycleScope.launch {
                withMain {
                    hideLoading()
                    // A missing code reads as -1 and counts as failure; only 0 binds. For example,
                    // {"code":0} closes the page with RESULT_OK, while {"code":3} shows a toast
                    // and keeps the page open for another try.
                    if (answer.optInt("code", -1) == 0) {
                        ToastUtil.showCenter(this@DevConfigWifiActivity, getString(R.string.magic_box_bind_success))
                        // Home loads the devices again, the new box among them.
                        RefreshAction(this@DevConfigWifiActivity).start()
                        // RESULT_OK reaches the caller that opened this page through
                        // startActivityForResult.
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        ToastUtil.showCenter(this@DevConfigWifiActivity, getString(R.string.magic_box_bind_failed))
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.magic_box_config_wifi_activity

    override fun initView() {
        setClickListeners(R.id.nextBtn)
    }

    override fun initData() {
        // A missing bundle and a missing key both give 201.
        deviceType = getBundle()?.getInt("deviceType", 201) ?: 201
        BleConnectionManager.addGattListener(boxAnswers)
    }

    override fun onClick(v: View) {
        if (v.id != R.id.nextBtn) return
        val ssid = findViewById<EditText>(R.id.ssidEt).text.toString().trim()
        val password = findViewById<EditText>(R.id.passwordEt).text.toString()
        // An empty SSID stops the tap. The password may be empty and is sent untrimmed.
        if (ssid.isEmpty()) return
        showLoading()
        lifecycleScope.launch {
            val key = withIo { MagicBoxHttpUtils.bindBefore() }
            // This covers no answer, a failed check, or a null key. The toast shows the server's
            // message, or no_net when there was no answer at all.
            if (key == null || !ResponseChecker.isSuccess(key) || key.data == null) {
                hideLoading()
                ToastUtil.showCenter(this@DevConfigWifiActivity, key?.message ?: getString(R.string.no_net))
                return@launch
            }
            // The bind key goes second, then the SSID and the password.
            val request = BluetoothBindReqData(deviceType.toString(), key.data!!, ssid, password, "")
            // A false return means the write was not started. On true nothing more happens here,
            // because the reply comes through boxAnswers.
            if (!BleConnectionManager.write(GsonUtils.toJson(request).toByteArray())) {
                hideLoading()
                ToastUtil.showCenter(this@DevConfigWifiActivity, getString(R.string.magic_box_bind_failed))
            }
        }
    }

    override fun onDestroy() {
        // The listener is removed first, so later BLE replies never reach a destroyed page.
        BleConnectionManager.removeGattListener(boxAnswers)
        super.onDestroy()
    }

    companion object {
        fun start(support5G: Boolean, deviceType: Int, activity: BaseMagicBoxActivity, listener: ActivityResultListener?) {
            val bundle = Bundle()
            bundle.putBoolean("support5G", support5G)
            bundle.putInt("deviceType", deviceType)
            IntentHelper.startActivityForResult(bundle, DevConfigWifiActivity::class.java, activity, listener)
        }
    }
}
