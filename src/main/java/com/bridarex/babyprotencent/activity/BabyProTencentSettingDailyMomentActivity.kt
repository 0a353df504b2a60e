/*
 * Shows and changes two device options, face snapshots and night snaps, by reading the app-wide
 * device data and sending text commands through the TencentIOT singleton. Views are looked up in
 * onLayoutInit, then onPostInit registers the command callback and fills the switches from the
 * cached data. Incoming JSON requests update that data and post message 99 to a main-looper
 * handler, which redraws the same views. User taps send commands and adjust the view state at
 * once. The callback is unregistered in onDestroy.
 */
package com.bridarex.babyprotencent.activity

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class BabyProTencentSettingDailyMomentActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener {

    /**
     * These views start as null, are filled in onLayoutInit and are later dereferenced with !!, so
     * any layout without these ids would throw on first use.
     */
    private var lightFaceLayout: RelativeLayout? = null
    private var nightSnapSwitch: SwitchCompat? = null
    private var smileSwitch: SwitchCompat? = null
    private var smileText: TextView? = null
    private var lightFaceText: TextView? = null

    /**
     * Only commandRequest acts; the other callbacks are empty.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(deviceId: String?, data: ByteArray?, length: Int) {}

        // Non-JSON payloads are dropped, so the cached data changes only on valid JSON.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                BabyProTencentApp.updateDeviceData(requestCmd)
                // This callback is not assumed to run on the main thread, so the view refresh is
                // posted to the main-looper handler rather than done here.
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(product: String?, data: ByteArray?, length: Int) {}

        override fun onInfoSEI(msg: String?) {}
    }

    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_daily_monent
    }

    override fun onPostInit() {
        super.onPostInit()
        TencentIOT.getInstance().registerCallback(commandCallback)
        // With no cached device data, the views keep their layout defaults.
        if (BabyProTencentApp.data == null) return
        // A SNAPSHOT value that is not an integer ends setup here, before either switch is set.
        val snapShot = try {
            BabyProTencentApp.data!!.SNAPSHOT.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // Any positive SNAPSHOT turns on the night-snap row; zero or a negative value greys it
        // out.
        if (snapShot > 0) {
            lightFaceLayout!!.isEnabled = true
            nightSnapSwitch!!.isEnabled = true
            lightFaceText!!.setTextColor(
                currentActivity.resources.getColor(
                    R.color.basis_black,
                    null
                )
            )
            // A density of 0 loads the drawable at the display's own density.
            nightSnapSwitch!!.buttonDrawable = resources.getDrawableForDensity(
                R.drawable.set_switch,
                0,
                null
            )
        } else {
            lightFaceLayout!!.isEnabled = false
            nightSnapSwitch!!.isEnabled = false
            lightFaceText!!.setTextColor(
                currentActivity.resources.getColor(
                    R.color.basis_gray,
                    null
                )
            )
            nightSnapSwitch!!.buttonDrawable = resources.getDrawableForDensity(
                R.drawable.set_switch_disable,
                0,
                null
            )
        }
        // Only the exact string "1" checks the switch.
        nightSnapSwitch!!.isChecked = "1" == BabyProTencentApp.data!!.NIGHT_SNAP
        // Any value other than "0" checks it. For SNAPSHOT "-1", the smile switch is on while the
        // night-snap row stays disabled, since -1 is not above 0.
        smileSwitch!!.isChecked = "0" != BabyProTencentApp.data!!.SNAPSHOT
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        nightSnapSwitch = findViewById(R.id.switch_btn_light)
        smileSwitch = findViewById(R.id.switch_btn_smile)

        smileText = findViewById(R.id.tv_smile)
        lightFaceText = findViewById(R.id.tv_light_face)
        lightFaceLayout = findViewById(R.id.rl_light_face)
        val rl_smile = findViewById<RelativeLayout>(R.id.rl_smile)

        // The activity itself handles these clicks in onClick.
        nightSnapSwitch?.setOnClickListener(this)
        smileSwitch?.setOnClickListener(this)
        // A tap on the whole smile row is handled apart from the switch, so the row toggles the
        // switch by hand.
        rl_smile.setOnClickListener(this)
        titleLayout.setOnLeftViewClickListener(this)
    }

    override fun onBackPressed() {
        ActivityNavigator.finishActivity(this)
        super.onBackPressed()
    }

    /**
     * When a switch is tapped, it has already flipped its checked state before this runs, so
     * isChecked is the new value.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.switch_btn_light -> if (isNightSnapAvailable()) {
                // Sends 1 when the switch is now off and 0 when it is now on. For example, turning
                // it on sends "DISABLE_NIGHT_SNAP,0".
                sendCommand("DISABLE_NIGHT_SNAP," + if (!nightSnapSwitch!!.isChecked) 1 else 0)
            } else {
                nightSnapSwitch!!.isChecked = !nightSnapSwitch!!.isChecked
                ToastUtil.showDefault(
                    currentActivity,
                    currentActivity.resources.getString(R.string.device_not_online_tips)
                )
            }
            // The switch has already toggled, so its state is passed straight through.
            R.id.switch_btn_smile -> smileSwitch?.let { setFaceSnapshotEnabled(it.isChecked) }
            // The row does not toggle the switch on its own, so it is flipped here first, then
            // applied like a direct switch tap.
            R.id.rl_smile -> smileSwitch?.let {
                it.isChecked = !it.isChecked
                setFaceSnapshotEnabled(it.isChecked)
            }
        }
    }

    override fun onDestroy() {
        // Unregistering before super stops new device requests from reaching this activity while
        // it is torn down.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        super.onDestroy()
    }

    override fun onLeftViewClick(v: View) {
        onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Registers this activity as the app's current one on every return to the foreground.
        BabyProTencentApp.setCurrentActivity(this)
    }

    private fun isNightSnapAvailable(): Boolean {
        return true
    }

    /**
     * All commands go to the product and device stored on the app object.
     */
    private fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(
            BabyProTencentApp.productId,
            BabyProTencentApp.deviceName,
            command,
            0
        )
    }

    // Refreshes the switches once the device has reported its current settings
    private val handler: Handler = Handler(Looper.getMainLooper()) { msg: Message ->
        if (msg.what == 99) {
            // Runs before the data is read, whether or not parsing succeeds.
            cancelRequests()
            try {
                // A parse failure leaves every view as it was, because the exception is caught
                // before any view is touched.
                val v = BabyProTencentApp.data!!.SNAPSHOT.toInt()
                lightFaceLayout!!.isEnabled = v > 0
                nightSnapSwitch!!.isEnabled = v > 0
                nightSnapSwitch!!.isChecked = "1" == BabyProTencentApp.data!!.NIGHT_SNAP
                smileSwitch!!.isChecked = "0" != BabyProTencentApp.data!!.SNAPSHOT
                if (v > 0) {
                    lightFaceText!!.setTextColor(
                        currentActivity.resources.getColor(
                            R.color.basis_black,
                            null
                        )
                    )
                    nightSnapSwitch!!.buttonDrawable =
                        resources.getDrawableForDensity(R.drawable.set_switch, 0, null)
                } else {
                    lightFaceText!!.setTextColor(
                        currentActivity.resources.getColor(
                            R.color.basis_gray,
                            null
                        )
                    )
                    nightSnapSwitch!!.buttonDrawable =
                        resources.getDrawableForDensity(R.drawable.set_switch_disable, 0, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Returning true marks every message as handled, including any with a code other than 99.
        true
    }

    /**
     * Sends the command and updates the night-snap row at once, without waiting for the device to
     * confirm. A later device report redraws the row through the handler.
     */
    fun setFaceSnapshotEnabled(isChecked: Boolean) {
        if (isChecked) {
            sendCommand("FACE_SNAPSHOT,1")
            lightFaceLayout!!.isEnabled = true
            nightSnapSwitch!!.isEnabled = true
            lightFaceText!!.setTextColor(
                currentActivity.resources.getColor(
                    R.color.basis_black,
                    null
                )
            )
            nightSnapSwitch!!.buttonDrawable = resources.getDrawableForDensity(
                R.drawable.set_switch,
                0,
                null
            )
        } else {
            sendCommand("FACE_SNAPSHOT,0")
            lightFaceLayout!!.isEnabled = false
            nightSnapSwitch!!.isEnabled = false
            lightFaceText!!.setTextColor(
                currentActivity.resources.getColor(
                    R.color.basis_gray,
                    null
                )
            )
            nightSnapSwitch!!.buttonDrawable = resources.getDrawableForDensity(
                R.drawable.set_switch_disable,
                0,
                null
            )
        }
    }
}
