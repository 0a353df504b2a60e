/*
 * Records a new feeding event or edits an existing one: breastfeeding with left, right and total
 * minutes, or bottle or powdered milk with a volume in ml. initViews finds the views and wires the
 * listeners, and initData relies on those views when it reads the intent extras to pick the feed
 * type and, in edit mode, fill the form. The pickers write their results straight into the
 * TextViews, so the displayed text with its unit suffix is the form state that syncDurations and
 * submitRecord parse back. Tapping the complete card disables it until the request finishes, and
 * every failure path enables it again.
 */
package com.bridarex.feed_diary.activity

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import app.diary.ui.DatePickerDialog
import app.diary.ui.WheelPickerDialog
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
import com.tencent.mmkv.MMKV
import util.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

class RecordFeedActivity : DiaryActivity() {

    private var completeCard: CardView? = null
    private var timeViewLayout: RelativeLayout? = null
    private var momParentLayout: RelativeLayout? = null
    private var milkParentLayout: RelativeLayout? = null
    private var selectLayout: RelativeLayout? = null

    private var timeView: TextView? = null
    private var momTotalView: TextView? = null
    private var milkView: TextView? = null
    private var momLeftView: TextView? = null
    private var momRightView: TextView? = null
    private var momTotalLayout: RelativeLayout? = null
    private var momLeftViewLayout: RelativeLayout? = null
    private var momRightViewLayout: RelativeLayout? = null
    private var remarkView: AppCompatEditText? = null
    private var feedTypeGroup: RadioGroup? = null
    /**
     * 0 is breastfeeding, 1 bottle feeding and 2 powdered milk, matching the type strings in
     * submitRecord; only onFeedTypeChanged assigns it.
     */
    private var feedType: Int = 0

    /**
     * True only when an EventDetailData extra was supplied; it chooses the update endpoint and
     * which ids go into RecordData.
     */
    private var isEditing: Boolean = false
    /**
     * Dash-separated "yyyy-MM-dd-HH-mm", so it splits into exactly five parts for setTimeText and
     * the date picker.
     */
    private var defaultDateTime: String = ""
    private var babyId: String = ""

    /**
     * Initialised only in edit mode; it is read only when isEditing is true or from
     * fillFormFromEvent, which runs after the assignment.
     */
    lateinit var eventDetailData: EventDetailData

    override fun getLayoutId(): Int = R.layout.diary_activity_record_feed

