/*
 * Lets the user turn a private time window on or off and pick its start time, end time and
 * weekdays. The starting values arrive as intent extras and are shown by restoreTimeSettings. The
 * switch sets privateTimePermission, where 0 means on and 1 means off, and the time picker opens
 * only while it is on. Picker results overwrite the stored fields and the label. Every finish,
 * including back from the title bar, returns the current values in a result intent, filling in or
 * blanking the times as needed.
 */
package com.bridarex.device_share.activity

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device_share.R
import com.bridarex.device_share.manager.WatchTimeUtils
import picker.FmControlPanel

class DeviceSharePrivateTimeActivity : BaseActivity2(), CompoundButton.OnCheckedChangeListener {

    private var privateSwitch: SwitchCompat? = null
    private var customTimeText: TextView? = null
    private var customTimeTitleText: TextView? = null

    private var startTime: String? = null
    private var endTime: String? = null
    private var days: String? = null
    private var startIndex = 0
    private var endIndex = 0
    /**
     * Defaults to 1, switch off, when the extra is missing.
     */
    private var privateTimePermission = 1

    override fun getLayoutId(): Int = R.layout.activity_device_share_private_time

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        // Sets the navigation bar to the bg color on top of the base immersion setup.
        com.gyf.immersionbar.ImmersionBar.with(this)
            .navigationBarColor(R.color.bg)
            .init()
    }

    override fun onLayoutInit() {
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        privateSwitch = findViewById(R.id.switch_btn_private)
        customTimeText = findViewById(R.id.customTimeTv)
        customTimeTitleText = findViewById(R.id.customTimeTitleTv)
        val setBabyPrivaet = findViewById<RelativeLayout>(R.id.rl_privaet_set_layout)
        titleLayout.setMiddleText(resources.getString(R.string.device_share_pre_private))
        titleLayout.setOnLeftViewClickListener(::finishFromLeft)
        privateSwitch?.setOnCheckedChangeListener(this)
        // Row clicks reach onClick, which opens the picker only while the switch is on.
        setBabyPrivaet.setOnClickListener(this)
        // Must run after the views are looked up, because it writes to them.
        restoreTimeSettings()
    }

    private fun finishFromLeft(view: View?) {
        finish()
    }

    private fun restoreTimeSettings() {
        // Without extras the fields keep their defaults and the label text is not set.
        val bundle = intent.extras ?: return
        startTime = bundle.getString("startTime")
        endTime = bundle.getString("endTime")
        days = bundle.getString("days")
        privateTimePermission = bundle.getInt("babyPrivateTimePermission", 1)

        val starts: String = WatchTimeUtils.formatTimeRange(
            this,
            startTime, endTime
        )
        // The label is the formatted start–end range followed by a fixed suffix string.
        customTimeText?.text = starts + resources.getString(R.string.home_baby_privaet_tips2)
        if (privateTimePermission == 0) {
            // The switch listener is already registered, so changing the checked state here also
            // runs onCheckedChanged, which writes the same permission value and colour.
            privateSwitch?.isChecked = true
            customTimeTitleText?.setTextColor(resources.getColor(R.color.basis_black, null))

        } else {
            privateSwitch?.isChecked = false
            customTimeTitleText?.setTextColor(resources.getColor(R.color.basis_gray, null))
        }
    }

    /**
     * Overriding finish means every way of leaving the screen returns a result, not only the back
     * button.
     */
    override fun finish() {
        // The intent serves only as result data for setResult.
        val intent = Intent(this, DeviceSharePrivateTimeActivity::class.java)
        intent.putExtra("babyPrivateTimePermission", privateTimePermission)
        if (privateTimePermission == 0) {
            // When on with both times missing, the result carries 21:00 to 09:00; if only one time
            // is missing, both stored values are sent as they are.
            if (TextUtils.isEmpty(startTime) && TextUtils.isEmpty(endTime)) {

                intent.putExtra("startTime", "21:00")
                intent.putExtra("endTime", "09:00")
                intent.putExtra("days", days)

            } else {
                intent.putExtra("startTime", startTime)
                intent.putExtra("endTime", endTime)
                intent.putExtra("days", days)
            }
        } else {
            // When off, a missing start or end blanks both times in the result.
            if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
                intent.putExtra("startTime", "")
                intent.putExtra("endTime", "")
                intent.putExtra("days", days)
            } else {
                intent.putExtra("startTime", startTime)
                intent.putExtra("endTime", endTime)
                intent.putExtra("days", days)
            }
        }
        setResult(RESULT_OK, intent)
        super.finish()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, z: Boolean) {
        if (buttonView.id == R.id.switch_btn_private) {
            if (z) {
                customTimeTitleText?.setTextColor(resources.getColor(R.color.basis_black, null))
                // 0 marks the private time as on and 1 as off, and finish and onClick both read
                // this value.
                privateTimePermission = 0
            } else {
                customTimeTitleText?.setTextColor(resources.getColor(R.color.basis_gray, null))
                privateTimePermission = 1
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // Clicks while the switch is off are ignored.
        if (v.id == R.id.rl_privaet_set_layout && privateTimePermission == 0) {
            showTimePicker(privateTimePermission)
        }
    }

    /**
     * 滚动选择时间
     */
    fun showTimePicker(privateTimePermission: Int) {
        // Fills in the same 21:00 to 09:00 defaults that finish uses, so the picker opens on that
        // range.
        if (privateTimePermission == 0 && TextUtils.isEmpty(startTime) && TextUtils.isEmpty(endTime)) {
            startTime = "21:00"
            endTime = "09:00"
        }
        // The start and end times are turned into picker indexes by two different helpers.
        startIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        val selectDays: MutableList<Int> = ArrayList<Int>()
        if (days.isNullOrEmpty()) {
            // No stored days selects all seven indexes, 0 to 6.
            selectDays.addAll(listOf(0, 1, 2, 3, 4, 5, 6))
        } else if (days!!.contains(",")) {
            val splitDays = days!!.split(",")
            for (splitDay in splitDays) {
                // Each comma-separated entry becomes its position in WatchTimeUtils.getWeekDays(),
                // and an entry not found there gives -1.
                selectDays.add(WatchTimeUtils.getWeekDays().indexOf(splitDay))
            }
        } else {
            selectDays.add(WatchTimeUtils.getWeekDays().indexOf(days))
        }
        // The callback stores the picked indexes, texts and days and redraws the label; nothing is
        // sent until finish.
        FmControlPanel().show(this, selectDays, startIndex, endIndex) { data ->
            startIndex = data.leftIndex
            endIndex = data.rightIndex
            startTime = data.leftText
            endTime = data.rightText
            days = data.selectDays

            val starts: String = WatchTimeUtils.formatTimeRange(
                this,
                startTime, endTime
            )
            customTimeText?.text = starts + resources.getString(R.string.home_baby_privaet_tips2)
        }
    }
}
