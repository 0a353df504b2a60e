/*
 * Shows the user's invite messages in a pull-to-refresh list and lets each invite be accepted or
 * refused. initView wires the title, the refresh layout and the RecyclerView, and then initData
 * starts the first load. The same loadInvites call runs on pull-to-refresh and in the callback of
 * each reply, so the list is rebuilt from a fresh server response rather than edited in place.
 * When a load returns no invites, the list is replaced by an empty layout.
 */
package com.bridarex.cn.aiothd.activity

import app.adapter2.InviteHistoryAdapter
import android.view.View
import android.view.ViewStub
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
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
  /**
   * This is the backing list shared with the adapter: it is passed to the adapter's constructor
   * and again on each setNewData, and the click handler reads fids from it by row position.
   */
  val inviteList = ArrayList<InviteHistoryDetailData>()
  var emptyStub: ViewStub? = null

  override fun getLayoutId(): Int = R.layout.activity_app_message

  override fun initView() {
    super.initView()
    titleLayout = findViewById(R.id.title)
    refreshLayout = findViewById(R.id.smartRefreshLayout)
    recyclerView = findViewById(R.id.rl_news)
    titleLayout?.setOnLeftViewClickListener { finish() }
    // loadInvites asks for all invite types in one call with no paging, so only pull-to-refresh is
    // enabled.
    refreshLayout?.setEnableLoadMore(false)
    refreshLayout?.setOnRefreshListener { loadInvites() }
    initRecyclerView()
  }

  override fun initData() {
    super.initData()
    loadInvites()
  }

  override fun initImmersionBar() {
    super.initImmersionBar()
    ImmersionBar.with(this).navigationBarColor(R.color.color_F6).navigationBarDarkIcon(true).init()
  }

  private fun showEmptyView() {
    // The empty layout is a ViewStub that gets inflated on first use
    if (emptyStub == null) {
      emptyStub = findViewById(R.id.newsEmptyLayout)
      emptyStub?.visibility = View.VISIBLE
    } else {
      emptyStub?.visibility = View.VISIBLE
    }
    // Hides the list and turns off pull-to-refresh, so only the empty layout is visible.
    refreshLayout?.visibility = View.GONE
    refreshLayout?.setEnableRefresh(false)
  }

  private fun initRecyclerView() {
    adapter = InviteHistoryAdapter(inviteList)
    val layoutManager = LinearLayoutManager(mContext).apply {
      orientation = LinearLayoutManager.VERTICAL
    }
    recyclerView?.setLayoutManager(layoutManager)
    recyclerView?.setItemAnimator(DefaultItemAnimator())
    recyclerView?.setAdapter(adapter)
    // A click on a row's refuse or accept view sends the matching InviteType code with that row's
    // fid, and clicks on any other child view are ignored.
    adapter?.setOnItemChildClickListener { _, view, position ->
      when (view.id) {
        R.id.refuseView -> respondToInvite(inviteList[position].fid, InviteType.REFUSE.type)
        R.id.acceptView -> respondToInvite(inviteList[position].fid, InviteType.ACCEPT.type)
      }
    }
  }

  fun respondToInvite(fid: String, type: Int) {
    // The callback reloads the whole list, so the answered invite's new state comes from the
    // server rather than from a local edit.
    HttpUtils.respondInvite(mContext, fid, type) { loadInvites() }
  }

  fun loadInvites() {
    // The list is emptied and refilled together in the callback, so repeated loads such as
    // pull-to-refresh or after a reply never duplicate entries, and the shown rows keep their items
    // while the request runs.
    HttpUtils.getInviteList(this, InviteMsgType.ALL.type) { data ->
      refreshLayout?.finishRefresh(true)
      inviteList.clear()
      inviteList.addAll(data)
      adapter?.setNewData(inviteList)
      // An empty result switches to the empty layout, and a non-empty result leaves the list
      // showing.
      if (inviteList.isEmpty()) {
        showEmptyView()
      }
    }
  }
}
