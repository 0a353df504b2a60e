/*
 * Shows and changes a camera's daily snapshot settings: the snapshot mode, a night-snapshot switch
 * and a two-choice character option. Each change is sent to the device as a text command through
 * TencentIOT. The screen is filled once in onPostInit from the shared Baby2PlusApp.data. It is
 * filled again whenever the device sends back a JSON command: commandCallback stores that JSON,
 * then posts message 99 to uiHandler on the main looper, which redraws the mode text and the
 * switch. setControlsEnabled greys out and locks every dependent control while the snapshot mode
 * reads as closed.
 */
package com.bridarex.baby2plus.activity

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

/**
 * Daily snapshot settings for Baby2+.
 */
class Baby2PlusSettingDailyMomentActivity : BaseActivity2() {

    private var lightSwitch: SwitchCompat? = null
    private var lightFaceLabel: TextView? = null
    private var snapshotModeText: TextView? = null
    private var characterTitle: TextView? = null
    private var lightFaceRow: RelativeLayout? = null
    private var characterLayout: RelativeLayout? = null
    private var characterRadioGroup: RadioGroup? = null
    /**
     * Dialog rows in fixed order: both-types, picture, video, close. applySnapshotMode relies on
     * this order, both for indexing and for choosing the command value.
     */
    private val modeOptions: MutableList<SensitivityBean> = mutableListOf()

    /**
     * Registered in onPostInit and unregistered in onDestroy. Only commandRequest does anything.
     * Payloads that are not JSON are dropped without touching the stored data.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(param: String?) {}

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                // View work is handed to uiHandler, whose looper is the main one, so the views are
                // only touched on the main thread.
                uiHandler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(pid: String?, data: ByteArray?, bufSize: Int) {}

        override fun onDeviceMsgArrived(cmd: String?, data: ByteArray?, dataLen: Int) {}
    }

    // Message 99 refreshes the screen after the device answered a command
    private val uiHandler: Handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        if (msg.what == 99) {
            cancelRequests()
            // A SNAPSHOT value that does not parse as an Int (for example "abc") falls back to 0.
            // The screen then shows closed and disables the dependent controls.
            val snapshotValue = try {
                Baby2PlusApp.data!!.SNAPSHOT.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                0
            }
            // Device codes map as 0 closed, 1 picture, 2 video, 3 both. Any other number, such as
            // 7, is shown as closed.
            snapshotModeText?.text = when (snapshotValue) {
                0 -> getString(R.string.babypro2_moment_setting_close)
                1 -> getString(R.string.babypro2_moment_setting_p)
                2 -> getString(R.string.babypro2_moment_setting_v)
                3 -> getString(R.string.babypro2_moment_setting_pv)
                else -> getString(R.string.babypro2_moment_setting_close)
            }
            lightSwitch?.isChecked = "1" == Baby2PlusApp.data!!.NIGHT_SNAP
            // Only a mode above 0 unlocks the night switch and the character options. A negative
            // value therefore also locks them.
            setControlsEnabled(snapshotValue > 0)
        }
        true
    })

    override fun getLayoutId(): Int = R.layout.baby2plus_activity_daily_monent

    override fun onLayoutInit() {
        super.onLayoutInit()

        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { onBackPressedDispatcher.onBackPressed() }

        lightSwitch = findViewById<SwitchCompat>(R.id.switch_btn_light)
        lightFaceLabel = findViewById<TextView>(R.id.tv_light_face)
        snapshotModeText = findViewById<TextView>(R.id.tv_smile)
        lightFaceRow = findViewById<RelativeLayout>(R.id.rl_light_face)
        characterTitle = findViewById<TextView>(R.id.characterTitle)
        characterLayout = findViewById<RelativeLayout>(R.id.characterLayout)
        characterRadioGroup = findViewById<RadioGroup>(R.id.characterRadioGroup)

        findViewById<View>(R.id.rl_smile).setOnClickListener(this)
        lightSwitch?.setOnClickListener(this)

        // Only the first radio child sends 1. Any other child sends 0. onPostInit detaches this
        // listener while it restores the checked button, so restoring state sends nothing.
        characterRadioGroup?.setOnCheckedChangeListener { group, checkedId -> onCharacterChecked(group, checkedId) }
    }

    /**
     * The first child is compared by view id, so the layout's child order decides the meaning.
     * Checking child 0 sends "SET_SNAP_BABY,1", and checking any later child sends
     * "SET_SNAP_BABY,0".
     */
    private fun onCharacterChecked(group: RadioGroup, checkedId: Int) {
        if (checkedId == group.getChildAt(0).id) {
            sendCommand("SET_SNAP_BABY,1")
        } else {
            sendCommand("SET_SNAP_BABY,0")
        }
    }

