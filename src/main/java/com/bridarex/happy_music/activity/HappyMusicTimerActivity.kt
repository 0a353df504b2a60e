/*
 * Lets the user choose a sleep timer and an asleep-mute setting, sends each choice to the device
 * as a text command through HappyMusicApp.sendCommand, and shows the state the device reports
 * through HappyMusicApp.onlineLiveData. The six option labels are built once from string resources
 * and copied into optionList in initViews. The click handler turns a label into minutes, and
 * updateTimerState turns minutes back into a label, so both depend on the exact same label
 * strings. updateTimerState only has a visible effect once initViews has created timerAdapter and
 * the mute views.
 */
package com.bridarex.happy_music.activity

import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.base.BaseActivity2
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.happy_music.R
import com.bridarex.happy_music.adapter.TimerAdapter
import com.bridarex.happy_music.app.HappyMusicApp

class HappyMusicTimerActivity : BaseActivity2() {

    private val notOpenLabel = StringUtils.getString(R.string.fm_timer_close_not_open)
    private val minuteUnit = StringUtils.getString(R.string.fm_timer_close_time_minute_unit)
    /**
     * The minute labels are the number followed by the unit, the same form updateTimerState
     * rebuilds, so a reported playtime of "30" finds this label at index 2.
     */
    private val fifteenMinutes = "15$minuteUnit"
    private val thirtyMinutes = "30$minuteUnit"
    private val sixtyMinutes = "60$minuteUnit"
    private val ninetyMinutes = "90$minuteUnit"
    private val playCompleteLabel = StringUtils.getString(R.string.fm_timer_close_play_complete_music)
    private val options =
        arrayOf(notOpenLabel, fifteenMinutes, thirtyMinutes, sixtyMinutes, ninetyMinutes, playCompleteLabel)
    private val optionList: MutableList<String> = mutableListOf()

    private var timerAdapter: TimerAdapter? = null
    private var muteLayout: RelativeLayout? = null
    private var muteSwitch: SwitchCompat? = null

    override fun getLayoutId(): Int {
        return R.layout.happy_music_activity_timer
    }

    override fun hasTitleBar(): Boolean {
        return false
    }

    override fun initData() {
        super.initData()
        HappyMusicApp.onlineLiveData.observe(this) { data ->
            updateTimerState(data.PLAYTIME, data.ASLEEP_MUTE)
        }
        // Applies a value that is already cached right away, rather than waiting for the next
        // change.
        val cached = HappyMusicApp.onlineLiveData.value
        if (cached != null) {
            updateTimerState(cached.PLAYTIME, cached.ASLEEP_MUTE)
        }
    }

    override fun initViews() {
        super.initViews()
        // Clearing first means a second call does not add the six labels twice.
        optionList.clear()
        optionList.addAll(options)
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout?.setOnLeftViewClickListener { onBackPressedDispatcher.onBackPressed() }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView?.let {
            val layoutManager = LinearLayoutManager(this)
            layoutManager.orientation = RecyclerView.VERTICAL
            it.layoutManager = layoutManager
            timerAdapter = TimerAdapter(optionList)
            it.adapter = timerAdapter
        }
        // For example, tapping the 60-minute row sends "SET_PLAYTIME,60" and marks that row as
        // selected without waiting for the device to confirm.
        timerAdapter?.setOnItemClickListener { _, _, position: Int ->
            // -1 turns the timer off, 0 stops after the current music
            val minute = when (optionList[position]) {
                notOpenLabel -> -1
                fifteenMinutes -> 15
                thirtyMinutes -> 30
                sixtyMinutes -> 60
                ninetyMinutes -> 90
                playCompleteLabel -> 0
                else -> -1
            }
            sendPlaytime(minute.toString())
            timerAdapter?.selectPosition(position)
        }

        muteLayout = findViewById(R.id.asleepMuteLayout)
        muteSwitch = findViewById(R.id.asleepMuteSwitch)
        muteSwitch?.setOnClickListener {
            // The switch has already toggled when the click arrives, so a checked switch sends
            // "SET_ASLEEP_MUTE,1".
            val command = "SET_ASLEEP_MUTE," + (if (muteSwitch?.isChecked == true) "1" else "0")
            HappyMusicApp.sendCommand(command)
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops the adapter's countdown once the screen is no longer visible.
        timerAdapter?.stopCountdown()
    }

    private fun sendPlaytime(minute: String) {
        val command = "SET_PLAYTIME,$minute"
        val sender = HappyMusicApp
        sender.sendCommand(command)
        // After the new playtime, two more commands follow in a fixed order: CHECK_ONLINE, then
        // GetAIMode.
        sender.sendCommand("CHECK_ONLINE")
        sender.sendCommand("GetAIMode")
    }

    /**
     * Finds the row for a reported playtime; for example, "45" matches no label, so the index is
     * -1 and row 0 (not open) is selected instead.
     */
    fun updateTimerState(playtime: String, asleepMute: String) {
        val index = if (playtime == "0") {
            optionList.indexOf(playCompleteLabel)
        } else if (playtime == "-1") {
            optionList.indexOf(notOpenLabel)
        } else {
            optionList.indexOf("$playtime$minuteUnit")
        }
        timerAdapter?.selectPosition(if (index < 0) 0 else index)
        // An empty mute value hides the mute row and returns, leaving the switch as it was.
        if (asleepMute.isEmpty()) {
            muteLayout?.visibility = View.GONE
            return
        }
        muteLayout?.visibility = View.VISIBLE
        // Only the exact string "1" turns the switch on; any other non-empty value turns it off.
        muteSwitch?.isChecked = "1" == asleepMute
    }
}
