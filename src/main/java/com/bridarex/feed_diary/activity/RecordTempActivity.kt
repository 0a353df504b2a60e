/*
 * Lets the user enter or edit a temperature record with a measurement time and a value, then posts
 * it to the server. initData picks edit mode when an EventDetailData JSON extra is present, and in
 * both modes fills the time view from the stored start time or the current minute. Tapping the
 * time card opens a date-time picker; the choice is kept only if DateUtils.isValidDateTime accepts
 * it. Tapping the complete card disables it and runs onRetrySendMessageClicked, which checks the
 * inputs, builds a RecordData and posts it, turning the card back on after every failure.
 */
package com.bridarex.feed_diary.activity

import android.text.InputFilter
import android.view.View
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

/**
 * 记录体温
 */
class RecordTempActivity : DiaryActivity() {

    private var tempTimeView: CardView? = null
    private var completeCard: CardView? = null
    private var timeView: TextView? = null
    private var tempInputView: AppCompatEditText? = null
    private var remarkView: AppCompatEditText? = null

    /**
     * True only when an EventDetailData extra was given; eventDetailData is assigned in that
     * branch alone, so every read of it is guarded by this flag.
     */
    private var editMode = false
    private lateinit var eventDetailData: EventDetailData
    /**
     * Dash-only yyyy-MM-dd-HH-mm seed for the picker, taken from the loaded start time or from the
     * current minute.
     */
    private var default = ""

    private var babyId = ""

    override fun getLayoutId(): Int = R.layout.diary_activity_record_temp

    override fun initData() {
        super.initData()
        babyId = intent.extras?.getString("babyId") ?: ""
        val data = intent.extras?.getString("EventDetailData") ?: ""
        default = if (data.isNotEmpty()) {
            editMode = true
            eventDetailData = Gson().fromJson(data, EventDetailData::class.java)
            setUi()
            eventDetailData.startTime.replace(" ", "-").replace(":", "-")
        } else {
            val format = SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINA)
            format.format(Date(System.currentTimeMillis()))
        }

        // The seed must split on dashes into at least five parts. For yyyy-MM-dd-HH-mm this gives
        // year, month, day, hour and minute in order, and setTimeText joins them back as
        // year-month-day hour:minute. A stored time with fewer parts would make this indexing
        // throw.
        val split = default.split("-")
        setTimeText(split[0], split[1], split[2], split[3], split[4])
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .init()
    }

    override fun initView() {
        super.initView()
        val titleLayout: TitleLayout = findViewById(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { finish() }

        completeCard = findViewById(R.id.completeCard)
        completeCard?.setOnClickListener { onViewClicked(it) }

        remarkView = findViewById(R.id.remarkView)
        remarkView?.let {
            val filter = arrayOf<InputFilter>(MaxLengthInputFilter(50, this))
            it.filters = filter
        }

        tempTimeView = findViewById(R.id.tempTimeView)
        timeView = findViewById(R.id.timeView)
        tempInputView = findViewById(R.id.tempInputView)
        tempInputView?.let {
            val filter = arrayOf<InputFilter>(DecimalInputFilter(1))
            it.filters = filter
        }

        tempTimeView?.setOnClickListener { onViewClicked(it) }
    }

    private fun onViewClicked(view: View) {
        when (view.id) {

            R.id.completeCard -> {
                // Disabled before the save starts; onRetrySendMessageClicked enables it again on
                // any failure.
                completeCard?.isEnabled = false
                onRetrySendMessageClicked()
            }

            R.id.tempTimeView -> {
                // The shown time takes priority over the seed, and either one is converted to the
                // dash-only form the picker is given.
                val date = if (timeView?.text.isNullOrEmpty()) {
                    if (default.isNullOrEmpty()) "" else default
                } else {
                    timeView!!.text.toString().replace(" ", "-").replace(":", "-")
                }
                DatePickerDialog().showTimePicker(
                    this,
                    date
                ) { year, month, day, hour, minute ->
                    if (!DateUtils.isValidDateTime(this, year, month, day, hour, minute)) {
                        // A pick that isValidDateTime rejects returns here and leaves the shown
                        // time unchanged.
                        return@showTimePicker
                    }
                    setTimeText(year, month, day, hour, minute)
                }
            }
        }
    }

    private fun setTimeText(
        year: String,
        month: String,
        day: String,
        hour: String,
        minute: String,
    ) {
        // Same year-month-day hour:minute layout that is later sent as startTime.
        val text = "$year-$month-$day $hour:$minute"
        timeView?.text = StringBuilder().append(text)
    }

    private fun onRetrySendMessageClicked() {
        // Because of the comparison with true, a null view counts as not empty and skips this
        // check. The checks run in order: missing value, missing time, then range.
        if (tempInputView?.text?.isEmpty() == true) {
            ToastUtil.showCenter(this, "请输入体温")
            completeCard?.isEnabled = true
            return
        }

        if (timeView?.text?.isEmpty() == true) {
            ToastUtil.showCenter(this, "请填写测量时间")
            completeCard?.isEnabled = true
            return
        }

        // The temperature must pass TemperatureValidator with bounds 35.0 and 42.0; otherwise the
        // overflow tip is shown and the card is enabled again.
        if (!TemperatureValidator.isInRange(tempInputView, 35.0f, 42.0f)) {
            ToastUtil.showCenter(
                this,
                resources.getString(R.string.diary_overflow_tips)
            )
            completeCard?.isEnabled = true
            return
        }

        // The !! assumes initView found timeView; the checks above pass a null view through
        // without stopping.
        val start = timeView!!.text.toString()

        val record = RecordData()
        // Editing keeps the owner and baby of the loaded record and stores the current user only
        // as the last updater; creating takes the user from currentUserId and the baby from the
        // intent extra.
        if (editMode) {
            record.lastUpdateUserId = currentUserId()
            record.mId = eventDetailData.mid
            record.userId = eventDetailData.userId
            record.babyId = eventDetailData.babyId
        } else {
            record.userId = currentUserId()
            record.babyId = babyId
        }

        // For this type only the start time and the temperature are set, with no end time or
        // duration.
        record.type = "Temperature"
        record.startTime = start
        record.temperature = tempInputView?.text?.toString() ?: ""

        val map = HttpUtils.toParams(record)
        val url = if (editMode) "/memos/update" else "/memos/create/"

        // An is_success of 1 hands off to onRecordSaved and leaves the card disabled. Any other
        // result shows the server message, and a request failure goes to onRequestFailed; both of
        // these enable the card again.
        HttpUtils.sendPost(this, url, map, { value ->
            val data = Gson().fromJson(value, DiaryBaseData::class.java)
            if (data.is_success == 1) {
                onRecordSaved()
                return@sendPost
            }
            showMessage(data.msg)
            completeCard?.isEnabled = true
        }, {
            onRequestFailed()
            completeCard?.isEnabled = true
        })
    }

    /**
     * Loads the stored time and temperature into their views for editing.
     */
    private fun setUi() {
        timeView?.text = eventDetailData.startTime
        tempInputView?.setText(eventDetailData.temperature)
    }
}
