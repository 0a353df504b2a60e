/*
 * Edits the daily-moment snapshot settings: the snapshot mode chosen from a four-entry dialog, a
 * night-snapshot switch and a baby-character radio group. onPostInit builds the dialog entries,
 * registers the command callback (which stays registered until onDestroy) and fills the controls
 * from Baby2NewApp.data. Later JSON replies update that shared data and post message 99 to a
 * main-looper handler, which redraws the mode label and the night switch. Whenever the mode is
 * off, every control except the mode row is greyed out and disabled.
 */
package com.bridarex.baby2new.activity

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
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2NewSettingDailyMomentActivity : BaseActivity2() {
    private var switchLight: SwitchCompat? = null
    private var tvLightFace: TextView? = null
    private var tvSmile: TextView? = null
    private var tvCharacterTitle: TextView? = null
    /**
     * The order set in onPostInit (both, p, v, close) is relied on by applySnapMode, which indexes
     * this list by dialog position.
     */
    private val sensitivityList = mutableListOf<SensitivityBean>()
    private var rlLightFace: RelativeLayout? = null
    
    private var rlCharacter: RelativeLayout? = null
    private var characterRadioGroup: RadioGroup? = null

    /**
     * Only JSON replies update the shared data and trigger message 99; other replies are ignored.
     */
    private val commandCallback: TencentIOT.OnCommandCallback =
        object : TencentIOT.OnCommandCallback {
            override fun commandRequest(
                id: String,
                requestCmd: String,
            ) {
                if (JsonUtil.isJsonString(requestCmd)) {
                    Baby2NewApp.updateDeviceData(requestCmd)
                    handler.sendEmptyMessage(99)
                }
            }

            override fun onDeviceMsgArrived(
                deviceId: String?,
                data: ByteArray?,
                len: Int,
            ) {
            }

            override fun avDataRecvHandle(
                deviceId: String?,
                data: ByteArray?,
                len: Int,
            ) {
            }

            override fun onInfoSEI(data: String?) {
            }
        }

    private fun isOnline(): Boolean = true

    /**
     * handleMessage returns true, so each message is fully consumed by this callback.
     */
    private val handler = Handler(Looper.getMainLooper()) { handleMessage(it) }

    /**
     * Disables the light row, the switch and every radio child, greys the two titles and swaps the
     * switch drawable. The mode row is left alone so the user can turn the mode back on.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        rlLightFace?.setEnabled(enabled)
        switchLight?.setEnabled(enabled)
        val count = characterRadioGroup?.childCount ?: 0
        for (i in 0 until count) {
            characterRadioGroup?.getChildAt(i)?.setEnabled(enabled)
        }
        tvLightFace?.setTextColor(resources.getColor(if (enabled) R.color.basis_black else R.color.basis_gray, null))
        tvCharacterTitle?.setTextColor(resources.getColor(if (enabled) R.color.basis_black else R.color.basis_gray, null))
        switchLight?.setButtonDrawable(resources.getDrawableForDensity(if (enabled) R.drawable.set_switch else R.drawable.set_switch_disable, 0, null))
    }

    /**
     * Dialog position maps to device value as 0→3, 1→1, 2→2, 3→0. For example, position 0 sends
     * "FACE_SNAPSHOT,3" and shows sensitivityList[0].title, the same label onPostInit shows for
     * value 3. The position must be 0 to 3, because the label is read by index.
     */
    private fun applySnapMode(position: Int) {
        when (position) {
            0 -> sendCommand("FACE_SNAPSHOT,3")
            1 -> sendCommand("FACE_SNAPSHOT,1")
            2 -> sendCommand("FACE_SNAPSHOT,2")
            3 -> sendCommand("FACE_SNAPSHOT,0")
        }
        tvSmile?.text = if (position == 3) getString(R.string.babypro2_moment_setting_close)
        else sensitivityList[position].title
        setControlsEnabled(position != 3)
    }

    override fun getLayoutId(): Int = R.layout.baby2new_activity_daily_monent

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { onBackClick() }
        switchLight = findViewById(R.id.switch_btn_light)
        tvLightFace = findViewById(R.id.tv_light_face)
        tvSmile = findViewById(R.id.tv_smile)
        rlLightFace = findViewById(R.id.rl_light_face)
        tvCharacterTitle = findViewById(R.id.characterTitle)
        rlCharacter = findViewById(R.id.characterLayout)
        characterRadioGroup = findViewById(R.id.characterRadioGroup)
        // Both this row and the switch are routed to the activity's onClick.
        findViewById<RelativeLayout>(R.id.rl_smile).setOnClickListener(this)
        switchLight?.setOnClickListener(this)
        characterRadioGroup?.setOnCheckedChangeListener { group, checkedId -> onCharacterChecked(group, checkedId) }
    }

    override fun onDestroy() {
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        super.onDestroy()
    }

    override fun onPostInit() {
        super.onPostInit()
        // Clearing first keeps a repeated onPostInit from adding duplicate entries.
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
                getString(R.string.babypro2_moment_setting_v), getString(R.string.babypro2_moment_setting_v_tips)
            )
        )
        sensitivityList.add(
            SensitivityBean(
                getString(R.string.babypro2_moment_setting_close),
                getString(R.string.babypro2_smile_dialog_tips)
            )
        )
        // Registered before the data check, so replies are still handled when the controls are
        // left unfilled because no data exists yet.
        TencentIOT.getInstance().registerCallback(commandCallback)
        if (Baby2NewApp.data == null) {
            return
        }
        // A null or non-numeric SNAPSHOT throws and falls back to 0, which shows the closed label
        // and disables the controls.
        val mode = try {
            Integer.parseInt(Baby2NewApp.data!!.SNAPSHOT)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        // Device values decode to labels: 1 is p, 2 is v, 3 is both, and anything else is closed.
        tvSmile?.text = when (mode) {
            1 -> getString(R.string.babypro2_moment_setting_p)
            2 -> getString(R.string.babypro2_moment_setting_v)
            3 -> getString(R.string.babypro2_moment_setting_pv)
            else -> getString(R.string.babypro2_moment_setting_close)
        }
        setControlsEnabled(mode > 0)
        // NIGHT_SNAP "1" checks the switch; a checked switch is sent as DISABLE_NIGHT_SNAP 0, so
        // both directions agree.
        switchLight?.isChecked = "1" == Baby2NewApp.data!!.NIGHT_SNAP
        val character = Baby2NewApp.data!!.SNAP_BABY
        // An empty SNAP_BABY hides the character row and skips the radio setup.
        if (character.isEmpty()) {
            rlCharacter?.visibility = View.GONE
            return
        }
        rlCharacter?.visibility = View.VISIBLE
        // "1" selects the first radio button; any other non-empty value selects the second.
        // The group's checked-change listener is detached while checking it here.
        val childId = if (character == "1") 0 else 1
        characterRadioGroup?.setOnCheckedChangeListener(null)
        (characterRadioGroup?.getChildAt(childId) as RadioButton).isChecked = true
        // Reattaching means later user taps send SET_SNAP_BABY again. The programmatic check above
        // sends nothing back to the device.
        characterRadioGroup?.setOnCheckedChangeListener { group, checkedId -> onCharacterChecked(group, checkedId) }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            // The dialog preselects the current label text from tvSmile.
            R.id.rl_smile -> DialogFactory.getInstance().createSensitivityDialog(this, resources.getString(R.string.babypro2_setting_moment_album),
                sensitivityList, tvSmile?.text.toString(),
                resources.getString(R.string.Cancel),
                resources.getString(R.string.remind_light_save),
                confirmClickListener = { dialog, pos -> onSnapModeSelected(dialog, pos) }).show()

            R.id.switch_btn_light -> if (isOnline()) {
                // isChecked is the state after the click and the command is inverted: checking the
                // switch sends "DISABLE_NIGHT_SNAP,0".
                sendCommand("DISABLE_NIGHT_SNAP," + if (switchLight!!.isChecked) 0 else 1)
            } else {
                switchLight?.let { it.isChecked = !it.isChecked }
                ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
            }
        }
    }

    /**
     * Assumes updateDeviceData has left non-null data, because of the !!. Only the mode label, the
     * night switch and the enabled state are redrawn; the character group is not touched.
     */
    private fun handleMessage(msg: Message): Boolean {
        // 99: device settings were updated by a command response
        if (msg.what == 99) {
            cancelRequests()
            val mode = try {
                Integer.parseInt(Baby2NewApp.data!!.SNAPSHOT)
            } catch (e: Exception) {
                e.printStackTrace()
                0
            }
            tvSmile?.text = when (mode) {
                1 -> getString(R.string.babypro2_moment_setting_p)
                2 -> getString(R.string.babypro2_moment_setting_v)
                3 -> getString(R.string.babypro2_moment_setting_pv)
                else -> getString(R.string.babypro2_moment_setting_close)
            }
            if (switchLight != null) {
                switchLight!!.isChecked = "1" == Baby2NewApp.data!!.NIGHT_SNAP
            }
            setControlsEnabled(mode > 0)
        }
        return true
    }

    private fun onBackClick() {
        onBackPressedDispatcher.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
    }

    /**
     * The first child sends 1 and any other child sends 0, matching how onPostInit picks the child
     * from SNAP_BABY.
     */
    private fun onCharacterChecked(group: RadioGroup, checkedId: Int) {
        if (checkedId == group.getChildAt(0).id) {
            sendCommand("SET_SNAP_BABY,1")
        } else {
            sendCommand("SET_SNAP_BABY,0")
        }
    }

    /**
     * The dialog is dismissed whether or not the mode was applied.
     */
    private fun onSnapModeSelected(dialog: Dialog, pos: Int) {
        if (isOnline()) {
            applySnapMode(pos)
        } else {
            ToastUtil.showDefault(this, resources.getString(R.string.device_not_online_tips))
        }
        dialog.dismiss()
    }

    private fun sendCommand(sendCommand: String) {
        // Sends directly to the app's current product and device, with no online check.
        TencentIOT.getInstance().sendCmdSync(Baby2NewApp.productId, Baby2NewApp.deviceName, sendCommand, 0)
    }
}