    override fun initData() {
        super.initData()

        // Checking the button sets feedType through the group's listener
        val feedTypeIndex = intent.extras?.getInt("feedType") ?: 0
        (feedTypeGroup?.getChildAt(feedTypeIndex) as RadioButton).isChecked = true

        babyId = intent.extras?.getString("babyId") ?: ""
        val eventDetailStr = intent.extras?.getString("EventDetailData") ?: ""
        // A non-empty JSON extra switches the screen to edit mode; otherwise the form starts from
        // the current time.
        if (eventDetailStr.isNotEmpty()) {
            isEditing = true
            eventDetailData = Gson().fromJson(eventDetailStr, EventDetailData::class.java)

            // This must run after the radio button is checked above, because fillFormFromEvent
            // picks the fields to fill from feedType.
            fillFormFromEvent()

            // Turns a "yyyy-MM-dd HH:mm" start time into the dash form; with extra parts such as
            // seconds, the destructuring below takes only the first five, and with fewer than five
            // it throws.
            defaultDateTime = eventDetailData.startTime.replace(" ", "-").replace(":", "-")
        } else {
            defaultDateTime = SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINA).format(Date(System.currentTimeMillis()))
        }
        val (year, month, day, hour, minute) = defaultDateTime.split("-")
        setTimeText(year, month, day, hour, minute)
    }

    override fun initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .init()
    }

    override fun initViews() {
        super.initViews();
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener {
            onBackClick(this, it)
        }

        remarkView = findViewById(R.id.remarkView)
        // Remarks are limited through MaxLengthInputFilter with 50; submitRecord sends the text as
        // typed.
        remarkView?.filters = arrayOf(MaxLengthInputFilter(50, this))

        completeCard = findViewById(R.id.completeCard)
        completeCard?.setOnClickListener { onCompleteClick(this, it) }

        selectLayout = findViewById(R.id.selectLayout)
        feedTypeGroup = findViewById(R.id.selectFeedGroup)
        // The listener is attached before initData checks a button, so the initial check also sets
        // feedType and the background.
        feedTypeGroup?.setOnCheckedChangeListener { group, checkedId ->
            onFeedTypeChanged(this, group, checkedId)
        }

        timeViewLayout = findViewById(R.id.timeViewLayout)
        timeView = findViewById(R.id.timeView)

        initMomViews()
        initMilkViews()

        // At this point feedType is still 0, so the breastfeeding panel shows until initData's
        // radio check triggers another refresh.
        updateFeedViews()

        timeViewLayout?.setOnClickListener { showTimePicker(this, it) }
    }

    private fun initMomViews() {
        // One duration list is shared by all three pickers; each picker finds its start position
        // by looking up the current text in it.
        val durationList = Manager.initTimesData()
        momParentLayout = findViewById(R.id.momParentLayout)
        momLeftView = findViewById<TextView>(R.id.momLeftView)
        momRightView = findViewById<TextView>(R.id.momRightView)
        momTotalView = findViewById<TextView>(R.id.momTotalView)
        momTotalLayout = findViewById<RelativeLayout>(R.id.momTotalLayout)
        momTotalLayout?.setOnClickListener {
            showTotalDurationPicker(
                this,
                durationList,
                it
            )
        }
        momLeftViewLayout = findViewById<RelativeLayout>(R.id.momLeftViewLayout)
        momLeftViewLayout?.setOnClickListener {
            showLeftDurationPicker(
                this,
                durationList,
                it
            )
        }
        momRightViewLayout = findViewById<RelativeLayout>(R.id.momRightViewLayout)
        momRightViewLayout?.setOnClickListener {
            showRightDurationPicker(
                this,
                durationList,
                it
            )
        }
    }

    private fun initMilkViews() {
        milkParentLayout = findViewById(R.id.milkParentLayout)
        findViewById<RelativeLayout>(R.id.milkLayout)?.let { milkLayout ->
            milkLayout.setOnClickListener {
                showMilkVolumePicker(
                    this,
                    milkLayout,
                    it
                )
            }
        }
        milkView = findViewById<TextView>(R.id.milkView)?.also { textView ->
            var milk: Int = MMKV.defaultMMKV().decodeInt("LastTimeVolume", 0)
            if (milk == 0) milk = 100
            textView.text = "${milk}ml"
            textView.setTextColor(textView.resources.getColor(R.color.basis_black, null))
        }
    }

    private fun showTimePicker(fragment: RecordFeedActivity, view: View) {
        // The displayed "yyyy-MM-dd HH:mm" text is converted back to the dash form the picker
        // expects, so reopening the picker starts at the last chosen time.
        val dateTime = if (timeView?.text.isNullOrEmpty()) {
            defaultDateTime
        } else {
            timeView?.text.toString().replace(" ", "-").replace(":", "-")
        }
        DatePickerDialog().showTimePicker(
            fragment,
            dateTime
        ) { year, month, day, hour, minute ->
            onDateTimeSelected(fragment, year, month, day, hour, minute)
        }
    }

    private fun showLeftDurationPicker(
        self: RecordFeedActivity,
        durations: List<String>,
        view: View
    ) {
        val leftValue = momLeftView?.text
        // An empty field starts the wheel at index 0; otherwise indexOf gives -1 for text that is
        // not in the list.
        val position = if (leftValue.isNullOrEmpty()) {
            0
        } else {
            durations.indexOf(leftValue.toString())
        }
        WheelPickerDialog().showWheelDialog(
            self,
            self.resources.getString(R.string.diary_duration_select),
            durations,
            position,
            { onLeftDurationSelected(self, it) })
    }

    private fun onLeftDurationSelected(fragment: RecordFeedActivity, value: String) {
        // A left value is accepted only in breastfeeding mode and only after a total exists;
        // otherwise the choice is discarded.
        if (!checkMotherDuration()) return
        momLeftView?.text = value
        // Rebalances the right side so that left plus right equals the total.
        syncDurations(1)
    }

    private fun showRightDurationPicker(
        fragment: RecordFeedActivity,
        durations: List<String>,
        view: View
    ) {
        val rightValue = momRightView?.text
        val position = if (rightValue.isNullOrEmpty()) {
            0
        } else {
            durations.indexOf(rightValue.toString())
        }
        WheelPickerDialog().showWheelDialog(
            fragment,
            fragment.resources.getString(R.string.diary_duration_select),
            durations,
            position,
            { onRightDurationSelected(fragment, it) })
    }

    private fun onRightDurationSelected(fragment: RecordFeedActivity, value: String) {
        // Same gate as the left side; an accepted value then rebalances the left side through
        // syncDurations(2).
        if (!checkMotherDuration()) return
        momRightView?.text = value
        syncDurations(2)
    }

    private fun showTotalDurationPicker(
        fragment: RecordFeedActivity,
        durations: List<String>,
        view: View
    ) {
        val totalText = momTotalView?.text
        val position = if (totalText.isNullOrEmpty()) {
            0
        } else {
            durations.indexOf(totalText.toString())
        }
        WheelPickerDialog().showWheelDialog(
            fragment,
            fragment.resources.getString(R.string.diary_duration_select),
            durations,
            position,
            { onTotalDurationSelected(fragment, it) })
    }

    /**
     * The total is never gated; picking it resets both sides to zero through syncDurations(0).
     */
    private fun onTotalDurationSelected(fragment: RecordFeedActivity, value: String) {
        momTotalView?.text = value
        syncDurations(0)
    }

    /**
     * Returns false silently outside breastfeeding mode; in breastfeeding mode it shows a toast
     * when no total has been chosen yet.
     */
    private fun checkMotherDuration(): Boolean {
        if (feedType != 0) return false

        if (momTotalView?.text.toString().isEmpty()) {
            ToastUtil.showCenter(
                this,
                resources.getString(R.string.diary_mother_overflow_tips)
            )
            // The complete card is enabled again here as well, although this check runs from the
            // duration pickers rather than from submission.
            completeCard?.isEnabled = true;
            return false;
        }

        return true
    }

    private fun updateFeedViews() {
        when (feedType) {
            0 -> {
                momParentLayout?.visibility = View.VISIBLE
                milkParentLayout?.visibility = View.GONE
            }
            // Bottle and powdered milk share one volume panel; only the background drawable tells
            // them apart.
            1, 2 -> {
                momParentLayout?.visibility = View.GONE
                milkParentLayout?.visibility = View.VISIBLE
            }
        }
    }

    private fun updateFeedBackground(feedType: Int) {
        when (feedType) {
            0 -> {
                selectLayout?.background =
                    resources.getDrawableForDensity(R.drawable.diary_mother_select, 0, null)
            }
            1 -> {
                selectLayout?.background =
                    resources.getDrawableForDensity(R.drawable.diary_bottle_select, 0, null)
            }
            2 -> {
                selectLayout?.background =
                    resources.getDrawableForDensity(R.drawable.diary_milk_select, 0, null)
            }
        }
    }

    // Keeps left, right and total breastfeeding durations consistent after one of them is picked
    private fun syncDurations(type: Int) {
        if (feedType != 0) return
        val motherTotal = momTotalView?.text?.toString()?.replace("分钟", "")?.toInt() ?: 0
        var motherLeft: Int
        var motherRight: Int
        when (type) {
            0 -> {
                momLeftView?.text = "0分钟"
                momRightView?.text = "0分钟"
            }
            1 -> {
                motherLeft = momLeftView?.text?.toString()?.replace("分钟", "")?.toInt() ?: 0
                if (motherLeft > motherTotal) {
                    momTotalView?.text = "${motherLeft}分钟"
                }
                momRightView?.text = "${max(motherTotal - motherLeft, 0)}分钟"
            }
            2 -> {
                motherRight =
                    momRightView?.text?.toString()?.replace("分钟", "")?.toInt() ?: 0
                if (motherRight > motherTotal) {
                    momTotalView?.text = "${motherRight}分钟"
                }
                momLeftView?.text = "${max(motherTotal - motherRight, 0)}分钟"
            }
        }
    }

    private fun setTimeText(
        year: String,
        month: String,
        day: String,
        hour: String,
        minute: String
    ) {
        // Writes the "yyyy-MM-dd HH:mm" form that showTimePicker converts back and that
        // submitRecord sends as startTime.
        timeView?.text = "${year}-${month}-${day} ${hour}:${minute}"
    }

    private fun submitRecord() {
        var leftDuration = ""
        var rightDuration = ""
        var value = ""
        // Maps feedType to the type string sent to the server; each branch also strips its unit so
        // only the number is sent.
        val type = when (feedType) {
            0 -> {
                leftDuration = momLeftView?.text?.toString()?.replace("分钟", "") ?: ""
                rightDuration = momRightView?.text?.toString()?.replace("分钟", "") ?: ""
                value = momTotalView?.text?.toString()?.replace("分钟", "") ?: ""

                // Breastfeeding needs a total; this path enables the card again, because
                // onCompleteClick disabled it.
                if (value.isEmpty()) {
                    ToastUtil.showCenter(this, "请选择总时长")
                    completeCard?.isEnabled = true
                    return
                }

                "Breastfeeding"
            }
            1 -> {
                value = milkView?.text?.toString()?.replace("ml", "") ?: ""
                // Saves the submitted volume as the default for the next new record; it is stored
                // before the request is sent, so it is kept even if submission fails.
                MMKV.defaultMMKV().encode("LastTimeVolume", value.replace("ml","").toInt())
                "Bottlefeeding"
            }
            2 -> {
                value = milkView?.text?.toString()?.replace("ml", "") ?: ""
                MMKV.defaultMMKV().encode("LastTimeVolume", value.replace("ml","").toInt())
                "Powderedmilk"
            }
            else -> ""
        }

        // The request goes ahead unless the time text is known to be empty; an empty time shows a
        // toast and enables the card again.
        if (timeView?.text?.isEmpty() != true) {
            val startTime = timeView!!.text.toString()
            val data = RecordData()
            // An update keeps the record's original owner, baby and mId and records the current
            // user as the last updater; a create uses the current user and the babyId extra.
            if (isEditing) {
                data.lastUpdateUserId = currentUserId()
                data.mId = eventDetailData.mid
                data.userId = eventDetailData.userId
                data.babyId = eventDetailData.babyId
            } else {
                data.userId = currentUserId()
                data.babyId = babyId
            }
            data.type = type
            data.startTime = startTime
            data.leftDuration = leftDuration
            data.rightDuration = rightDuration
            data.value = value
            data.remarks = remarkView?.text?.toString() ?: ""
            val params = HttpUtils.toParams(data)
            val url: String =
                if (isEditing) "/memos/update" else "/memos/create/"
            // Both callbacks run through the companion helpers, and each of them either finishes
            // the flow or enables the card again.
            HttpUtils.sendPost(this, url, params, { handleSubmitResponse(this, it) },
                { handleSubmitError(this, it) })
        } else {
            ToastUtil.showCenter(this, "请选择开始时间")
            completeCard?.isEnabled = true
            return;
        }
    }

    /**
     * Missing left or right durations are shown as 0 with the minute unit; the total and milk
     * volume come from value plus their unit.
     */
    private fun fillFormFromEvent() {
        timeView?.text = eventDetailData.startTime
        when (feedType) {
            0 -> {
                momLeftView?.text =
                    (eventDetailData.leftDuration ?: "0") + resources.getString(R.string.time_unit_minute)
                momRightView?.text =
                    (eventDetailData.rightDuration
                        ?: "0") + resources.getString(R.string.time_unit_minute)
                momTotalView?.text = eventDetailData.value + resources.getString(R.string.time_unit_minute)
            }
            1, 2 -> {
                milkView?.text = eventDetailData.value + "ml"
            }
        }
        remarkView?.setText(eventDetailData.remarks);
    }

    companion object {

        private fun onBackClick(activity: RecordFeedActivity, view: View) {
            activity.finish()
        }

        private fun onCompleteClick(activity: RecordFeedActivity, view: View?) {
            // Disabled before submitting, so a second tap cannot send a duplicate request while
            // one is pending.
            activity.completeCard?.isEnabled = false
            activity.submitRecord()
        }

        private fun onFeedTypeChanged(
            fragment: RecordFeedActivity,
            group: RadioGroup?,
            checkedId: Int
        ) {
            // An unknown id leaves feedType unchanged, but the panels are refreshed anyway.
            when (checkedId) {
                R.id.momButton -> {
                    fragment.feedType = 0
                    fragment.updateFeedBackground(0)
                }
                R.id.bottleButton -> {
                    fragment.feedType = 1
                    fragment.updateFeedBackground(1)
                }
                R.id.milkButton -> {
                    fragment.feedType = 2
                    fragment.updateFeedBackground(2)
                }
            }
            fragment.updateFeedViews()
        }

        private fun handleSubmitResponse(fragment: RecordFeedActivity, it: String?) {
            val data = Gson().fromJson(it, DiaryBaseData::class.java)
            // Only is_success equal to 1 counts as saved; any other value shows the server message
            // and allows another try.
            if (data.is_success == 1) {
                fragment.onRecordSaved()
            } else {
                fragment.showMessage(data.msg)
                fragment.completeCard?.isEnabled = true
            }
        }

        /**
         * A network or parse failure is reported through onRequestFailed, and the card is enabled
         * again so the user can retry.
         */
        private fun handleSubmitError(fragment: RecordFeedActivity, it: Exception) {
            fragment.onRequestFailed()
            fragment.completeCard?.isEnabled = true
        }

        private fun showMilkVolumePicker(
            fragment: RecordFeedActivity,
            milkLayout: RelativeLayout,
            view: View
        ) {
            val volumes = Manager.initMilkVolumeData()
            // An empty field starts the wheel at "100ml", the same default initMilkViews uses.
            val currentText: CharSequence = if (!fragment.milkView?.text.isNullOrEmpty()) {
                fragment.milkView?.text!!
            } else {
                "100ml"
            }
            val position: Int = volumes.indexOf(currentText)
            WheelPickerDialog().showWheelDialog(
                fragment,
                milkLayout.resources.getString(R.string.diary_milk_volume),
                volumes,
                position,
                { onMilkVolumeSelected(fragment, milkLayout, it) })
        }

        private fun onMilkVolumeSelected(
            fragment: RecordFeedActivity,
            milkLayout: RelativeLayout,
            it: String?
        ) {
            // The chosen string already includes its unit, so it is shown as is and parsed later
            // by submitRecord.
            fragment.milkView?.text = it
            fragment.milkView?.setTextColor(milkLayout.resources.getColor(R.color.basis_black, null))
        }

        private fun onDateTimeSelected(
            fragment: RecordFeedActivity,
            year: String?,
            month: String?,
            day: String?,
            hour: String?,
            minute: String?
        ) {
            // setTimeText runs only after DateUtils accepts the five values; on rejection the
            // displayed time stays unchanged.
            if (!DateUtils.isValidDateTime(fragment, year, month, day, hour, minute))
                return
            fragment.setTimeText(year!!, month!!, day!!, hour!!, minute!!)
        }
    }
}
