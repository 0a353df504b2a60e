/*
 * Lets the user create or edit a diaper event and post it to the memo service. initView finds the
 * views, fills five option lists and their adapters through assignAdapters, and wires the time
 * picker and the submit button. initData reads the intent and, in edit mode, parses the saved
 * event and maps its strings back to list positions. The five position fields hold the current
 * choices: click listeners write them and submitRecord reads them as indexes into the same lists.
 * The diaper state position also decides which sections updateLayoutVisibility shows and which
 * fields are sent.
 */
package com.bridarex.feed_diary.activity

import android.text.InputFilter
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.ColorAdapter
import adapter.OptionAdapter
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
import app.diary.ui.DatePickerDialog
import app.input.MaxLengthInputFilter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import util.DateUtils

class RecordDiaperActivity : DiaryActivity() {

    private var completeCard: CardView? = null
    private var timeViewLayout: RelativeLayout? = null
    private var peeParentLayout: RelativeLayout? = null
    private var poopParentLayout: RelativeLayout? = null
    private var timeView: TextView? = null
    private var diaperRecyclerView: RecyclerView? = null
    private var peeColorRecyclerView: RecyclerView? = null
    private var poopStatusRecyclerView: RecyclerView? = null
    private var poopColorRecyclerView: RecyclerView? = null
    private var poopVolumeRecyclerView: RecyclerView? = null
    private var remarkView: AppCompatEditText? = null
    private var remarkLayout: ConstraintLayout? = null

    /**
     * Indexes into diaperStatusList, peeColorList, poopStatusList, poopColorList and
     * poopVolumeList. They are the starting selection handed to each adapter, and the index
     * submitRecord reads when it builds the request.
     */
    private var diaperStatusPosition = 0
    /**
     * The default colour indexes are kept in edit mode when the saved colour string matches no
     * list entry.
     */
    private var peeColorPosition = 2
    private var shapePosition = 0
    private var poopColorPosition = 2
    private var shitSizePosition = 1

    private var diaperAdapter: OptionAdapter? = null
    private var peeColorAdapter: ColorAdapter? = null
    private var poopStatusAdapter: OptionAdapter? = null
    private var poopColorAdapter: ColorAdapter? = null
    private var poopVolumeAdapter: OptionAdapter? = null

    /** 是否处于编辑模式 */
    private var isEdit = false
    /** 编辑模式下装载原始事件详情 */
    private lateinit var eventDetailData: EventDetailData

    /** 时间选择器的默认时间 */
    private var recordDate = ""

    private var babyId = ""

    private val diaperStatusList = ArrayList<String>()
    private val peeColorList = ArrayList<Pair<String, Int>>()
    private val poopStatusList = ArrayList<String>()
    private val poopVolumeList = ArrayList<String>()
    private val poopColorList = ArrayList<Pair<String, Int>>()

    override fun getLayoutId(): Int {
        return R.layout.diary_activity_record_diaper
    }

    override fun initData() {
        super.initData()
        // In create mode this value is sent as the record's babyId. A missing extra becomes an
        // empty string.
        babyId = intent.extras?.getString("babyId")?:""
        val eventDetailDataString = intent.extras?.getString("EventDetailData")?:""
        if (eventDetailDataString.isNotEmpty()){
            //编辑模式
            isEdit = true
            // Gson throws on malformed JSON, so a bad extra fails here before any field is filled.
            eventDetailData = Gson().fromJson(eventDetailDataString, EventDetailData::class.java)

            timeView?.text = eventDetailData.startTime
            remarkView?.setText(eventDetailData.remarks)

            //层级一选择状态
            diaperStatusPosition = diaperStatusList.indexOf(eventDetailData.diapersState).coerceAtLeast(0)
            diaperAdapter?.setSelectedPosition(diaperStatusPosition)

            // Applied before the sub-options are restored, so the sections that match the saved
            // state are visible.
            updateLayoutVisibility(diaperStatusPosition)

            // The colour lists match on the pair's name. Unlike the option lists, a miss keeps the
            // current default index instead of falling back to 0.
            peeColorPosition = peeColorList.indexOfFirst { it.first == eventDetailData.urinationColor }.takeIf { it != -1 } ?: peeColorPosition
            peeColorAdapter?.setSelectedPosition(peeColorPosition)

            shapePosition = poopStatusList.indexOf(eventDetailData.shape).coerceAtLeast(0)
            poopStatusAdapter?.setSelectedPosition(shapePosition)

            shitSizePosition = poopVolumeList.indexOf(eventDetailData.shitSize).coerceAtLeast(0)
            poopVolumeAdapter?.setSelectedPosition(shitSizePosition)

            poopColorPosition = poopColorList.indexOfFirst { it.first == eventDetailData.shitColor }.takeIf { it != -1 } ?: poopColorPosition
            poopColorAdapter?.setSelectedPosition(poopColorPosition)

            // A saved "yyyy-MM-dd HH:mm" start time becomes "yyyy-MM-dd-HH-mm". Both branches then
            // share the same shape for the split below.
            recordDate = eventDetailData.startTime.replace(" ", "-").replace(":", "-")
        }else{
            recordDate = SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINA).format(Date(System.currentTimeMillis()))
        }

