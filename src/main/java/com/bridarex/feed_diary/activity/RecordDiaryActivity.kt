/*
 * Lets the user create or edit a free-text parenting diary entry and post it to the memo service.
 * initData decides between create and edit mode from the intent. In edit mode it fills the remark
 * box from the saved event. submitRecord checks that the text is not empty, builds the request
 * with either the original or the current owner, and re-enables the submit button on any
 * unsuccessful outcome.
 */
package com.bridarex.feed_diary.activity

import android.text.InputFilter
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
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
import app.input.MaxLengthInputFilter

class RecordDiaryActivity : DiaryActivity() {

    private var completeCard: CardView? = null

    private var remarkView: AppCompatEditText? = null

    /** 是否处于编辑模式 */
    private var isEdit = false
    /** 编辑模式下装载原始事件详情 */
    private lateinit var eventDetailData: EventDetailData

    private var babyId = ""

    override fun getLayoutId(): Int {
        return R.layout.diary_activity_record_diary
    }

    override fun initData() {
        super.initData()
        babyId = intent.extras?.getString("babyId")?:""
        val eventDetailDataString = intent.extras?.getString("EventDetailData")?:""
        // Edit mode starts when the intent carries a non-empty "EventDetailData" string.
        // fillRemarks writes into remarkView, so this needs initView to have run first, or the
        // prefill is skipped.
        if (eventDetailDataString.isNotEmpty()){
            //编辑模式
            isEdit = true
            eventDetailData = Gson().fromJson(eventDetailDataString, EventDetailData::class.java)
            fillRemarks()
        }
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).init()
    }

    override fun initView() {
        super.initView()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            finish()
        }

        completeCard = findViewById(R.id.completeCard)
        completeCard?.setOnClickListener {
            // The button is disabled for the length of the request. The validation and failure
            // paths in submitRecord turn it back on.
            completeCard?.isEnabled = false
            submitRecord()
        }

        remarkView = findViewById(R.id.remarkView)
        remarkView?.filters = arrayOf<InputFilter>(MaxLengthInputFilter(150, this))
    }

    /**
     * 编辑模式：将已有的备注内容回显到输入框。
     */
    private fun fillRemarks() {
        remarkView?.setText(eventDetailData.remarks)
    }

    /**
     * 提交（新建或编辑）记录。
     * 新建调用 /memos/create/，编辑调用 /memos/update。
     */
    private fun submitRecord() {
        val remarks = remarkView?.text
        // Only a present but empty text is rejected. The entry has no other content to send.
        if (remarks?.isEmpty() == true) {
            ToastUtil.showCenter(this, "请输入内容")
            // 恢复按钮可点击状态，避免校验失败后界面一直禁用。
            completeCard?.isEnabled = true
            return
        }

        val data = RecordData()
        // Editing keeps the original userId and babyId and marks the current user as the updater.
        // A new entry belongs to the current user and the intent's babyId.
        if (isEdit) {
            data.lastUpdateUserId = currentUserId()
            data.mId = eventDetailData.mid
            data.userId = eventDetailData.userId
            data.babyId = eventDetailData.babyId
        }else{
            data.userId = currentUserId()
            data.babyId = babyId
        }

        data.type = "Parentingdiary"
        data.remarks = remarkView?.text?.toString() ?: ""

        val params = HttpUtils.toParams(data)
        val url = if (isEdit) "/memos/update" else "/memos/create/"
        // Success depends on is_success being 1. Any other value shows the server message, and a
        // transport failure calls onRequestFailed.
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
