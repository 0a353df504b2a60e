package com.bridarex.cn.aiothd.activity

import app.adapter2.InviteHistoryAdapter
import android.view.View
import android.view.ViewStub
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cloud.data.InviteHistoryDetailData
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.http.InviteMsgType
import com.bridarex.cloud.http.InviteType
import com.bridarex.cn.aiothd.R

class AppMessageActivity : BaseActivity2() {
  var refreshLayout: SmartRefreshLayout? = null
  var recyclerView: RecyclerView? = null
  var titleLayout: TitleLayout? = null
  var adapter: InviteHistoryAdapter? = null
  val inviteList = ArrayList<InviteHistoryDetailData>()
  var emptyStub: ViewStub? = null

  override fun X0(): Int = R.layout.activity_app_message

  override fun e1() {
    super.e1()
    titleLayout = findViewById(R.id.title)
    refreshLayout = findViewById(R.id.smartRefreshLayout)
    recyclerView = findViewById(R.id.rl_news)
    titleLayout?.setOnLeftViewClickListener { finish() }
    refreshLayout?.M(false)
    refreshLayout?.S { loadInvites() }
    initRecyclerView()
  }

  override fun a1() {
    super.a1()
    loadInvites()
  }

  override fun b1() {
    super.b1()
    ImmersionBar.z0(this).O(R.color.color_F6).Q(true).G()
  }

  private fun showEmptyView() {
    // The empty layout is a ViewStub that gets inflated on first use
    if (emptyStub == null) {
      emptyStub = findViewById(R.id.newsEmptyLayout)
      emptyStub?.visibility = View.VISIBLE
    } else {
      emptyStub?.visibility = View.VISIBLE
    }
    refreshLayout?.visibility = View.GONE
    refreshLayout?.P(false)
  }

  private fun initRecyclerView() {
    adapter = InviteHistoryAdapter(inviteList)
    val layoutManager = LinearLayoutManager(mContext).apply {
      G2(LinearLayoutManager.VERTICAL)
    }
    recyclerView?.setLayoutManager(layoutManager)
    recyclerView?.setItemAnimator(DefaultItemAnimator())
    recyclerView?.setAdapter(adapter)
    adapter?.setOnItemChildClickListener { _, view, position ->
      when (view.id) {
        // The adapter was built on this same inviteList, so a row position is a valid index into
        // it here.
        R.id.refuseView -> respondToInvite(inviteList[position].fid, InviteType.REFUSE.type)
        R.id.acceptView -> respondToInvite(inviteList[position].fid, InviteType.ACCEPT.type)
      }
    }
  }

  fun respondToInvite(fid: String, type: Int) {
    // After accepting or refusing, the whole list is fetched again rather than edited locally, so
    // the answered invite shows its state as returned by the server.
    HttpUtils.respondInvite(mContext, fid, type) { loadInvites() }
  }

  fun loadInvites() {
    // Each load starts from an empty list and refills only in the callback, so repeated loads such
    // as pull-to-refresh or after a reply never duplicate entries.
    inviteList.clear()
    HttpUtils.getInviteList(this, InviteMsgType.ALL.type) { data ->
      refreshLayout?.E(true)
      inviteList.addAll(data)
      adapter?.C0(inviteList)
      // Only an empty result switches to the empty view, which also hides the refresh layout.
      if (inviteList.isEmpty()) {
        showEmptyView()
      }
    }
  }
}
