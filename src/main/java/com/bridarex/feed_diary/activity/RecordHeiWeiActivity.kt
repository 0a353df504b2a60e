/*
 * Lets the user create or edit a height-and-weight diary entry and sends it to the server. Intent
 * handling and the time picker work as in the food screen: a non-empty EventDetailData JSON means
 * edit mode with preloaded values, and otherwise the current time is used. submitRecord checks in
 * a fixed order, each failure showing a toast and re-enabling the complete card. First both fields
 * must be non-empty, then height must be in 45–220 and weight in 2–120, then a time must be
 * present. Only after all three checks does it build a RecordData and post it to the create or
 * update endpoint.
 */
package com.bridarex.feed_diary.activity

import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import app.diary.ui.DatePickerDialog
import app.input.MaxLengthInputFilter
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.base.DiaryActivity
import com.bridarex.feed_diary.data.DiaryBaseData
import com.bridarex.feed_diary.data.EventDetailData
import com.bridarex.feed_diary.data.RecordData
import com.bridarex.feed_diary.http.HttpUtils
import util.DateUtils
import util.TemperatureValidator
import ui.filter.DecimalInputFilter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecordHeiWeiActivity: DiaryActivity() {
    private var completeCard: CardView? = null
    private var heiWeiTimeView: CardView? = null
    private var timeView: TextView? = null
    private var heightInputView: AppCompatEditText? = null
    private var weightInputView: AppCompatEditText? = null
    private var remarkView: AppCompatEditText? = null
    /**
     * Set only when an entry is passed in; selects the update endpoint and the ids copied from
     * recordData.
     */
    private var isEdit = false
    /**
     * Assigned only in edit mode; an uninitialized lateinit throws if read while isEdit is false.
     */
    private lateinit var recordData: EventDetailData
    /**
     * Dash-separated start time, used by the picker when timeView is empty.
     */
    private var defaultTime = ""
    private var babyId = ""

    override fun getLayoutId(): Int {
        return R.layout.diary_activity_record_hei_wei
    }

    override fun initData() {
        super.initData()
        babyId = intent.extras?.getString("babyId") ?: ""
        val eventJson = intent.extras?.getString("EventDetailData") ?: ""
        val time: String
        if (eventJson.isNotEmpty()) {
            isEdit = true
            recordData = Gson().fromJson(eventJson, EventDetailData::class.java)
            fillEventDetail()
            // picker format: yyyy-MM-dd-HH-mm
            time = recordData.startTime.replace(" ", "-").replace(":", "-")
        } else {
            // Matches the edit branch's dash form, so arr always has the five parts setTimeText
            // needs when the format succeeds.
            val format = SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINA)
            val nowTime = Date(System.currentTimeMillis())
            time = format.format(nowTime)
        }
        defaultTime = time
        val arr = time.split("-")
        // With fewer than five parts, arr[4] would throw here.
        setTimeText(arr[0], arr[1], arr[2], arr[3], arr[4])
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).init()
    }

    override fun initView() {
        super.initView()
        val titleView = findViewById<TitleLayout>(R.id.titleLayout)
        titleView.setOnLeftViewClickListener {
            finish()
        }
        completeCard = findViewById(R.id.completeCard)
        completeCard?.setOnClickListener {
            // Disabled at once so repeated taps are ignored while the request runs. Every early
            // return and failure callback in submitRecord turns it back on.
            completeCard?.isEnabled = false
            submitRecord()
        }
        remarkView = findViewById(R.id.remarkView)
        remarkView?.filters = arrayOf(MaxLengthInputFilter(50, this))
        heiWeiTimeView = findViewById(R.id.heiWeiTimeView)
        timeView = findViewById(R.id.timeView)
        heightInputView = findViewById(R.id.heightInputView)
        weightInputView = findViewById(R.id.weightInputView)
        // Assigning filters replaces any already set on these fields.
        heightInputView?.filters = arrayOf(DecimalInputFilter(2))
        weightInputView?.filters = arrayOf(DecimalInputFilter(2))
        heiWeiTimeView?.setOnClickListener {
            var showTime = timeView?.text
            if (showTime == null || showTime.isEmpty()) {
                showTime = defaultTime
            } else {
                // Converts the shown year-month-day hour:minute text back to the dash form the
                // picker takes.
                showTime = timeView?.text.toString().replace(" ", "-").replace(":", "-")
            }
            val dateYMDHPicker = DatePickerDialog()
            dateYMDHPicker.showTimePicker(this, showTime) { year, month, day, hour, minute ->
                if (!DateUtils.isValidDateTime(this, year, month, day, hour, minute)) {
                    // An invalid pick keeps the previous time.
                    return@showTimePicker
                }
                setTimeText(year, month, day, hour, minute)
            }

        }
    }

    /**
     * Copies the stored time, height, weight and remarks into the views; a view reference that is
     * still null is skipped by the safe calls.
     */
    private fun fillEventDetail() {
        timeView?.text = recordData.startTime
        heightInputView?.setText(recordData.height)
        weightInputView?.setText(recordData.weight)
        remarkView?.setText(recordData.remarks)
    }


    /**
     * The resulting text is both what is shown and the startTime that submitRecord sends.
     */
    private fun setTimeText(year: String, month: String, day: String, hour: String, minute: String) {
        timeView?.text = "$year-$month-$day $hour:$minute"
    }

    private fun submitRecord() {
        // If the view reference or its text is null, the let block is skipped and this check does
        // not stop the submission.
        heightInputView?.text?.let {
            if(it.isEmpty()) {
                ToastUtil.showCenter(this, "请输入身高")
                completeCard?.isEnabled = true
                return
            }
        }
        weightInputView?.text?.let {
            if(it.isEmpty()) {
                ToastUtil.showCenter(this, "请输入体重")
                completeCard?.isEnabled = true
                return
            }
        }

        // Bounds are inclusive or exclusive as isInRange decides. For example, a weight of 1.5
        // fails the 2–120 check and shows the overflow tip.
        val isHeiInt = TemperatureValidator.isInRange(heightInputView, 45f, 220f)
        val isWeiInt = TemperatureValidator.isInRange(weightInputView, 2f, 120f)
        if (!isHeiInt || !isWeiInt) {
            ToastUtil.showCenter(this, resources.getString(R.string.diary_overflow_tips))
            completeCard?.isEnabled = true
            return
        }

        // Checked after the value checks, so a missing time is reported only once height and
        // weight pass.
        val startTime: String = if (timeView?.text?.isEmpty() == true){
            ToastUtil.showCenter(this, "请填写测量时间")
            completeCard?.isEnabled = true
            return
        } else {
            timeView!!.text.toString()
        }
        val record = RecordData()
        // Edit mode keeps the entry's original user and baby and records the current user as last
        // updater. A new entry takes the current user and the intent's babyId.
        if(isEdit) {
            record.mId = recordData.mid
            record.lastUpdateUserId = currentUserId()
            record.userId = recordData.userId
            record.babyId = recordData.babyId
        } else {
            record.userId = currentUserId()
            record.babyId = babyId
        }
        record.type = "Heightweight"
        record.startTime = startTime
        record.height = heightInputView?.text?.toString() ?: ""
        record.weight = weightInputView?.text?.toString() ?: ""
        record.remarks = remarkView?.text?.toString() ?: ""
        val params = HttpUtils.toParams(record)
        // Create and update share the same parameter set; only edits carry mId and
        // lastUpdateUserId.
        val url = if (isEdit) "/memos/update" else "/memos/create/"
        HttpUtils.sendPost(this, url, params,
            { response ->
                val data = Gson().fromJson(response, DiaryBaseData::class.java)
                // An is_success of 1 means saved. Otherwise the server message is shown and the
                // card is enabled for another try.
                if (data.is_success == 1) {
                    onRecordSaved()
                } else {
                    showMessage(data.msg)
                    completeCard?.isEnabled = true
                }
            },
            {
                // Request failure also re-enables the card.
                onRequestFailed()
                completeCard?.isEnabled = true
            })

    }

}
