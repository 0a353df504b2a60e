/*
 * Shows and changes a device's snapshot settings: snapshot mode, night snapshot and which role is
 * snapped. onPostInit fills the screen once from the shared Baby4App.data and registers
 * commandCallback. User actions in onClick, the mode dialog and the role radio group go out as
 * text commands through sendCommand. When the device answers with JSON, the callback merges it
 * into Baby4App.data and refreshSnapshotView redraws mode and night-snap state on the main thread.
 * setControlsEnabled greys out and disables the dependent controls whenever the mode is off, and
 * onDestroy removes the callback.
 */
package com.bridarex.baby4.activity

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Settings screen for snapshot mode, night snapshot and role. Device state is read from
 * Baby4App.data, and changes go out as text commands.
 */
class Baby4SettingDailyMomentActivity : BaseActivity2() {

    /**
     * These view references stay null until onLayoutInit runs, which is why later code reaches
     * them through ?. or !!.
     */
    private var nightSnapSwitch: SwitchCompat? = null
    private var lightFaceText: TextView? = null
    private var smileText: TextView? = null
    private var characterTitle: TextView? = null
    private var lightFaceLayout: RelativeLayout? = null
    private var characterLayout: RelativeLayout? = null
    private var characterRadioGroup: RadioGroup? = null

    /**
     * Dialog choices in the order pv, p, v, close; selectSnapshotMode turns the picked index into
     * a command by this exact order.
     */
    private val sensitivityList = ArrayList<SensitivityBean>()

    override fun getLayoutId(): Int = R.layout.baby4_activity_daily_monent

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        nightSnapSwitch = findViewById(R.id.switch_btn_light)
        lightFaceText = findViewById(R.id.tv_light_face)
        smileText = findViewById(R.id.tv_smile)
        lightFaceLayout = findViewById(R.id.rl_light_face)
        characterTitle = findViewById(R.id.characterTitle)
        characterLayout = findViewById(R.id.characterLayout)
        characterRadioGroup = findViewById(R.id.characterRadioGroup)

        // The mode row and the night switch both route to onClick, while the role group uses its
        // own listener below.
        findViewById<RelativeLayout>(R.id.rl_smile).setOnClickListener(this)
        nightSnapSwitch?.setOnClickListener(this)

