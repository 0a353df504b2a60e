/*
 * Keeps the share list of one diary baby in step with the server. Adding or removing a share posts
 * a request, and each success reloads the whole list instead of editing it locally. The baby is
 * picked once in initData from DiaryHomeFragment's static babyList, and its id then keys every
 * request.
 */
package com.bridarex.feed_diary.activity

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.diary.ui.ShareDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.base.DiaryActivity
import com.bridarex.feed_diary.data.BabyShare
import com.bridarex.feed_diary.data.DiaryBaseData
import com.bridarex.feed_diary.data.ShareData
import com.bridarex.feed_diary.http.HttpUtils
import diary.home.DiaryHomeFragment

/**
 * 宝宝分享: the accounts that a baby of the care diary (the one at "position" of the Feed tab's
 * list) is shared with. Another account is added by its phone number; a tap on "remove" takes its
 * share away.
 */
class BabyShareActivity : DiaryActivity() {

    private var babyId = ""
    /**
     * Handed to the adapter as its data, so the clear and addAll in loadShares change what it
     * shows once it is notified.
     */
    private val shares = mutableListOf<ShareData>()
    private val adapter = object : BaseQuickAdapter<ShareData, BaseViewHolder>(R.layout.diary_adapter_share, shares) {
        override fun convert(helper: BaseViewHolder, item: ShareData) {
            helper.getView<TextView>(R.id.sharePhone).text = item.sharePhone
            // Makes the remove button a child click, which initView handles.
            helper.addOnClickListener(R.id.removeShare)
        }
    }

    override fun getLayoutId(): Int = R.layout.diary_activity_baby_share

    override fun initView() {
        super.initView()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { finish() }
        findViewById<RecyclerView>(R.id.shareRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@BabyShareActivity)
            adapter = this@BabyShareActivity.adapter
        }
        // position indexes shares, the same list the adapter shows.
        adapter.setOnItemChildClickListener { _, _, position -> removeShare(shares[position]) }
        findViewById<TextView>(R.id.addShareView).setOnClickListener {
            // The dialog hands back the entered phone number, which is sent as the new share's
            // sharePhone.
            ShareDialog().showShareDialog(this) { phone -> addShare(phone) }
        }
    }

    override fun initData() {
        super.initData()
        // position defaults to 0, the first baby; a null id becomes an empty babyId that is still
        // sent.
        babyId = DiaryHomeFragment.babyList[intent.getIntExtra("position", 0)].id ?: ""
        loadShares()
    }

    private fun loadShares() {
        // On is_success 1 the rows are replaced whole; any other value keeps the old rows and
        // shows the server's msg.
        HttpUtils.sendGet("/feed/baby/shareList", hashMapOf("id" to babyId), { response ->
            val data = Gson().fromJson(response, BabyShare::class.java)
            if (data.is_success == 1) {
                shares.clear()
                shares.addAll(data.data)
                adapter.notifyDataSetChanged()
            } else {
                showMessage(data.msg)
            }
        }, { onRequestFailed() })
    }

    private fun addShare(phone: String) {
        val params = hashMapOf("id" to babyId, "userId" to currentUserId(), "sharePhone" to phone)
        // Add and remove both end in onShareChanged, so their replies are handled the same way.
        HttpUtils.sendPost(this, "/feed/baby/share", params, { onShareChanged(it) }, { onRequestFailed() })
    }

    private fun removeShare(share: ShareData) {
        val params = hashMapOf("id" to babyId, "shareUserId" to share.shareUserId)
        HttpUtils.sendPost(this, "/feed/baby/delShare", params, { onShareChanged(it) }, { onRequestFailed() })
    }

    /**
     * Success reloads from the server instead of patching shares, so the rows follow the server's
     * list; failure shows msg and leaves the rows as they were.
     */
    private fun onShareChanged(response: String) {
        val data = Gson().fromJson(response, DiaryBaseData::class.java)
        if (data.is_success == 1) {
            loadShares()
        } else {
            showMessage(data.msg)
        }
    }
}
