/*
 * Lets the user create or edit a custom diary record with a title, a start time and an optional
 * remark, and posts it to the server. initData picks edit mode when a JSON EventDetailData extra
 * is present and seeds the fields and default time from it; otherwise it starts from the current
 * clock time. The title field is prefilled from the title kept in MMKV under CustomTitle, and that
 * key is rewritten only after the server confirms a save. Picking a time writes yyyy-MM-dd HH:mm
 * text to timeView, which is the value save sends.
 */
package com.bridarex.feed_diary.activity

import android.annotation.SuppressLint
import android.view.View
import android.widget.RelativeLayout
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
import com.tencent.mmkv.MMKV
import util.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 自定义打卡类页
 */
class RecordCustomActivity : DiaryActivity() {
    private var completeCard: CardView? = null
    private var customTimeLayout: RelativeLayout? = null
    private var timeView: TextView? = null
    private var titleView: AppCompatEditText? = null
    private var remarkView: AppCompatEditText? = null

    /**
     * True only when an EventDetailData extra was supplied; it selects the update endpoint and
     * decides which ids the request carries.
     */
    private var isEdit = false
    /**
     * Parsed only in edit mode; every read sits behind isEdit or inside the edit branch of
     * initData.
     */
    private lateinit var eventDetailData: EventDetailData
    /**
     * Hyphen-only yyyy-MM-dd-HH-mm form, used to seed the picker when timeView is empty.
     */
    private var defaultTime = ""
    private var babyId = ""

    override fun getLayoutResId(): Int {
        return R.layout.diary_activity_record_custom
    }

    override fun initData() {
        super.initData()
        babyId = intent.extras?.getString("babyId") ?: ""
        val eventDetailJson = intent.extras?.getString("EventDetailData") ?: ""
        if (eventDetailJson.isNotEmpty()) {
            isEdit = true
            eventDetailData = Gson().fromJson(eventDetailJson, EventDetailData::class.java)
            fillEventDetail()
            // Converts yyyy-MM-dd HH:mm into five hyphen-separated parts, so both branches leave
            // defaultTime in the same shape.
            defaultTime = eventDetailData.startTime.replace(" ", "-").replace(":", "-")
        } else {
            defaultTime =
                SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINA).format(Date(System.currentTimeMillis()))
        }
        // At least five parts are required; a startTime in another shape would make the indexing
        // below throw.
        val times = defaultTime.split("-")
        setTimeText(times[0], times[1], times[2], times[3], times[4])
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true).init()
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()

        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            onBackClick(this, it)
        }
        completeCard = findViewById(R.id.completeCard)
        completeCard?.setOnClickListener {
            onCompleteClick(this, it)
        }
        remarkView = findViewById(R.id.remarkView)
        // The remark hint is set here in code rather than left to the layout.
        remarkView?.hint = "记录一下照顾宝宝的心得体会吧..."
        remarkView?.filters = arrayOf(MaxLengthInputFilter(50, this))

        customTimeLayout = findViewById(R.id.customTimeLayout)

        titleView = findViewById(R.id.titleInputView)
        // Starts from the title stored after the last successful save, if there was one.
        titleView?.setText(MMKV.defaultMMKV().decodeString("CustomTitle"))
        // Titles are capped at 10 characters, and remarks above at 50.
        titleView?.filters = arrayOf(MaxLengthInputFilter(10, this))

        timeView = findViewById(R.id.timeView)
        customTimeLayout?.setOnClickListener {
            onTimeClick(this, it)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun fillEventDetail() {
        timeView?.text =  eventDetailData.startTime
        titleView?.setText(eventDetailData.title)
        remarkView?.setText(eventDetailData.remarks)
    }

    private fun setTimeText(
        year: String,
        month: String,
        day: String,
        hour: String,
        minute: String
    ) {
        val time = "$year-$month-$day $hour:$minute"
        timeView?.text = time
    }

    /**
     * Checks the time and title, builds a RecordData and posts it. completeCard was disabled by
     * the caller, so each validation, rejection or request failure re-enables it, while success
     * leaves it disabled.
     */
    private fun save() {
        if (timeView?.text?.isEmpty() == true) {
            ToastUtil.showCenter(this, "请选择开始时间")
            completeCard?.isEnabled = true
            return
        }
        // A title is required, while the remark may be empty.
        if (titleView?.text?.isEmpty() == true) {
            ToastUtil.showCenter(this, resources.getString(R.string.diary_custom_title_hint))
            completeCard?.isEnabled = true
            return
        }
        val time = timeView!!.text.toString()
        val title = titleView?.text?.toString() ?: ""
        val desc = remarkView?.text?.toString() ?: ""

        val data = RecordData()
        // An edit keeps the original owner and baby ids and records the current user as
        // lastUpdateUserId; a new record uses the current user and the babyId from the intent.
        if (isEdit) {
            data.lastUpdateUserId = currentUserId()
            data.mId = eventDetailData.mid
            data.userId = eventDetailData.userId
            data.babyId = eventDetailData.babyId
        } else {
            data.userId = currentUserId()
            data.babyId = babyId
        }
        // The record type is fixed for this screen.
        data.type = "Custom"
        data.title =title
        data.startTime =time
        data.remarks = desc

        val params = HttpUtils.toParams(data)

        if (isEdit) {
            HttpUtils.sendPost(this, "/memos/update", params, {
                val dataResp = Gson().fromJson(it, DiaryBaseData::class.java)
                if (dataResp.is_success==1) {
                    // The title is remembered only once the server returns is_success 1, so a
                    // rejected or failed save keeps the previously stored title.
                    MMKV.defaultMMKV().encode("CustomTitle", title)
                    onRecordSaved()
                } else {
                    completeCard?.isEnabled = true
                    showMessage(dataResp.msg)
                }
            }, { completeCard?.isEnabled = true; onRequestFailed() })
        } else {
            HttpUtils.sendPost(this, "/memos/create/", params, {
                val dataResp = Gson().fromJson(it, DiaryBaseData::class.java)
                if (dataResp.is_success==1) {
                    MMKV.defaultMMKV().encode("CustomTitle", title)
                    onRecordSaved()
                } else {
                    completeCard?.isEnabled = true
                    showMessage(dataResp.msg)
                }
            }, { completeCard?.isEnabled = true; onRequestFailed() })
        }
    }

    companion object {
        fun onBackClick(activity: RecordCustomActivity, v: View) {
            activity.finish()
        }

        fun onCompleteClick(activity: RecordCustomActivity, v: View) {
            // Disabled before saving to block repeat taps; save re-enables it when validation
            // fails or the request is rejected or fails.
            activity.completeCard?.isEnabled = false
            activity.save()
        }

        fun onTimeClick(activity: RecordCustomActivity, v: View) {
            val defaultTime = if (activity.timeView?.text.isNullOrEmpty()) {
                activity.defaultTime
            } else {
                // Reformats the shown time into the hyphen-only form the picker expects, so the
                // picker reopens at the last accepted time.
                activity.timeView?.text!!.toString().replace(" ", "-").replace(":", "-")
            }
            DatePickerDialog().showTimePicker(activity, defaultTime) { year, month, day, hour, minute ->
                onDateTimePicked(activity, year, month, day, hour, minute)
            }
        }

        private fun onDateTimePicked(activity: RecordCustomActivity, year: String, month: String, day: String, hour: String, minute: String) {
            // A pick rejected by DateUtils.isValidDateTime leaves the previous time in place.
            if (!DateUtils.isValidDateTime(activity, year, month, day, hour, minute)) {
                return
            }

            activity.setTimeText(year, month, day, hour, minute)
        }
    }
}
