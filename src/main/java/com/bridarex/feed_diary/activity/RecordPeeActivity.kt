/*
 * Records one urination event: the page collects a start time, one color from a horizontal list
 * and a remark of at most 50 characters, then posts them as a RecordData to the memo create or
 * update path. initData chooses between new and edit mode from an optional EventDetailData JSON
 * extra, and in edit mode that data fills the fields and supplies the mid, userId and babyId sent
 * on update. A picked color is held only as selectedColorIndex, an index into colorItems, and is
 * turned into a value only at submit time. The complete button is disabled on tap, stays disabled
 * after a saved record, and is re-enabled on each other outcome.
 */
package com.bridarex.feed_diary.activity

import app.diary.ui.DatePickerDialog
import app.input.MaxLengthInputFilter
import android.text.InputFilter
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import adapter.ColorAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 撒尿事件记录页：一次保存一次撒尿事件，支持选择时间、颜色和备注。
class RecordPeeActivity : DiaryActivity() {
    // 对应 xml 中控件的成员变量，保存后续事件绑定需要的 view 引用。
    private var completeCard: CardView? = null
    private var timeViewLayout: RelativeLayout? = null
    private var timeView: TextView? = null
    private var peeColorRecyclerView: RecyclerView? = null
    private var remarkView: AppCompatEditText? = null
    /**
     * Kept so fillFromEventDetail can move the highlight to a stored color after the list is
     * built.
     */
    private var colorAdapter: ColorAdapter? = null

    // 保存相关状态：控制新增/编辑，记录默认时间和当前选中的颜色。
    private var isEdit = false
    /**
     * Assigned only when the EventDetailData extra is non-empty; submitRecord reads it only when
     * isEdit is true.
     */
    private lateinit var eventDetailData: EventDetailData
    /**
     * Held in the dash-only yyyy-MM-dd-HH-mm form, which initData splits into five fields and
     * onTimeClicked passes to the picker when no time is shown.
     */
    private var defaultStartTime: String = ""
    /**
     * Empty when the intent has no babyId; it is sent only for new records, because edits send the
     * event's own babyId.
     */
    private var babyId: String = ""
    /**
     * The first element of each pair is the color value sent to the server and matched against a
     * stored event; the pairs are handed whole to ColorAdapter.
     */
    private val colorItems = mutableListOf<Pair<String, Int>>()
    /**
     * Starts on the third color entry; submitRecord reads colorItems at this index.
     */
    private var selectedColorIndex = 2

    // 提交保存：新增时写入当前用户和 babyId，编辑时写入事件 mid/babyId 以更新原记录。
    private fun submitRecord() {
        // A null view or null text makes this test false, so only empty text stops here; the
        // button is re-enabled because onCompleteClicked disabled it.
        if (timeView?.text?.isEmpty() == true) {
            ToastUtil.showCenter(this, "请选择开始时间")
            completeCard?.isEnabled = true
            return
        }

        val startTime = timeView!!.text.toString()
        val recordData = RecordData().apply {
            // An edit keeps the event's original owner and baby and stores the current user only
            // as lastUpdateUserId; a new record makes the current user the owner.
            if (isEdit) {
                //编辑时传递原记录的 mid
                lastUpdateUserId = currentUserId()
                mId = eventDetailData.mid
                userId = eventDetailData.userId
                babyId = eventDetailData.babyId
            } else {
                userId = currentUserId()
                // Qualified because, inside apply, a bare babyId resolves to the RecordData
                // property rather than this activity's field.
                babyId = this@RecordPeeActivity.babyId
            }
            // The memo paths are shared by event kinds; this type string marks the record as
            // urination, while the poop page sends its own.
            this.type = "Urinate"
            this.startTime = startTime
            // Sends the first element of the selected pair, the same value fillFromEventDetail
            // compares with urinationColor.
            urinationColor = colorItems[selectedColorIndex].first
            // A null view or text becomes an empty string, so remarks is never null.
            remarks = remarkView?.text?.toString().orEmpty()
        }

        val params = HttpUtils.toParams(recordData)
        // Update and create use different paths; only the create path ends with a slash.
        val path = if (isEdit) "/memos/update" else "/memos/create/"
        HttpUtils.sendPost(this, path, params, { onSaveSuccess(it) }, { onSaveError(it) })
    }

    // 服务器返回成功时交给基类完成保存，失败时提示返回的错误信息。
    private fun onSaveSuccess(json: String) {
        // An is_success of 1 means the save went through; any other value is treated as a
        // rejection and shows the server's msg.
        val res = Gson().fromJson(json, DiaryBaseData::class.java)
        when (res.is_success) {
            1 -> onRecordSaved()
            else -> {
                showMessage(res.msg)
                completeCard?.isEnabled = true
            }
        }
    }

    // 请求异常时交给基类处理。
    private fun onSaveError(e: Exception) {
        // The exception is not inspected; the base class reports the failure.
        onRequestFailed()
        completeCard?.isEnabled = true
    }

    // 编辑模式：将已有事件的时间、备注和颜色写回页面
    private fun fillFromEventDetail() {
        // This text is replaced moments later in initData by the same time rebuilt through
        // setTimeText.
        timeView?.text = eventDetailData.startTime
        remarkView?.setText(eventDetailData.remarks)
        // If urinationColor equals the fourth pair's key, the index becomes 3; an unknown color
        // gives -1, which takeIf turns into null, so the current index (2 at first) is kept.
        selectedColorIndex = colorItems.indexOfFirst { it.first == eventDetailData.urinationColor }
            .takeIf { it != -1 } ?: selectedColorIndex
        colorAdapter?.setSelectedPosition(selectedColorIndex)
    }