    override fun onPostInit() {
        super.onPostInit()
        modeOptions.clear()
        modeOptions.add(SensitivityBean(getString(R.string.babypro2_moment_setting_pv), getString(R.string.babypro2_moment_setting_pv_tips)))
        modeOptions.add(SensitivityBean(getString(R.string.babypro2_moment_setting_p), getString(R.string.babypro2_moment_setting_p_tips)))
        modeOptions.add(SensitivityBean(getString(R.string.babypro2_moment_setting_v), getString(R.string.babypro2_moment_setting_v_tips)))
        modeOptions.add(SensitivityBean(getString(R.string.babypro2_moment_setting_close), getString(R.string.babypro2_smile_dialog_tips)))

        // The callback is registered before the null check, so device replies are still received
        // when no data has been loaded yet.
        TencentIOT.getInstance().registerCallback(commandCallback)
        if (Baby2PlusApp.data == null) return

        val snapshotValue = try {
            Baby2PlusApp.data!!.SNAPSHOT.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        snapshotModeText?.text = when (snapshotValue) {
            0 -> getString(R.string.babypro2_moment_setting_close)
            1 -> getString(R.string.babypro2_moment_setting_p)
            2 -> getString(R.string.babypro2_moment_setting_v)
            3 -> getString(R.string.babypro2_moment_setting_pv)
            else -> getString(R.string.babypro2_moment_setting_close)
        }
        setControlsEnabled(snapshotValue > 0)
        lightSwitch?.isChecked = "1" == Baby2PlusApp.data!!.NIGHT_SNAP

        val snapBaby = Baby2PlusApp.data!!.SNAP_BABY
        // An empty SNAP_BABY hides the whole character section. Any non-empty value other than "1"
        // checks the second radio button.
        if (snapBaby.isEmpty()) {
            characterLayout?.visibility = View.GONE
        } else {
            characterLayout?.visibility = View.VISIBLE
            characterRadioGroup?.setOnCheckedChangeListener(null)
            if (snapBaby == "1") {
                (characterRadioGroup?.getChildAt(0) as RadioButton).isChecked = true
            } else {
                (characterRadioGroup?.getChildAt(1) as RadioButton).isChecked = true
            }
            characterRadioGroup?.setOnCheckedChangeListener { group, checkedId -> onCharacterChecked(group, checkedId) }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.rl_smile -> {
                // The current label is passed as the preselected entry, so the dialog opens on the
                // mode now shown. The confirm callback gets the row index within modeOptions.
                DialogFactory.getInstance().createSensitivityDialog(
                    this,
                    resources.getString(R.string.babypro2_setting_moment_album),
                    modeOptions,
                    snapshotModeText?.text.toString(),
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.remind_light_save)
                ) { dialog, position ->
                    if (isDeviceOnline()) {
                        applySnapshotMode(position)
                    } else {
                        ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
                    }
                    dialog.dismiss()
                }.show()
            }
            R.id.switch_btn_light -> {
                if (isDeviceOnline()) {
                    // The click fires after the switch has already toggled, so isChecked is the
                    // new state. Checked sends "DISABLE_NIGHT_SNAP,0" and unchecked sends
                    // "DISABLE_NIGHT_SNAP,1".
                    val enableNightSnap = if (lightSwitch!!.isChecked) 0 else 1
                    sendCommand("DISABLE_NIGHT_SNAP,$enableNightSnap")
                } else {
                    // Flipping the switch back undoes the toggle the user just made, so the switch
                    // keeps showing the last value sent.
                    lightSwitch?.let { it.isChecked = !it.isChecked }
                    ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
                }
            }
        }
    }

    override fun onDestroy() {
        // Unregistering first means no further device replies reach this screen after it is
        // destroyed.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
    }

    /**
     * Dialog positions are translated into device codes. For example, position 0 (both) sends 3
     * and position 3 (close) sends 0, which matches the decoding in uiHandler. Any other position
     * sends nothing.
     */
    private fun applySnapshotMode(position: Int) {
        when (position) {
            0 -> sendCommand("FACE_SNAPSHOT,3")
            1 -> sendCommand("FACE_SNAPSHOT,1")
            2 -> sendCommand("FACE_SNAPSHOT,2")
            3 -> sendCommand("FACE_SNAPSHOT,0")
        }
        // The label and enabled state are set optimistically, without waiting for the device
        // reply. The next message 99 overwrites them with what the device reports.
        snapshotModeText?.text = if (position == 3) {
            getString(R.string.babypro2_moment_setting_close)
        } else {
            modeOptions[position].title
        }
        setControlsEnabled(position != 3)
    }

    private fun setControlsEnabled(enabled: Boolean) {
        lightFaceRow?.isEnabled = enabled
        lightSwitch?.isEnabled = enabled
        for (index in 0 until (characterRadioGroup?.childCount ?: 0)) {
            characterRadioGroup?.getChildAt(index)?.isEnabled = enabled
        }
        // Disabled labels turn gray and enabled labels turn black, so the state stays visible even
        // on non-interactive TextViews.
        lightFaceLabel?.setTextColor(resources.getColor(if (enabled) R.color.basis_black else R.color.basis_gray, null))
        characterTitle?.setTextColor(resources.getColor(if (enabled) R.color.basis_black else R.color.basis_gray, null))
        // A density of 0 makes getDrawableForDensity use the current configuration's density. The
        // button image is swapped because a disabled SwitchCompat does not get this separate
        // drawable by itself.
        lightSwitch?.setButtonDrawable(
            resources.getDrawableForDensity(
                if (enabled) R.drawable.set_switch else R.drawable.set_switch_disable,
                0,
                null
            )
        )
    }

    private fun isDeviceOnline(): Boolean {
        return true
    }

    /**
     * The trailing 0 is passed through unchanged to sendCmdSync. Results are not read here; the
     * screen changes only through commandCallback replies.
     */
    private fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2PlusApp.productId,
            Baby2PlusApp.deviceName,
            command,
            0
        )
    }
}