        // 切换角色
        characterRadioGroup?.setOnCheckedChangeListener { group, checkedId -> onCharacterChecked(group, checkedId) }
    }

    private fun onCharacterChecked(group: RadioGroup, checkedId: Int) {
        if (checkedId == group.getChildAt(0).id) {
            // Child 0 sends SET_SNAP_BABY,1 and any other child sends 0. onPostInit detaches the
            // listener while it restores the saved role, so that sends no command.
            sendCommand("SET_SNAP_BABY,1")
        } else {
            sendCommand("SET_SNAP_BABY,0")
        }
    }

    override fun onPostInit() {
        super.onPostInit()

        // The list is cleared first so a repeated onPostInit does not add a second set of entries,
        // which would shift the indexes selectSnapshotMode depends on.
        sensitivityList.clear()
        sensitivityList.add(SensitivityBean(getString(R.string.babypro2_moment_setting_pv), getString(R.string.babypro2_moment_setting_pv_tips)))
        sensitivityList.add(SensitivityBean(getString(R.string.babypro2_moment_setting_p), getString(R.string.babypro2_moment_setting_p_tips)))
        sensitivityList.add(SensitivityBean(getString(R.string.babypro2_moment_setting_v), getString(R.string.babypro2_moment_setting_v_tips)))
        sensitivityList.add(SensitivityBean(getString(R.string.babypro2_moment_setting_close), getString(R.string.babypro2_smile_dialog_tips)))

        // Registration happens before the null check on data, so device replies are received even
        // when nothing is cached yet.
        TencentIOT.getInstance().registerCallback(commandCallback)

        val data = Baby4App.data
        data ?: return
        // Any failure to parse SNAPSHOT falls back to 0, which shows the close label and disables
        // the dependent controls.
        val snapshot = try {
            data.SNAPSHOT.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        // Mapping used here and in refreshSnapshotView: 0 close, 1 p, 2 v, 3 pv; for example "2"
        // shows the v label and enables the controls, while "abc" parses to 0 and shows close.
        smileText?.text = when (snapshot) {
            0 -> getString(R.string.babypro2_moment_setting_close)
            1 -> getString(R.string.babypro2_moment_setting_p)
            2 -> getString(R.string.babypro2_moment_setting_v)
            3 -> getString(R.string.babypro2_moment_setting_pv)
            else -> getString(R.string.babypro2_moment_setting_close)
        }
        setControlsEnabled(snapshot > 0)

        // 熄灯抓拍
        nightSnapSwitch?.isChecked = "1" == Baby4App.data!!.NIGHT_SNAP

        // 切换角色
        val snapBaby = Baby4App.data!!.SNAP_BABY
        // An empty SNAP_BABY hides the role section completely; any non-empty value other than "1"
        // selects the second button.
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
            R.id.rl_smile -> showModePicker()
            R.id.switch_btn_light -> {
                if (isDeviceOnline()) {
                    // A CompoundButton has already toggled when onClick runs, so a switch now on
                    // sends DISABLE_NIGHT_SNAP,0 and one now off sends 1, the reverse of the
                    // display rule where NIGHT_SNAP "1" shows the switch on.
                    sendCommand("DISABLE_NIGHT_SNAP," + if (nightSnapSwitch!!.isChecked) 0 else 1)
                } else {
                    nightSnapSwitch?.isChecked = nightSnapSwitch!!.isChecked.not()
                    ToastUtil.showDefault(
                        this,
                        resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
        }
    }

    private fun isDeviceOnline(): Boolean = true

    private fun showModePicker() {
        // The current label text is passed along with the list; the callback's which index goes to
        // selectSnapshotMode, and the dialog is dismissed in both branches.
        DialogFactory.getInstance().createSensitivityDialog(
            this,
            resources.getString(R.string.babypro2_setting_moment_album),
            sensitivityList,
            smileText?.text.toString(),
            resources.getString(R.string.Cancel),
            resources.getString(R.string.remind_light_save)
        ) { dialog, which ->
            if (isDeviceOnline()) {
                selectSnapshotMode(which)
            } else {
                ToastUtil.showDefault(
                    this,
                    resources.getString(R.string.device_not_online_tips)
                )
            }
            dialog.dismiss()
        }.show()
    }

    /**
     * Dialog index maps to the FACE_SNAPSHOT value as 0→3, 1→1, 2→2, 3→0, so the value sent comes
     * back in SNAPSHOT as the same label; for example picking index 0 (pv) sends 3, which the
     * display mapping renders as pv again.
     */
    private fun selectSnapshotMode(selection: Int) {
        when (selection) {
            0 -> sendCommand("FACE_SNAPSHOT,3")
            1 -> sendCommand("FACE_SNAPSHOT,1")
            2 -> sendCommand("FACE_SNAPSHOT,2")
            3 -> sendCommand("FACE_SNAPSHOT,0")
        }
        // Label and enabled state change locally at once, without waiting for the device's reply;
        // a later reply overwrites them through refreshSnapshotView.
        smileText?.text = if (selection == 3) getString(R.string.babypro2_moment_setting_close) else sensitivityList[selection].title
        setControlsEnabled(selection != 3)
    }

    /**
     * One switch for every control that depends on the mode: row, night switch, each role button,
     * two text colours and the switch drawable. A null role group gives a child count of 0, so the
     * loop is skipped.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        lightFaceLayout?.isEnabled = enabled
        nightSnapSwitch?.isEnabled = enabled
        for (i in 0 until (characterRadioGroup?.childCount ?: 0)) {
            characterRadioGroup?.getChildAt(i)?.isEnabled = enabled
        }
        lightFaceText?.setTextColor(resources.getColor(if (enabled) R.color.basis_black else R.color.basis_gray, null))
        characterTitle?.setTextColor(resources.getColor(if (enabled) R.color.basis_black else R.color.basis_gray, null))
        nightSnapSwitch?.buttonDrawable = resources.getDrawableForDensity(
            if (enabled) R.drawable.set_switch else R.drawable.set_switch_disable,
            0,
            null
        )
    }

    /**
     * The return value is ignored; changed device state shows up only when a JSON reply reaches
     * commandCallback.
     */
    private fun sendCommand(cmd: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId,
            Baby4App.deviceName,
            cmd,
            0
        )
    }

    /**
     * Only JSON payloads are applied. They are merged into Baby4App.data on the calling thread,
     * and the redraw is posted to the main thread through lifecycleScope; the other callbacks do
     * nothing.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                lifecycleScope.launch(Dispatchers.Main) {
                    refreshSnapshotView()
                }
            }
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}

        override fun onInfoSEI(info: String?) {}

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}
    }

    /**
     * Redraws the mode label, night switch and enabled state from the freshly merged data with the
     * same mapping and parse fallback as onPostInit; the role buttons are not touched here.
     */
    private fun refreshSnapshotView() {
        cancelRequests()
        val snapshot = try {
            Baby4App.data!!.SNAPSHOT.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        smileText?.text = when (snapshot) {
            0 -> getString(R.string.babypro2_moment_setting_close)
            1 -> getString(R.string.babypro2_moment_setting_p)
            2 -> getString(R.string.babypro2_moment_setting_v)
            3 -> getString(R.string.babypro2_moment_setting_pv)
            else -> getString(R.string.babypro2_moment_setting_close)
        }
        nightSnapSwitch?.let {
            it.isChecked = "1" == Baby4App.data!!.NIGHT_SNAP
        }
        setControlsEnabled(snapshot > 0)
    }

    override fun onDestroy() {
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        super.onDestroy()
    }

    /**
     * Each resume marks this screen as Baby4App's current activity.
     */
    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
    }
}