    // 页面布局。
    override fun getLayoutId(): Int {
        return R.layout.diary_activity_record_pee
    }

    // 初始化页面数据：读取 babyId 和可选事件详情，并设置默认时间。
    override fun initData() {
        super.initData()
        babyId = intent.extras?.getString("babyId")        ?: ""
        val jsonStr = intent.extras?.getString("EventDetailData") ?: ""
        // A missing or empty extra means a new record; any non-empty JSON switches the page into
        // edit mode.
        defaultStartTime = if (jsonStr.isNotEmpty()) {
            isEdit = true
            eventDetailData = Gson().fromJson(jsonStr, EventDetailData::class.java)
            fillFromEventDetail()
            // Turns the stored "yyyy-MM-dd HH:mm" into the dash-only form; for example, a time of
            // "08:30" becomes "08-30", so the string splits into five fields.
            eventDetailData.startTime.replace(" ", "-").replace(":", "-")
        } else {
            // Current time already in the five-field dash form, so both branches give the split
            // below the same shape.
            SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINA).format(Date(System.currentTimeMillis()))
        }
        // Exactly five fields are read, in the order year, month, day, hour, minute.
        val parts = defaultStartTime.split("-")
        // In both modes the shown time is rebuilt here as yyyy-MM-dd HH:mm.
        setTimeText(parts[0], parts[1], parts[2], parts[3], parts[4])
    }

    // 设置沉浸式状态栏样式，使页面内容与系统状态栏配合。
    override fun initImmersionBar() {
        super.initImmersionBar()

        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .init()
    }

    // 绑定控件、点击事件和颜色列表。
    override fun initView() {
        super.initView()

        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            onBackClicked(it)
        }

        completeCard = findViewById(R.id.completeCard)
        completeCard?.setOnClickListener {
            onCompleteClicked(it)
        }

        timeViewLayout = findViewById(R.id.timeViewLayout)
        timeView = findViewById(R.id.timeView)

        peeColorRecyclerView = findViewById(R.id.peeColorRecyclerView)
        peeColorRecyclerView?.run {
            val layoutManager = LinearLayoutManager(this@RecordPeeActivity).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            setLayoutManager(layoutManager)

            // Cleared first so that a repeated initView does not add the colors twice and shift
            // every index.
            colorItems.clear()
            colorItems.addAll(Manager.initPeeColors(this@RecordPeeActivity))

            // The adapter gets the same colorItems list and starts with selectedColorIndex
            // highlighted.
            val adapter = ColorAdapter(colorItems, selectedColorIndex)
            adapter.setOnItemClickListener { _, view, position ->
                onColorItemClicked(adapter, view, position)
            }
            colorAdapter = adapter
            setAdapter(adapter)
        }

        timeViewLayout?.setOnClickListener {
            onTimeClicked(it)
        }

        remarkView = findViewById(R.id.remarkView)
        remarkView?.run {
            this.hint = "记录下嘘嘘的颜色等等···"
            //限制最长可以输入多少个字符
            filters = arrayOf<InputFilter>(MaxLengthInputFilter(50, this@RecordPeeActivity))
        }

    }

    // 返回键直接关闭当前页面。
    private fun onBackClicked(view: View) {
        finish()
    }

    // 完成时禁用按钮，防止保存请求重复提交。
    private fun onCompleteClicked(view: View) {
        // The button is disabled before the request so repeated taps cannot send it twice. In this
        // class, it is re-enabled when the time is empty or the save is rejected or fails.
        completeCard?.isEnabled = false
        submitRecord()
    }

    // 选中颜色后刷新适配器，让当前颜色项显示选中状态。
    private fun onColorItemClicked(adapter: ColorAdapter, view: View, position: Int) {
        // Only the index is kept; submitRecord turns it into a color value.
        selectedColorIndex = position
        adapter.setSelectedPosition(position)
    }

    // 打开时间选择；已有时间则带入当前值，否则使用默认时间。
    private fun onTimeClicked(view: View) {
        // Converts the shown text back into the dash form the picker takes, for example "08:30" to
        // "08-30"; defaultStartTime is used only while no time is shown.
        val timeStr = if (timeView?.text?.isNotEmpty() == true)
            timeView!!.text.toString().replace(" ", "-").replace(":", "-")
        else defaultStartTime

        DatePickerDialog().showTimePicker(this, timeStr) { year, month, day, hour, min ->
            onDateTimePicked(year, month, day, hour, min)
        }
    }

    // 时间选择结果校验通过后写入页面时间。
    private fun onDateTimePicked(
        year: String,
        month: String,
        day: String,
        hour: String,
        min: String
    ) {
        // A pick that fails the check leaves the shown time unchanged.
        if (!DateUtils.isValidDateTime(this, year, month, day, hour, min)) return
        setTimeText(year, month, day, hour, min)
    }

    // 按 yyyy-MM-dd HH:mm 格式写入页面时间。
    private fun setTimeText(year: String, month: String, day: String, hour: String, min: String) {
        // The five strings are joined as given, with no padding, so the text looks exactly like
        // the strings passed in.
        timeView?.text = "$year-$month-$day $hour:$min"
    }

}
