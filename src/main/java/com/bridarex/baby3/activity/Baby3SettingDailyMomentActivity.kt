/*
 * Shows and edits a device's daily snapshot settings: the snapshot mode, a night snapshot switch
 * and a two-way character choice, each sent to the device as a comma-separated text command. The
 * views are found in onLayoutInit, then onPostInit fills them once from Baby3App.data. They are
 * filled again whenever the registered TencentIOT callback gets a JSON request, which updates
 * Baby3App.data and posts message 99 to a main-looper handler. When the user picks a mode, the
 * label changes right away as well as on the next device reply. updateUiForMode greys out and
 * disables the night and character controls whenever the snapshot mode is off.
 */
package com.bridarex.baby3.activity

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby3SettingDailyMomentActivity : BaseActivity2() {
    private var switchLight: SwitchCompat? = null
    private var lightFaceText: TextView? = null
    private var smileText: TextView? = null
    private var characterTitle: TextView? = null
    private var lightFaceLayout: RelativeLayout? = null
    private var characterLayout: RelativeLayout? = null
    private var characterRadioGroup: RadioGroup? = null
    /**
     * Dialog entries in the order pv, p, v, close; a chosen dialog position indexes this list, so
     * this order must match the FACE_SNAPSHOT mapping in onClick.
     */
    private val sensitivityList: MutableList<SensitivityBean> =
        ArrayList<SensitivityBean>()
    /**
     * Registered in onPostInit and removed in onDestroy; only commandRequest acts, and the other
     * callbacks ignore their data.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(uuid: String?, msgType: ByteArray?, length: Int) {
        }

        override fun onInfoSEI(uuid: String?) {}

        override fun commandRequest(uuid: String, request: String) {
            // Non-JSON requests are dropped without touching the stored data or the screen.
            if (JsonUtil.isJsonString(request)) {
                Baby3App.updateDeviceData(request)
                // Refresh the settings on the main thread
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(uuid: String?, buf: ByteArray?, length: Int) {}
    }
    /**
     * Redraws the mode label, the night switch and the enabled state from Baby3App.data; returning
     * true marks the message as handled.
     */
    private val handler = Handler(
        Looper.getMainLooper()
    ) { msg: Message ->
        if (msg.what == 99) {
            cancelRequests()
            // A SNAPSHOT value that is not a whole number throws here and falls back to 0, so it
            // shows as off.
            val number: Int = try {
                Baby3App.data!!.SNAPSHOT.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                0
            }
            // Device codes map as 0 off, 1 p, 2 v, 3 pv; for example SNAPSHOT "2" shows the v
            // label and keeps the controls enabled because 2 > 0.
            when (number) {
                0 -> smileText?.text = getString(R.string.babypro2_moment_setting_close)
                1 -> smileText?.text = getString(R.string.babypro2_moment_setting_p)
                2 -> smileText?.text = getString(R.string.babypro2_moment_setting_v)
                3 -> smileText?.text = getString(R.string.babypro2_moment_setting_pv)
                else -> smileText?.text = getString(R.string.babypro2_moment_setting_close)
            }
            if (switchLight != null) {
                // NIGHT_SNAP "1" checks the switch; any other value leaves it unchecked.
                switchLight!!.setChecked("1" == Baby3App.data!!.NIGHT_SNAP)
            }
            updateUiForMode(number > 0)
        }
        true
    }

    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_daily_monent
    }

    override fun onPostInit() {
        super.onPostInit()
        // Cleared first so that calling onPostInit again does not append a second set of four
        // entries.
        sensitivityList.clear()
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.babypro2_moment_setting_pv),
                getString(R.string.babypro2_moment_setting_pv_tips)
            )
        )
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.babypro2_moment_setting_p),
                getString(R.string.babypro2_moment_setting_p_tips)
            )
        )
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.babypro2_moment_setting_v),
                getString(R.string.babypro2_moment_setting_v_tips)
            )
        )
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.babypro2_moment_setting_close),
                getString(R.string.babypro2_smile_dialog_tips)
            )
        )
        // Registered before the null check, so device replies can still fill the screen when
        // Baby3App.data is not set yet.
        TencentIOT.getInstance().registerCallback(commandCallback)
        if (Baby3App.data == null) {
            return
        }
        val number: Int = try {
            Baby3App.data!!.SNAPSHOT.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        when (number) {
            0 -> smileText?.text = getString(R.string.babypro2_moment_setting_close)
            1 -> smileText?.text = getString(R.string.babypro2_moment_setting_p)
            2 -> smileText?.text = getString(R.string.babypro2_moment_setting_v)
            3 -> smileText?.text = getString(R.string.babypro2_moment_setting_pv)
            else -> smileText?.text = getString(R.string.babypro2_moment_setting_close)
        }
        updateUiForMode(number > 0)
        if (switchLight != null) {
            switchLight!!.setChecked(
                "1" == Baby3App.data!!.NIGHT_SNAP
            )
        }
        // An empty SNAP_BABY hides the character row entirely.
        val snapBaby = Baby3App.data!!.SNAP_BABY
        if (snapBaby.isEmpty()) {
            characterLayout?.visibility = View.GONE
        } else {
            characterLayout?.visibility = View.VISIBLE
            // "1" selects the first radio button and any other non-empty value selects the second.
            // The group listener is detached while checking it, so no SET_SNAP_BABY is sent.
            val defaultRadioButton =
                if ("1" == snapBaby) characterRadioGroup!!.getChildAt(0) else characterRadioGroup!!.getChildAt(
                    1
                )
            characterRadioGroup?.setOnCheckedChangeListener(null)
            (defaultRadioButton as RadioButton).isChecked = true
            characterRadioGroup?.setOnCheckedChangeListener { group: RadioGroup, checkedId: Int -> onCharacterChecked(group, checkedId) }
        }
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { v: View -> onBackPressedDispatcher.onBackPressed() }
        switchLight = findViewById<SwitchCompat>(R.id.switch_btn_light)
        lightFaceText = findViewById<TextView>(R.id.tv_light_face)
        smileText = findViewById<TextView>(R.id.tv_smile)
        lightFaceLayout = findViewById<RelativeLayout>(R.id.rl_light_face)
        characterTitle = findViewById<TextView>(R.id.characterTitle)
        characterLayout = findViewById<RelativeLayout>(R.id.characterLayout)
        characterRadioGroup = findViewById<RadioGroup>(R.id.characterRadioGroup)
        // The switch and the mode row both send their clicks to onClick.
        switchLight?.setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_smile).setOnClickListener(this)
        // This listener would also fire when onPostInit checks the stored choice, which is why
        // onPostInit detaches it first.
        characterRadioGroup?.setOnCheckedChangeListener { group: RadioGroup, checkedId: Int -> onCharacterChecked(group, checkedId) }
    }

    private fun onCharacterChecked(group: RadioGroup, checkedId: Int) {
        // Only the first button sends 1; any other checked id sends 0.
        if (checkedId == group.getChildAt(0).getId()) {
            sendCommand("SET_SNAP_BABY,1")
        } else {
            sendCommand("SET_SNAP_BABY,0")
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val id = v.id
        if (id == R.id.rl_smile) {
            // Builds the mode dialog from sensitivityList with the current label text and the
            // cancel and save labels; the lambda receives the chosen list position.
            val dialog = DialogFactory.getInstance()
                .createSensitivityDialog(
                    this,
                    this.resources.getString(R.string.babypro2_setting_moment_album),
                    sensitivityList,
                    smileText?.text.toString(),
                    this.resources.getString(R.string.Cancel),
                    this.resources.getString(R.string.remind_light_save)
                ) { dialog1: Dialog, position: Int ->
                    if (isDeviceOnline()) {
                        // List positions map to the device's snapshot modes in reverse order
                        when (position) {
                            // Positions follow sensitivityList order, so position 0 (pv) sends 3,
                            // position 1 (p) sends 1 and position 3 (close) sends 0.
                            0 -> sendCommand("FACE_SNAPSHOT,3")
                            1 -> sendCommand("FACE_SNAPSHOT,1")
                            2 -> sendCommand("FACE_SNAPSHOT,2")
                            3 -> sendCommand("FACE_SNAPSHOT,0")
                        }
                        // Updates the label locally without waiting for the device reply; position
                        // 3 gets the off string, and every other position uses its list title.
                        smileText?.text = if (position == 3) getString(R.string.babypro2_moment_setting_close) else sensitivityList[position].title
                        updateUiForMode(position != 3)
                    } else {
                        ToastUtil.showDefault(
                            this@Baby3SettingDailyMomentActivity,
                            this@Baby3SettingDailyMomentActivity.resources.getString(R.string.device_not_online_tips)
                        )
                    }
                    dialog1.dismiss()
                }
            dialog.show()
        } else if (id == R.id.switch_btn_light) {
            if (isDeviceOnline()) {
                // The switch has already toggled when the click arrives, and the command disables
                // night snapshots, so a checked switch sends 0 and an unchecked one sends 1.
                sendCommand("DISABLE_NIGHT_SNAP," + if (switchLight!!.isChecked()) 0 else 1)
            } else {
                // Reverts the toggle that the click already applied.
                switchLight?.let { it.setChecked(!it.isChecked()) }
                ToastUtil.showDefault(
                    this,
                    this.resources.getString(R.string.device_not_online_tips)
                )
            }
        }
    }

    override fun onDestroy() {
        // Unregistered before super so the callback stops before the activity is torn down.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
    }

    private fun isDeviceOnline(): Boolean {
        return true
    }

    private fun sendCommand(command: String) {
        // Sends the raw command text to the device identified by Baby3App.productId and
        // Baby3App.deviceName.
        TencentIOT.getInstance().sendCmdSync(
            Baby3App.productId,
            Baby3App.deviceName,
            command, 0
        )
    }

    private fun updateUiForMode(enabled: Boolean) {
        lightFaceLayout?.setEnabled(enabled)
        switchLight?.setEnabled(enabled)
        // Each button is disabled on its own because a ViewGroup's enabled state does not pass
        // down to its children.
        for (i in 0..<(characterRadioGroup?.getChildCount() ?: 0)) {
            characterRadioGroup?.getChildAt(i)?.isEnabled = enabled
        }
        lightFaceText?.setTextColor(
            this.resources.getColor(
                if (enabled) R.color.basis_black else R.color.basis_gray,
                null
            )
        )
        characterTitle?.setTextColor(
            this.resources.getColor(
                if (enabled) R.color.basis_black else R.color.basis_gray,
                null
            )
        )
        // The switch drawable is swapped too, so that the disabled state is also visible on the
        // switch.
        val drawable =
            if (enabled) R.drawable.set_switch else R.drawable.set_switch_disable
        switchLight?.setButtonDrawable(resources.getDrawableForDensity(drawable, 0, null))
    }
}
