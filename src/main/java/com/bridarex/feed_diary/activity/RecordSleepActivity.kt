/*
 * Lets the user enter or edit a sleep record with a start time, end time and remark, then posts it
 * to the server. initData picks edit mode when an EventDetailData JSON extra is present, otherwise
 * create mode, and seeds the picker defaults. initView routes taps to onViewClicked. Tapping a
 * time view opens a date-time picker; the choice is kept only if validateTime passes, and
 * setTimeText writes it as text that later code reads back with DateUtils.toMillis. Tapping the
 * complete card disables it and runs onRetrySendMessageClicked, which validates the times, builds
 * a RecordData and posts it, turning the card back on after every failure.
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 记录睡眠
 */
class RecordSleepActivity : DiaryActivity() {

    /**
     * Disabled while a save is running so repeated taps cannot post twice; every validation or
     * request failure enables it again.
     */
    private var completeCard: CardView? = null
    private var startTimeView: TextView? = null
    private var endTimeView: TextView? = null
    private var remarkView: AppCompatEditText? = null

    /**
     * True only when an EventDetailData extra was given; eventDetailData is assigned in that
     * branch alone, so every read of it is guarded by this flag.
     */
    private var editMode = false
    private lateinit var eventDetailData: EventDetailData
    /**
     * Picker seeds in the dash-only form yyyy-MM-dd-HH-mm, used only while the matching time view
     * is still empty.
     */
    private var default1 = ""
    private var default2 = ""

    private var babyId = ""

    override fun getLayoutId(): Int = R.layout.diary_activity_record_sleep

