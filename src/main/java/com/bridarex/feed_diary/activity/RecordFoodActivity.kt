/*
 * Lets the user create or edit a complementary-food diary entry and sends it to the server.
 * initData reads the intent. A non-empty EventDetailData JSON switches to edit mode and preloads
 * that entry; otherwise the current time is used. initView binds the views and fills a five-column
 * grid with food names; tapping a name appends it to the food input. The time card opens a date
 * picker. Tapping the complete card disables it and calls submitRecord, which builds a RecordData
 * and posts it to the create or update endpoint. Every failure path turns the card back on.
 */
package com.bridarex.feed_diary.activity

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.bridarex.feed_diary.data.Manager
import com.bridarex.feed_diary.data.RecordData
import com.bridarex.feed_diary.http.HttpUtils
import util.DateUtils
import adapter.OptionAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecordFoodActivity : DiaryActivity() {
    private var foodInputView: EditText? = null
    private var completeCard: CardView? = null
    private var foodTimeView: CardView? = null
    private var timeView: TextView? = null
    private var remarkView: AppCompatEditText? = null
    /**
     * True only when the intent carried a non-empty EventDetailData string. It decides which ids
     * go into the record and which endpoint submitRecord posts to.
     */
    private var isEdit: Boolean = false
    /**
     * Assigned only in edit mode, so reading it while isEdit is false would throw as an
     * uninitialized lateinit.
     */
    private lateinit var eventDetailData: EventDetailData
    /**
     * Backs the grid adapter, and the click handler looks names up in this same list by adapter
     * position.
     */
    private val foodList = ArrayList<String>()
    /**
     * Dash-separated start time from initData, used by the picker when timeView is empty.
     */
    private var defaultTime = ""
    private var babyId = ""

    override fun getLayoutId(): Int {
        return R.layout.diary_activity_record_food
    }

    override fun initData() {
        super.initData()
        // A missing extras bundle or key falls back to an empty string; babyId is only sent for
        // new records.
        babyId = intent.extras?.getString("babyId") ?: ""
        val eventJson = intent.extras?.getString("EventDetailData") ?: ""
        val time: String
        if (eventJson.isNotEmpty()) {
            isEdit = true
            eventDetailData = Gson().fromJson(eventJson, EventDetailData::class.java)
            fillEventDetail()
            // picker format: yyyy-MM-dd-HH-mm
            time = eventDetailData.startTime.replace(" ", "-").replace(":", "-")
        } else {
            // Produces the same dash-separated form as the edit branch, so the split below also
            // yields five parts.
            val format = SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINA)
            val nowTime = Date(System.currentTimeMillis())
            time = format.format(nowTime)
        }
        defaultTime = time
        // A stored start time of the form year-month-day hour:minute becomes
        // year-month-day-hour-minute and splits into five parts. A value with fewer separators
        // would make arr[4] throw.
        val arr = time.split("-")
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
        foodList.addAll(Manager.initTypeData(this))
        foodInputView = findViewById(R.id.foodInputView)
        foodInputView?.filters = arrayOf(MaxLengthInputFilter(20, this))
        completeCard = findViewById(R.id.completeCard)
        completeCard?.setOnClickListener {
            // Disabled before submitting so further taps do nothing while this request is pending.
            // Each failure branch in submitRecord enables it again.
            completeCard?.isEnabled = false
            submitRecord()
        }
        foodTimeView = findViewById(R.id.foodTimeView)
        timeView = findViewById(R.id.timeView)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        if (recyclerView != null) {
            recyclerView.layoutManager = GridLayoutManager(this, 5)
            val adapter = OptionAdapter(foodList, -1)
            // append the tapped food to the input, separated by a full-width comma
            adapter.setOnItemClickListener { _, _, position ->
                val sb = foodInputView?.text
                // The Editable is changed in place, so appending updates the field without calling
                // setText.
                if (sb != null) {
                    if (sb.isNotEmpty()) {
                        sb.append("，")
                    }
                    sb.append(foodList[position])
                }
            }
            recyclerView.adapter = adapter
        }
        foodTimeView?.setOnClickListener {
            // The picker takes the dash-separated form. The shown year-month-day hour:minute text
            // is converted back to it, and an empty field falls back to defaultTime.
            var showTime = timeView?.text
            if (showTime == null || showTime.isEmpty()) {
                showTime = defaultTime
            } else {
                showTime = timeView?.text.toString().replace(" ", "-").replace(":", "-")
            }
            val dateYMDHPicker = DatePickerDialog()
            dateYMDHPicker.showTimePicker(this, showTime) { year, month, day, hour, minute ->
                if (!DateUtils.isValidDateTime(this, year, month, day, hour, minute)) {
                    // A rejected selection leaves the shown time unchanged.
                    return@showTimePicker
                }
                setTimeText(year, month, day, hour, minute)
            }

        }
        remarkView = findViewById(R.id.remarkView)
        remarkView?.filters = arrayOf(MaxLengthInputFilter(50, this))
    }

    /**
     * Copies the stored start time, food text and remarks into the views; any view reference still
     * null is skipped by the safe calls.
     */
    private fun fillEventDetail() {
        timeView?.text = eventDetailData.startTime
        foodInputView?.setText(eventDetailData.babyFood)
        remarkView?.setText(eventDetailData.remarks)
    }


    private fun setTimeText(year: String, month: String, day: String, hour: String, minute: String) {
        // This text is both what the user sees and the startTime that submitRecord sends.
        timeView?.text = "$year-$month-$day $hour:$minute"
    }

    private fun submitRecord() {
        // An empty time stops the submission with a toast and re-enables the card the click
        // handler disabled.
        val startTime: String = if (timeView?.text?.isEmpty() == true){
            ToastUtil.showCenter(this, "请选择开始时间")
            completeCard?.isEnabled = true
            return
        } else {
            timeView!!.text.toString()
        }
        val record = RecordData()
        // Editing keeps the entry's original user and baby and records the current user as last
        // updater. A new entry belongs to the current user and the intent's babyId.
        if(isEdit) {
            record.lastUpdateUserId = currentUserId()
            record.mId = eventDetailData.mid
            record.userId = eventDetailData.userId
            record.babyId = eventDetailData.babyId
        } else {
            record.userId = currentUserId()
            record.babyId = babyId
        }
        record.type = "Complementaryfood"
        record.babyFood = foodInputView?.text?.toString() ?: ""
        record.startTime = startTime
        record.remarks = remarkView?.text?.toString() ?: ""
        val params = HttpUtils.toParams(record)
        // Both endpoints receive the same parameter set; only edits carry mId and
        // lastUpdateUserId.
        val url = if (isEdit) "/memos/update" else "/memos/create/"
        HttpUtils.sendPost(this, url, params,
            { response ->
                val data = Gson().fromJson(response, DiaryBaseData::class.java)
                // An is_success of 1 means the record was saved. Any other value shows the server
                // message and leaves the card usable for a retry.
                if (data.is_success == 1) {
                    onRecordSaved()
                } else {
                    completeCard?.isEnabled = true
                    showMessage(data.msg)
                }
            },
            {
                // The second callback handles request failure and also re-enables the card.
                completeCard?.isEnabled = true
                onRequestFailed()
            })

    }


}