        // Five parts are expected. A stored time in any other shape leaves fewer parts, and
        // temp[4] then throws.
        val temp = recordDate.split("-")
        setTimeText(temp[0], temp[1], temp[2], temp[3], temp[4])
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).init()
    }

    override fun initView() {
        super.initView()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener {
            finish()
        }

        completeCard = findViewById(R.id.completeCard)
        completeCard?.setOnClickListener {
            // The button is disabled so that repeated taps cannot send the same record twice. The
            // validation path and a rejected or failed save in submitRecord turn it back on.
            completeCard?.isEnabled = false
            submitRecord()
        }

        timeViewLayout = findViewById(R.id.timeViewLayout)
        peeParentLayout = findViewById(R.id.peeParentLayout)
        poopParentLayout = findViewById(R.id.poopParentLayout)
        timeView = findViewById(R.id.timeView)
        diaperRecyclerView = findViewById(R.id.diaperRecyclerView)
        peeColorRecyclerView = findViewById(R.id.peeColorRecyclerView)
        poopStatusRecyclerView = findViewById(R.id.poopStatusRecyclerView)
        poopColorRecyclerView = findViewById(R.id.poopColorRecyclerView)
        poopVolumeRecyclerView = findViewById(R.id.poopVolumeRecyclerView)

        timeViewLayout?.setOnClickListener {
            //点击时间控件
            val timeText = timeView?.text
            // The picker opens at the time already shown, converted to the dash form. recordDate
            // is used only when the text view is empty.
            val allTime = if (timeText.isNullOrEmpty().not()) {
                timeText!!.toString().replace(" ", "-").replace(":", "-")
            } else {
                recordDate
            }

            DatePickerDialog().showTimePicker(this, allTime) { year, month, day, hour, minute ->
                if (!DateUtils.isValidDateTime(this, year, month, day, hour, minute)){
                    return@showTimePicker
                }
                setTimeText(year, month, day, hour, minute)
            }
        }

        assignAdapters()

        remarkLayout = findViewById(R.id.remarkLayout)
        remarkView = findViewById(R.id.remarkView)
        remarkView?.hint = "记录下嘘嘘和臭臭的性状和颜色等···"
        remarkView?.filters = arrayOf<InputFilter>(MaxLengthInputFilter(50, this))

        // Matches the default diaperStatusPosition of 0. initData calls it again when an edited
        // record has a different state.
        updateLayoutVisibility(0)
    }

    private fun setTimeText(year: String, month: String, day: String, hour: String, minute: String) {
        timeView?.text = "$year-$month-$day $hour:$minute"

    }

    /**
     * For each of the five lists, this clears and reloads the entries from Manager and creates an
     * adapter with the current position. Each click listener stores the tapped index in its field
     * and in the adapter. Option lists use a four-column grid, and colour lists use a horizontal
     * row. Only the diaper state listener also changes which sections are visible.
     */
    private fun assignAdapters() {
        diaperRecyclerView?.let {
            it.layoutManager = GridLayoutManager(this, 4)
            diaperStatusList.clear()
            diaperStatusList.addAll(Manager.initDiaperStatusData(this))
            val adapter = OptionAdapter(diaperStatusList, diaperStatusPosition)
            diaperAdapter = adapter
            adapter.setOnItemClickListener { _, _, position ->
                diaperStatusPosition = position
                adapter.setSelectedPosition(position)
                updateLayoutVisibility(position)
            }
            it.adapter = adapter
        }

        peeColorRecyclerView?.let {
            val layoutManager = LinearLayoutManager(this)
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            it.layoutManager = layoutManager
            peeColorList.clear()
            peeColorList.addAll(Manager.initPeeColors(this))
            val adapter = ColorAdapter(peeColorList, peeColorPosition)
            peeColorAdapter = adapter
            adapter.setOnItemClickListener { _, _, position ->
                peeColorPosition = position
                adapter.setSelectedPosition(position)
            }
            it.adapter = adapter
        }

        poopStatusRecyclerView?.let {
            it.layoutManager = GridLayoutManager(this, 4)
            poopStatusList.clear()
            poopStatusList.addAll(Manager.initPoopStatusData(this))
            val adapter = OptionAdapter(poopStatusList, shapePosition)
            poopStatusAdapter = adapter
            adapter.setOnItemClickListener { _, _, position ->
                shapePosition = position
                adapter.setSelectedPosition(position)
            }
            it.adapter = adapter
        }

        poopColorRecyclerView?.let {
            val layoutManager = LinearLayoutManager(this)
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            it.layoutManager = layoutManager
            poopColorList.clear()
            poopColorList.addAll(Manager.initPoopColors(this))
            val adapter = ColorAdapter(poopColorList, poopColorPosition)
            poopColorAdapter = adapter
            adapter.setOnItemClickListener { _, _, position ->
                poopColorPosition = position
                adapter.setSelectedPosition(position)
            }
            it.adapter = adapter
        }

        poopVolumeRecyclerView?.let {
            it.layoutManager = GridLayoutManager(this, 4)
            poopVolumeList.clear()
            poopVolumeList.addAll(Manager.initPoopVolumeData(this))
            val adapter = OptionAdapter(poopVolumeList, shitSizePosition)
            poopVolumeAdapter = adapter
            adapter.setOnItemClickListener { _, _, position ->
                shitSizePosition = position
                adapter.setSelectedPosition(position)
            }
            it.adapter = adapter
        }
    }

    /**
     * Position follows the order of diaperStatusList: 0 shows only pee, 1 only poop, 2 both, and 3
     * hides all sections including the remark. Any other value leaves visibility unchanged.
     */
    fun updateLayoutVisibility(position: Int) {
        when (position) {
            0 -> {
                //嘘嘘
                peeParentLayout?.visibility = View.VISIBLE
                poopParentLayout?.visibility = View.GONE
                remarkLayout?.visibility = View.VISIBLE
            }

            1 -> {
                //臭臭
                peeParentLayout?.visibility = View.GONE
                poopParentLayout?.visibility = View.VISIBLE
                remarkLayout?.visibility = View.VISIBLE
            }

            2 -> {
                //都拉过
                peeParentLayout?.visibility = View.VISIBLE
                poopParentLayout?.visibility = View.VISIBLE
                remarkLayout?.visibility = View.VISIBLE
            }

            3 -> {
                //都没拉
                peeParentLayout?.visibility = View.GONE
                poopParentLayout?.visibility = View.GONE
                remarkLayout?.visibility = View.GONE
            }
        }
    }

    /**
     * 提交（新建或编辑）记录。
     * 新建调用 /memos/create/，编辑调用 /memos/update。
     */
    private fun submitRecord() {
        val startTime = timeView?.text
        if (startTime?.isEmpty() == true) {
            ToastUtil.showCenter(this, "请选择开始时间")
            // 恢复按钮可点击状态，避免校验失败后界面一直禁用。
            completeCard?.isEnabled = true
            return
        }

        // In edit mode, the original owner and baby come from the saved event, and the current
        // user is recorded only as lastUpdateUserId. New records take both the owner and the baby
        // from this screen.
        val data = RecordData()
        if (isEdit) {
            data.lastUpdateUserId = currentUserId()
            data.mId = eventDetailData.mid
            data.userId = eventDetailData.userId
            data.babyId = eventDetailData.babyId
        }else{
            data.userId = currentUserId()
            data.babyId = babyId
        }

        data.type = "Diapers"
        data.startTime = startTime!!.toString()
        // Sub-fields are filled only for the sections this state shows. For example, position 0
        // sends just the urination colour, and position 3 sends none of them.
        data.diapersState = diaperStatusList[diaperStatusPosition]
        when (diaperStatusPosition){
            0->{
                data.urinationColor = peeColorList[peeColorPosition].first
            }

            1->{
                data.shape = poopStatusList[shapePosition]
                data.shitSize = poopVolumeList[shitSizePosition]
                data.shitColor = poopColorList[poopColorPosition].first
            }

            2 ->{
                data.urinationColor = peeColorList[peeColorPosition].first
                data.shape = poopStatusList[shapePosition]
                data.shitSize = poopVolumeList[shitSizePosition]
                data.shitColor = poopColorList[poopColorPosition].first
            }
        }
        // The remark is read even when position 3 has hidden its layout, so text typed before
        // switching is still sent.
        data.remarks = remarkView?.text?.toString() ?: ""

        val params = HttpUtils.toParams(data)
        val url = if (isEdit) "/memos/update" else "/memos/create/"
        // A reply with is_success other than 1 shows the server message. Both that path and a
        // transport failure re-enable the button so the user can try again.
        HttpUtils.sendPost(this, url, params, { response ->
            val jsonObject = Gson().fromJson(response, DiaryBaseData::class.java)
            if (jsonObject.is_success == 1) {
                onRecordSaved()
            }else{
                showMessage(jsonObject.msg)
                completeCard?.isEnabled = true
            }
        }, {
            completeCard?.isEnabled = true
            onRequestFailed()
        })
    }
}