    override fun initData() {
        super.initData()
        // A missing extra becomes an empty string rather than null.
        babyId = intent.extras?.getString("babyId") ?: ""
        val data = intent.extras?.getString("EventDetailData") ?: ""
        if (data.isNotEmpty()) {
            editMode = true
            eventDetailData = Gson().fromJson(data, EventDetailData::class.java)
            setUi()
            // Stored times are turned into the picker's form by changing the space and colon into
            // dashes, so yyyy-MM-dd HH:mm becomes yyyy-MM-dd-HH-mm.
            default1 = eventDetailData.startTime.replace(" ", "-").replace(":", "-")
            default2 = eventDetailData.endTime.replace(" ", "-").replace(":", "-")
        } else {
            // In create mode both pickers start at the current minute.
            val format = SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINA)
            default1 = format.format(Date(System.currentTimeMillis()))
            default2 = default1
        }
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).init()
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

        startTimeView = findViewById(R.id.startTimeView)
        endTimeView = findViewById(R.id.endTimeView)

        startTimeView?.setOnClickListener { onViewClicked(it) }
        endTimeView?.setOnClickListener { onViewClicked(it) }
    }

    private fun onViewClicked(view: View) {
        when (view.id) {

            R.id.completeCard -> {
                // Disabled before the save starts; onRetrySendMessageClicked enables it again on
                // any failure.
                completeCard?.isEnabled = false
                onRetrySendMessageClicked()
            }

            R.id.startTimeView -> {
                // A time already shown in the view takes priority over the default, and either one
                // is converted to the dash-only form before it reaches the picker.
                val date = if (startTimeView?.text.isNullOrEmpty()) {
                    if (default1.isNullOrEmpty()) "" else default1
                } else {
                    startTimeView!!.text.toString().replace(" ", "-").replace(":", "-")
                }
                DatePickerDialog().showTimePicker(
                    this,
                    date
                ) { year, month, day, hour, minute ->
                    if (!validateTime(
                            true,
                            year,
                            month,
                            day,
                            hour,
                            minute
                        )
                    ) {
                        return@showTimePicker
                    }
                    // Reached only when validateTime accepts the choice, so a rejected pick leaves
                    // the previous text in place.
                    setTimeText(view as TextView, year, month, day, hour, minute)
                }
            }

            R.id.endTimeView -> {
                val date = if (endTimeView?.text.isNullOrEmpty()) {
                    if (default2.isNullOrEmpty()) "" else default2
                } else {
                    endTimeView!!.text.toString().replace(" ", "-").replace(":", "-")
                }
                DatePickerDialog().showTimePicker(
                    this,
                    date
                ) { year, month, day, hour, minute ->
                    if (!validateTime(
                            false,
                            year,
                            month,
                            day,
                            hour,
                            minute
                        )
                    ) {
                        return@showTimePicker
                    }
                    setTimeText(view as TextView, year, month, day, hour, minute)
                }
            }
        }
    }

    /**
     * Checks a picked time against now and against the other end of the range; first is true for
     * the start time and false for the end. A future time is rejected first. If the other view has
     * text, end minus start is taken in whole minutes: zero gives a generic range toast, and a
     * negative value gives the overflow toast. For example, picking a start of 09:30 while the end
     * shows 09:00 gives -30, which is rejected. If the other side is empty, any past time is
     * accepted.
     */
    fun validateTime(
        first: Boolean,
        year: String,
        month: String,
        day: String,
        hour: String,
        minute: String
    ): Boolean {
        val selectTime = "$year-$month-$day $hour:$minute"
        val select = DateUtils.toMillis(selectTime)
        val current = System.currentTimeMillis()

        if (select > current) {
            ToastUtil.showCenter(
                this,
                resources.getString(R.string.diary_time_future_tips)
            )
            return false
        }

        val other = if (first) endTimeView?.text?.toString() else startTimeView?.text?.toString()
        if (other.isNullOrEmpty()) return true

        val diff = if (first) {
            DateUtils.toMillis(other) - DateUtils.toMillis(selectTime)
        } else {
            DateUtils.toMillis(selectTime) - DateUtils.toMillis(other)
        }

        // Integer division truncates, so a gap under one minute, such as 59,999 ms, becomes 0 and
        // is rejected as an empty range.
        val offset = diff / (60 * 1000)

        if (offset == 0L) {
            ToastUtil.showCenter(this, "请选择正确的时间段")
            return false
        }

        if (offset < 0) {
            ToastUtil.showCenter(
                this,
                resources.getString(R.string.diary_time_overflow_tips)
            )
            return false
        }
        return true
    }

    /**
     * Writes the parts as year-month-day hour:minute, the same layout validateTime builds, so
     * DateUtils.toMillis can parse the view text back.
     */
    fun setTimeText(
        textView: TextView,
        year: String,
        month: String,
        day: String,
        hour: String,
        minute: String
    ) {
        val time = "$year-$month-$day $hour:$minute"
        textView.text = StringBuilder().append(time)
    }

    /**
     * The current-time fallback applies only when a view is null; a view that exists but is empty
     * yields an empty string and stops with a toast.
     */
    private fun onRetrySendMessageClicked() {
        val defaultTime = System.currentTimeMillis()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val currentTime = format.format(Date(defaultTime))

        val start = startTimeView?.text?.toString() ?: currentTime
        val end = endTimeView?.text?.toString() ?: currentTime

        if (start.isEmpty()) {
            ToastUtil.showCenter(this, "请选择开始时间")
            completeCard?.isEnabled = true
            return
        }

        if (end.isEmpty()) {
            ToastUtil.showCenter(this, "请选择结束时间")
            completeCard?.isEnabled = true
            return
        }

        // Duration in whole minutes, sent as the record's value: a start of 22:00 and an end of
        // 23:30 give 90.
        val value = (DateUtils.toMillis(end) - DateUtils.toMillis(start)) / (1000 * 60)

        // Checked again here because times loaded by setUi never pass through validateTime.
        if (value <= 0) {
            ToastUtil.showCenter(
                this,
                resources.getString(R.string.diary_time_overflow_tips)
            )
            completeCard?.isEnabled = true
            return
        }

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

        record.type = "Sleep"
        record.startTime = start
        record.endTime = end
        record.value = value.toString()
        record.remarks = remarkView?.text?.toString() ?: ""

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
     * Copies the loaded record into the views; the times are shown as stored, and the pickers and
     * validation later parse that text.
     */
    private fun setUi() {
        startTimeView?.text = eventDetailData.startTime
        endTimeView?.text = eventDetailData.endTime
        remarkView?.setText(eventDetailData.remarks)
    }
}
