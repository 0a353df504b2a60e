/*
 * Records one bowel-movement event: the page collects a start time, one shape, one color, one
 * amount and a remark of at most 50 characters, then posts them as a RecordData to the memo create
 * or update path. Shape and amount are chosen in four-column grids backed by OptionAdapter, and
 * color in a horizontal list backed by ColorAdapter. Each choice is held only as an index into its
 * list, and submitRecord reads all three lists by those indices. initData switches to edit mode
 * when an EventDetailData JSON extra is present; fillFromEventDetail then maps the stored shape,
 * amount and color back to indices and highlights them. The complete button is disabled on tap,
 * stays disabled after a saved record, and is re-enabled on each other outcome.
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
import androidx.recyclerview.widget.GridLayoutManager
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
import adapter.OptionAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 便便事件记录页：维护状态、颜色、量三组选项。
class RecordPoopActivity : DiaryActivity() {
    // 对应 xml 中控件的成员变量，保存后续事件绑定需要的 view 引用。
    private var completeCard: CardView? = null
    private var timeViewLayout: RelativeLayout? = null
    private var timeView: TextView? = null
    private var statusRecyclerView: RecyclerView? = null
    private var colorRecyclerView: RecyclerView? = null
    private var volumeRecyclerView: RecyclerView? = null
    private var remarkView: AppCompatEditText? = null
    /**
     * Index into shapeItems, starting at the first option; it is also the fallback when an edited
     * event's shape is not in the list.
     */
    private var selectedShapeIndex = 0
    /**
     * Kept, like the other two adapters, so fillFromEventDetail can move the highlight after the
     * lists are built.
     */
    private var statusAdapter: OptionAdapter? = null
    private var colorAdapter: ColorAdapter? = null
    private var volumeAdapter: OptionAdapter? = null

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
     * Empty when the intent has no babyId; sent only for new records, because edits send the
     * event's own babyId.
     */
    private var babyId: String = ""
    /**
     * Both string lists are filled from Manager in initView, and their entries are sent to the
     * server as they are.
     */
    private val shapeItems = mutableListOf<String>()
    private val volumeItems = mutableListOf<String>()
    /**
     * The first element of each pair is the color value sent and matched against shitColor; the
     * pairs are handed whole to ColorAdapter.
     */
    private val colorItems = mutableListOf<Pair<String, Int>>()
    /**
     * A new record starts on the second amount, but an edit whose shitSize is not found falls back
     * to 0, not to this value.
     */
    private var selectedVolumeIndex = 1
    /**
     * Starts on the third color entry; an edit with an unknown color keeps this index.
     */
    private var selectedColorIndex = 2

    // 提交便便事件，包含性状、颜色和量字段。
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
                babyId = this@RecordPoopActivity.babyId
            }
            // The memo paths are shared by event kinds; this type string marks the record as a
            // bowel movement, while the pee page sends its own.
            this.type = "Shit"
            this.startTime = startTime
            // The three choices are resolved here by index, so shapeItems, volumeItems and
            // colorItems must already hold the options loaded in initView.
            shape = shapeItems[selectedShapeIndex]
            shitSize = volumeItems[selectedVolumeIndex]
            shitColor = colorItems[selectedColorIndex].first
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

    // 编辑模式：将已有事件的时间、备注、性状、量和颜色写回页面
    private fun fillFromEventDetail() {
        // This text is replaced moments later in initData by the same time rebuilt through
        // setTimeText.
        timeView?.text = eventDetailData.startTime
        remarkView?.setText(eventDetailData.remarks)
        // Exact string match against the loaded options; for example, if shape equals the third
        // option, the index becomes 2, and an unknown value gives -1, which maps to the first
        // option.
        val shapeIndex = shapeItems.indexOf(eventDetailData.shape)
        selectedShapeIndex = if (shapeIndex != -1) shapeIndex else 0
        statusAdapter?.setSelectedPosition(selectedShapeIndex)
        // Same match for the amount; the fallback here is 0 even though a new record starts at 1.
        val volumeIndex = volumeItems.indexOf(eventDetailData.shitSize)
        selectedVolumeIndex = if (volumeIndex != -1) volumeIndex else 0
        volumeAdapter?.setSelectedPosition(selectedVolumeIndex)
        // Unlike shape and amount, an unmatched color keeps the current index instead of resetting
        // to 0, because takeIf turns -1 into null.
        selectedColorIndex = colorItems.indexOfFirst { it.first == eventDetailData.shitColor }
            .takeIf { it != -1 } ?: selectedColorIndex
        colorAdapter?.setSelectedPosition(selectedColorIndex)
    }

    // 页面布局。
    override fun getLayoutId(): Int {
        return R.layout.diary_activity_record_poop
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
            // Parsed before fillFromEventDetail, which reads it.
            eventDetailData = Gson().fromJson(jsonStr, EventDetailData::class.java)
            fillFromEventDetail()
            // Turns "yyyy-MM-dd HH:mm" into the dash-only form; for example, "08:30" becomes
            // "08-30", giving five fields.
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

    // 绑定控件、点击事件和三组选项列表。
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

        statusRecyclerView = findViewById(R.id.poopStatusRecyclerView)
        colorRecyclerView = findViewById(R.id.poopColorRecyclerView)
        volumeRecyclerView = findViewById(R.id.poopVolumeRecyclerView)

        timeViewLayout?.setOnClickListener {
            onTimeClicked(it)
        }

        statusRecyclerView?.run {
            // Shape options are laid out four per row.
            layoutManager = GridLayoutManager(this@RecordPoopActivity, 4)

            // Cleared first so that a repeated initView does not add options twice and shift the
            // stored indices.
            shapeItems.clear()
            shapeItems.addAll(Manager.initPoopStatusData(this@RecordPoopActivity))

            // The adapter gets the same shapeItems list and starts with selectedShapeIndex
            // highlighted.
            val adapter = OptionAdapter(shapeItems, selectedShapeIndex)
            adapter.setOnItemClickListener { _, view, position ->
                onShapeItemClicked(adapter, view, position)
            }
            statusAdapter = adapter
            setAdapter(adapter)
        }

        colorRecyclerView?.run {
            val layoutManager = LinearLayoutManager(this@RecordPoopActivity).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            setLayoutManager(layoutManager)

            // Cleared for the same reason as the shape list, so the color indices stay aligned
            // with colorItems.
            colorItems.clear()
            colorItems.addAll(Manager.initPoopColors(this@RecordPoopActivity))

            // Starts with selectedColorIndex highlighted in the shared colorItems list.
            val adapter = ColorAdapter(colorItems, selectedColorIndex)
            adapter.setOnItemClickListener { _, view, position ->
                onColorItemClicked(adapter, view, position)
            }
            colorAdapter = adapter
            setAdapter(adapter)
        }


        volumeRecyclerView?.run {
            // Amount options also use four columns.
            layoutManager = GridLayoutManager(this@RecordPoopActivity, 4)

            // Cleared so that volumeItems holds exactly one copy of the loaded amounts.
            volumeItems.clear()
            volumeItems.addAll(Manager.initPoopVolumeData(this@RecordPoopActivity))

            // Starts with selectedVolumeIndex, the second amount for a new record, highlighted.
            val adapter = OptionAdapter(volumeItems, selectedVolumeIndex)
            adapter.setOnItemClickListener { _, view, position ->
                onVolumeItemClicked(adapter, view, position)
            }
            volumeAdapter = adapter
            setAdapter(adapter)
        }


        remarkView = findViewById(R.id.remarkView)
        remarkView?.run {
            hint = "记录下臭臭的性状和颜色等···"
            //限制最长可以输入多少个字符
            filters = arrayOf<InputFilter>(MaxLengthInputFilter(50, this@RecordPoopActivity))
        }

    }

    // 返回键直接关闭当前页面。
    private fun onBackClicked(view: View) {
        finish()
    }

    // 点击性状选项后刷新 OptionAdapter 的选中态。
    private fun onShapeItemClicked(adapter: OptionAdapter, view: View, position: Int) {
        // Only the index is kept; submitRecord reads shapeItems at this position.
        selectedShapeIndex = position
        adapter.setSelectedPosition(position)
    }

    // 点击颜色选项后只更新当前颜色选中项。
    private fun onColorItemClicked(adapter: ColorAdapter, view: View, position: Int) {
        // The color value itself is looked up in colorItems at submit time.
        selectedColorIndex = position
        adapter.setSelectedPosition(position)
    }

    // 点击量级选项后刷新量级选中项。
    private fun onVolumeItemClicked(adapter: OptionAdapter, view: View, position: Int) {
        // submitRecord sends volumeItems at this index as shitSize.
        selectedVolumeIndex = position
        adapter.setSelectedPosition(position)
    }

    // 完成时禁用按钮，防止保存请求重复提交。
    private fun onCompleteClicked(view: View) {
        // The button is disabled before the request so repeated taps cannot send it twice. In this
        // class, it is re-enabled when the time is empty or the save is rejected or fails.
        completeCard?.isEnabled = false
        submitRecord()
    }

    // 打开时间选择；已有时间则带入当前值，否则使用默认时间。
    private fun onTimeClicked(view: View) {
        // Converts the shown text back into the dash form the picker takes, for example "08:30" to
        // "08-30"; defaultStartTime is used only while no time is shown.
        val timeStr = if (timeView?.text?.isNotEmpty() == true)
            timeView!!.text.toString().replace(" ", "-").replace(":", "-")
        else defaultStartTime

        // A new dialog is shown on each tap, and the five picked strings are checked in
        // onDateTimePicked before they reach the page.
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
