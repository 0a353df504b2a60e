/*
 * Shows and edits a device's daily-moment snapshot settings: a snapshot mode picked from a
 * four-row dialog, a night-snapshot switch and a two-button character choice. Each edit goes out
 * as a text command through TencentIOT.sendCmdSync. The screen reads its state from Baby2App.data
 * once in onPostInit and again after each JSON command response. commandCallback stores that
 * response with Baby2App.updateDeviceData and posts message 99 to the main-looper handler.
 * Whenever the mode is off, setControlsEnabled greys out the other controls; the callback is
 * registered in onPostInit and unregistered in onDestroy.
 */
package com.bridarex.baby2.activity

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2SettingDailyMomentActivity : BaseActivity2() {

    private var nightSnapSwitch: SwitchCompat? = null
    private var lightFaceText: TextView? = null
    private var smileText: TextView? = null
    private var characterTitleView: TextView? = null
    private var lightFaceLayout: RelativeLayout? = null
    private var characterLayout: RelativeLayout? = null
    private var characterRadioGroup: RadioGroup? = null

    /**
     * Dialog rows in position order: 0 photo+video, 1 photo, 2 video, 3 close. applySnapshotMode
     * relies on this order both for the command value it sends and for indexing the title it
     * shows.
     */
    private val sensitivityItems = mutableListOf<SensitivityBean>()

    /**
     * Does no view work itself: it stores the data and leaves the UI update to handler. It reads
     * handler only when invoked, after construction, so handler being declared below it is fine.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(topic: String?, data: ByteArray?, length: Int) {}

        override fun commandRequest(id: String, requestCmd: String) {
            // Payloads that are not JSON are ignored and cause no refresh.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(topic: String?, data: ByteArray?, length: Int) {}

        override fun onInfoSEI(info: String?) {}
    }

    // Message 99: device state was updated by a command response
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 99) {
            cancelRequests()
            // SNAPSHOT is a string; a non-numeric value falls back to 0, which shows the close
            // label and disables the controls.
            val snapMode = try {
                Baby2App.data!!.SNAPSHOT.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                0
            }

            // Device value to label: 1 photo, 2 video, 3 photo+video, anything else close. This
            // differs from the dialog's order; for example, SNAPSHOT 3 shows the title of dialog
            // row 0.
            smileText?.text = when (snapMode) {
                1 -> getString(R.string.babypro2_moment_setting_p)
                2 -> getString(R.string.babypro2_moment_setting_v)
                3 -> getString(R.string.babypro2_moment_setting_pv)
                else -> getString(R.string.babypro2_moment_setting_close)
            }

            nightSnapSwitch?.isChecked = "1" == Baby2App.data!!.NIGHT_SNAP

            // Controls are enabled only for a positive mode.
            setControlsEnabled(snapMode > 0)
        }
        true
    }

    /**
     * Applies one enabled state to the light-face row, the night switch and every character
     * button. It also swaps the text colours and the switch drawable between the normal and the
     * greyed style.
     */
    fun setControlsEnabled(enabled: Boolean) {
        lightFaceLayout?.isEnabled = enabled
        nightSnapSwitch?.isEnabled = enabled

        // Disabling a RadioGroup does not disable its children, so each button is set one by one.
        val childCount = characterRadioGroup?.childCount ?: 0
        for (i in 0 until childCount) {
            characterRadioGroup?.getChildAt(i)?.isEnabled = enabled
        }

        val textColor = if (enabled) {
            R.color.basis_black
        } else {
            R.color.basis_gray
        }
        lightFaceText?.setTextColor(resources.getColor(textColor, null))
        characterTitleView?.setTextColor(resources.getColor(textColor, null))

        val switchDrawable = if (enabled) {
            R.drawable.set_switch
        } else {
            R.drawable.set_switch_disable
        }
        // Density 0 loads the drawable for the current display density.
        nightSnapSwitch?.setButtonDrawable(resources.getDrawableForDensity(switchDrawable, 0, null))
    }

    /**
     * Builds the dialog rows, registers the command callback, then fills the screen from
     * Baby2App.data if it exists.
     */
    override fun onPostInit() {
        super.onPostInit()
        sensitivityItems.clear()
        sensitivityItems.add(
            SensitivityBean(
                getString(R.string.babypro2_moment_setting_pv),
                getString(R.string.babypro2_moment_setting_pv_tips)
            )
        )
        sensitivityItems.add(
            SensitivityBean(
                getString(R.string.babypro2_moment_setting_p),
                getString(R.string.babypro2_moment_setting_p_tips)
            )
        )
        sensitivityItems.add(
            SensitivityBean(
                getString(R.string.babypro2_moment_setting_v),
                getString(R.string.babypro2_moment_setting_v_tips)
            )
        )
        sensitivityItems.add(
            SensitivityBean(
                getString(R.string.babypro2_moment_setting_close),
                getString(R.string.babypro2_smile_dialog_tips)
            )
        )

        // Registered before the null check, so a later device response can still fill the screen
        // when no data exists yet.
        TencentIOT.instance.registerCallback(commandCallback)

        if (Baby2App.data == null) {
            return
        }

        val snapMode = try {
            Baby2App.data!!.SNAPSHOT.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }

        smileText?.text = when (snapMode) {
            1 -> getString(R.string.babypro2_moment_setting_p)
            2 -> getString(R.string.babypro2_moment_setting_v)
            3 -> getString(R.string.babypro2_moment_setting_pv)
            else -> getString(R.string.babypro2_moment_setting_close)
        }

        setControlsEnabled(snapMode > 0)

        nightSnapSwitch?.isChecked = "1" == Baby2App.data!!.NIGHT_SNAP

        // An empty SNAP_BABY hides the character row. "1" checks the first button and any other
        // value checks the second.
        val snapBabyValue = Baby2App.data!!.SNAP_BABY
        if (snapBabyValue.isEmpty()) {
            characterLayout?.visibility = View.GONE
        } else {
            characterLayout?.visibility = View.VISIBLE
            val selectedButton = if ("1" == snapBabyValue) {
                characterRadioGroup?.getChildAt(0) as RadioButton
            } else {
                characterRadioGroup?.getChildAt(1) as RadioButton
            }
            // The group's listener is detached while checking it here, so no SET_SNAP_BABY is sent.
            characterRadioGroup?.setOnCheckedChangeListener(null)
            selectedButton.isChecked = true
            characterRadioGroup?.setOnCheckedChangeListener { group, checkedId ->
                onCharacterChecked(group, checkedId)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.baby2_activity_daily_monent

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            onBackClicked(it)
        }

        nightSnapSwitch = findViewById(R.id.switch_btn_light)
        lightFaceText = findViewById(R.id.tv_light_face)
        smileText = findViewById(R.id.tv_smile)
        lightFaceLayout = findViewById(R.id.rl_light_face)
        characterTitleView = findViewById(R.id.characterTitle)
        characterLayout = findViewById(R.id.characterLayout)
        characterRadioGroup = findViewById(R.id.characterRadioGroup)

        // Both clicks are dispatched to onClick below through this activity.
        findViewById<RelativeLayout>(R.id.rl_smile).setOnClickListener(this)
        nightSnapSwitch?.setOnClickListener(this)

        characterRadioGroup?.setOnCheckedChangeListener { group, checkedId ->
            onCharacterChecked(group, checkedId)
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.rl_smile -> {
                // The dialog is preselected with the current label text and returns the chosen row
                // position to onSensitivityChosen.
                val dialog = DialogFactory.getInstance().createSensitivityDialog(
                    this,
                    resources.getString(R.string.babypro2_setting_moment_album),
                    sensitivityItems,
                    smileText?.text.toString(),
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.remind_light_save)
                ) { dialog, position ->
                    onSensitivityChosen(dialog, position)
                }
                dialog.show()
            }

            R.id.switch_btn_light -> {
                if (isDeviceOnline()) {
                    // The switch has already toggled when onClick runs. Turning it on sends
                    // DISABLE_NIGHT_SNAP,0 and turning it off sends DISABLE_NIGHT_SNAP,1.
                    val flag = if (nightSnapSwitch!!.isChecked) 0 else 1
                    sendCommand("DISABLE_NIGHT_SNAP,$flag")
                } else {
                    // Undoes the toggle the click just made, so the switch keeps showing the
                    // device's last state.
                    nightSnapSwitch?.isChecked = !(nightSnapSwitch?.isChecked ?: false)
                    ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
                }
            }
        }
    }

    override fun onDestroy() {
        // Unregistered here so the callback stops posting to this activity's handler once it is
        // destroyed.
        TencentIOT.instance.unregisterCallback(commandCallback)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
    }

    private fun isDeviceOnline(): Boolean = true

    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * The first child means SET_SNAP_BABY,1 and the second means 0, the same mapping that
     * onPostInit uses when it reads SNAP_BABY.
     */
    private fun onCharacterChecked(group: RadioGroup, checkedId: Int) {
        if (checkedId == group.getChildAt(0).id) {
            sendCommand("SET_SNAP_BABY,1")
        } else {
            sendCommand("SET_SNAP_BABY,0")
        }
    }

    private fun onSensitivityChosen(dialog: Dialog, position: Int) {
        if (isDeviceOnline()) {
            applySnapshotMode(position)
        } else {
            ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
        }
        // The dialog closes whether or not a command was sent.
        dialog.dismiss()
    }

    // Dialog positions map to the device's snapshot mode values
    fun applySnapshotMode(mode: Int) {
        // Example: row 0 sends FACE_SNAPSHOT,3, which the handler later shows as photo+video. Row
        // 3 sends 0, which means close. Positions outside 0..3 send no command.
        when (mode) {
            0 -> sendCommand("FACE_SNAPSHOT,3")
            1 -> sendCommand("FACE_SNAPSHOT,1")
            2 -> sendCommand("FACE_SNAPSHOT,2")
            3 -> sendCommand("FACE_SNAPSHOT,0")
        }

        // The label and controls update before the device replies; the next message 99 overwrites
        // them with the state the device reports.
        smileText?.text = if (mode == 3) {
            getString(R.string.babypro2_moment_setting_close)
        } else {
            sensitivityItems[mode].title
        }
        setControlsEnabled(mode != 3)
    }

    fun sendCommand(command: String) {
        // Targets the device named by Baby2App.productId and Baby2App.deviceName.
        TencentIOT.instance.sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName,
            command,
            0
        )
    }
}
