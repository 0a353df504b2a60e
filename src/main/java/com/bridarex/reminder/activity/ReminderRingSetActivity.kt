/*
 * Reads the event, ringtone and on/off state from the intent extras and shows them. Each change
 * goes through send to the device. The ringtone label and the switch change only after the device
 * confirms, so the screen never shows a setting the device refused.
 */
package com.bridarex.reminder.activity

import android.app.AlertDialog
import android.widget.CompoundButton
import android.widget.TextView
import app.reminder.SelectedFlag
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.reminder.R
import com.bridarex.reminder.bean.ReminderSetResRingNumberBean
import com.bridarex.reminder.bean.ReminderSetResRingOffBean
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import reminder.ReminderUtils

/**
 * One ring of the reminder (R1), opened from its ring list: whether the event rings, and its
 * ringtone. Each change is sent to the device; once it took it, the reminder screen reloads.
 */
class ReminderRingSetActivity : BaseActivity2() {

    private var deviceId: String? = null
    private var eventType: String = ""

    override fun getLayoutId(): Int = R.layout.reminder_activity_ring_set

    override fun initData() {
        super.initData()
        val extras = intent.extras ?: return
        deviceId = extras.getString("deviceId")
        eventType = extras.getString("eventName") ?: ""
        findViewById<TextView>(R.id.tv_ring_event).text = ReminderUtils.getEventName(this, eventType)
        val music = findViewById<TextView>(R.id.tv_ring_music)
        val names = ReminderUtils.getRingtoneNames()
        // A missing or non-numeric musicNum becomes 0. If the index is past the end of names, the
        // number itself is shown: musicNum 12 with 10 names shows "12".
        var musicNum = extras.getString("musicNum")?.toIntOrNull() ?: 0
        music.text = names.getOrElse(musicNum) { musicNum.toString() }
        music.setOnClickListener {
            // The preselected row is the last tone the device accepted, because musicNum changes
            // only inside the success callback.
            AlertDialog.Builder(this).setSingleChoiceItems(names, musicNum) { dialog, which ->
                dialog.dismiss()
                send(Gson().toJson(ReminderSetResRingNumberBean().apply { setEventType(eventType); setMusicNum(which) })) {
                    musicNum = which
                    music.text = names[which]
                }
            }.show()
        }
        val state = findViewById<CompoundButton>(R.id.sw_ring_state)
        state.isChecked = extras.getInt("state") == 1
        // Holds the state the device last accepted. The switch is held at this value until a send
        // succeeds.
        var applied = state.isChecked
        state.setOnCheckedChangeListener { button, checked ->
            if (checked == applied) return@setOnCheckedChangeListener
            // Reverting calls this listener again with checked equal to applied, so that call
            // returns early instead of sending.
            button.isChecked = applied
            send(Gson().toJson(ReminderSetResRingOffBean().apply { setEventType(eventType); setState(if (checked) 1 else 0) })) {
                // applied must change before isChecked does. Otherwise the listener's own call
                // would see a difference and send the setting a second time.
                applied = checked
                button.isChecked = checked
            }
        }
    }

    /**
     * onTaken runs only when the reply has is_success == 1. A refusing reply and the error
     * callback show the same toast and leave the screen unchanged.
     */
    private fun send(setting: String, onTaken: () -> Unit) {
        ReminderUtils.sendDeviceData(this, deviceId, setting, { bean ->
            if (bean.is_success == 1) {
                onTaken()
                EventBus.getDefault().post(SelectedFlag(true))
            } else {
                ToastUtil.showCenter(this, getString(R.string.failed_to_get_data))
            }
        }, { ToastUtil.showCenter(this, getString(R.string.failed_to_get_data)) })
    }
}
