package com.bridarex.cn.aiothd.activity

import android.view.View
import android.view.ViewStub
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.http.InviteMsgType
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.AnnouncementListBean
import com.bridarex.device.x5web.X5WebLauncher
import app.adapter2.AnnouncementAdapter
import app.config.ServerConfig
import app.core.RequestParams
import app.reminder.FlagText
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import org.greenrobot.eventbus.EventBus

/**
 * 系统公告通知
 */
class SystemNewsNotifyActivity: BaseActivity2() {

    var refreshLayout: SmartRefreshLayout? = null
    var recyclerView: RecyclerView? = null
    var titleLayout: TitleLayout? = null
    var page = 0
    private var adapter: AnnouncementAdapter? = null
    var emptyStub: ViewStub? = null
    /**
     * True makes the next successful response replace the list. False makes it append, as
     * load-more does.
     */
    var refreshing = false
    /**
     * Sent with `page` on every request. Together with the size check in the load-more handler, it
     * sets when another page is asked for.
     */
    private val pageSize = 4
    /**
     * The adapter is built over this same list, so it shows whatever has been added or cleared
     * here.
     */
    private val list: MutableList<AnnouncementListBean.DataBean> = ArrayList()
    private var userUid: String = ""
    private var announcementId: String = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_system_news_notify
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .navigationBarColor(R.color.color_F6)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun initView() {
        super.initView()
        titleLayout = findViewById(R.id.title)
        emptyStub = findViewById(R.id.newsEmptyLayout)
        refreshLayout = findViewById(R.id.smartRefreshLayout)
        recyclerView = findViewById(R.id.rl_news)
        userUid = SpUtils.getString(mActivity, "USERUID").toString()

        titleLayout?.setOnLeftViewClickListener {
            finish()
        }
        refreshLayout?.autoRefresh()
        // Pull-to-refresh goes back to page 0 and marks the result to replace, not extend, what is
        // shown.
        refreshLayout?.setOnRefreshListener { refreshLayout ->
            refreshing = true
            page = 0;
            loadAnnouncements()
        }
        refreshLayout?.setOnLoadMoreListener { refreshLayout ->
            if (list.size > 3) {
                page++
                refreshing = false
                loadAnnouncements()
            } else {
                refreshLayout.finishLoadMore(200)
            }
        }

        // The badge starts hidden. The real count arrives from `fetchInviteMessages` in
        // `onResume`.
        showUnreadCount(0)
        EventBus.getDefault().post(FlagText(false, ""))
    }

    /**
     * Used for fire-and-forget reports. Both the result and network errors are dropped.
     */
    class IgnoreResultCallback : BaseCallback<BaseBean?>() {
        override fun onSuccess(result: BaseBean?) {
            // 忽略
        }
        override fun onError(call: Call, e: IOException) {}
    }

    private fun initRecyclerView() {
        adapter = AnnouncementAdapter(list)
        val linearLayoutManager = LinearLayoutManager(mActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView?.setLayoutManager(linearLayoutManager)
        recyclerView?.setItemAnimator(DefaultItemAnimator())
        recyclerView?.setAdapter(adapter)

        adapter?.setOnItemClickListener { adapter, view, position ->
            if (!StringUtils.isEmpty(list[position].link)) {
                val announcementId = list.get(position).announcementId
                val link = list.get(position).link
                // The link report is posted before the page opens, and its outcome never affects
                // navigation.
                postAnnouncementLink(announcementId, link)
                X5WebLauncher.openUrl(mActivity, list.get(position).link)
            }

        }
    }

    fun postAnnouncementLink(announcementId: Int, link: String) {
        val url = ServerConfig.getServerPath("admin/filter/announcement/putLink", 0)
        val builder = RequestParams.buildAnnouncementLinkSign(announcementId.toString(), link, userUid)
        val map = UrlParamUtil.toDataMap(builder)
        OkHttp3Utils.getInstance()
            .postAsync(url, map, IgnoreResultCallback())
    }

    fun showUnreadCount(count: Int) {
        val messageCardView = findViewById<CardView>(R.id.messageCardView)
        val unreadTipsView = findViewById<CardView>(R.id.unreadTipsView)
        val unreadView = findViewById<AppCompatTextView>(R.id.unreadView)

        // Zero hides the badge and clears its text. Any other count is formatted into
        // `app_message_unread`.
        if (count == 0) {
            unreadTipsView.visibility = View.GONE
            unreadView.text = ""
        } else {
            unreadTipsView.visibility = View.VISIBLE
            unreadView.text = String.format(Locale.getDefault(), getString(R.string.app_message_unread), count.toString())
        }
        messageCardView.setOnClickListener {
            ActivityNavigator.startActivity(this, AppMessageActivity::class.java, null)
        }


    }

    /**
     * Refetched on every resume, so the count is updated whenever this screen returns to the
     * front.
     */
    override fun onResume() {
        super.onResume()
        fetchInviteMessages()
    }
    fun fetchInviteMessages() {
        HttpUtils.getInviteMsgList(this, InviteMsgType.NEW.type) { data ->
            showUnreadCount(data.size)
        }
    }

    fun loadAnnouncements() {
       // Read again from device storage for each request rather than kept from an earlier one.
       announcementId = SpUtils.getString(mActivity,"announcementId")
        val url = ServerConfig.getServerPath("admin/filter/announcement/getAnnouncement", 0)
        val builder = RequestParams.buildAnnouncementPageSign(announcementId, pageSize, page, userUid)
        val map = UrlParamUtil.toDataMap(builder)
        OkHttp3Utils.getInstance()
            .postAsync(url, map, object : BaseCallback<AnnouncementListBean>() {
                override fun onSuccess(result: AnnouncementListBean?) {
                    refreshLayout?.finishRefresh(true)
                    refreshLayout?.finishLoadMore(true)
                    if (result == null) {
                        ToastUtil.showCenter(this@SystemNewsNotifyActivity, resources.getString(R.string.failed_to_get_data))
                        return
                    }
                    // 500713 sends the user to login and 1 carries data. Any other value leaves
                    // the list and views as they were.
                    if (500713 == result.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (1 == result.is_success) {
                        if (refreshing) {
                            list.clear()
                        }
                        // With refreshing false, results accumulate. For example, 4 held plus 4
                        // returned for page 1 gives 8.
                        list.addAll(result.data)
                        if (list.isEmpty()) {
                            emptyStub?.visibility = View.VISIBLE
                        } else {
                            emptyStub?.visibility = View.GONE
                            for (i in list.indices) {
                                // Every item, old and new, gets type 1 without an image path and
                                // type 2 with one.
                                list[i].itemType = if (list[i].imgPath.isNullOrEmpty()) 1 else 2
                            }
                            // A fresh adapter is created over the shared list after each non-empty
                            // result.
                            initRecyclerView()
                        }
                    }
                }

                override fun onError(call: Call, e: IOException) {
                    refreshLayout?.finishRefresh(false);
                    refreshLayout?.finishLoadMore(false)
                    if (!refreshing) page--
                }
            })
    }
}
