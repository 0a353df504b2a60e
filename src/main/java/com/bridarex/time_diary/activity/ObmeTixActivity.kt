/*
 * Lists entries fetched by HttpUtils.getObmeTixList in a vertical RecyclerView and opens
 * ObmeTixPlayActivity for a tapped entry. capsuleList is the one list the adapter is built on and
 * the click handler reads from, and loadCapsules replaces its whole contents on each response.
 * Pull-to-refresh, load-more and every onResume (through autoRefresh) all lead into loadCapsules.
 * That method ends both refresh animations and then switches between the content layout and the
 * empty layout.
 */
package com.bridarex.time_diary.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.ObmeTixBean
import com.bridarex.time_diary.http.HttpUtils
import ui.obmetix.ObmeTixAdapter

/**
 * 时光音书
 */
class ObmeTixActivity : BaseActivity2() {
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: ObmeTixAdapter? = null
    private var noContentLayout: LinearLayout? = null
    private var contentLayout: RelativeLayout? = null
    /**
     * The adapter and the click handler share this list, so a position from the adapter maps
     * straight to the entry whose fields are sent to the play screen.
     */
    private val capsuleList = ArrayList<ObmeTixBean.DataBean>()

    override fun getLayoutId(): Int {
        return R.layout.time_capsule_activity
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .transparentStatusBar()
            .titleBar(R.id.parentLayout)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .navigationBarDarkIcon(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()
    }

    override fun initView() {
        super.initView()

        findViewById<TitleLayout>(R.id.titleLayout)?.apply {
            setOnLeftViewClickListener { finish() }
        }

        contentLayout = findViewById(R.id.contentLayout)
        noContentLayout = findViewById(R.id.noContentLayout)

        // Load-more does not page. It calls the same loadCapsules, which clears and refills the
        // list, so it gives the same result as a refresh.
        refreshLayout = findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.apply {
            setOnRefreshListener {
                loadCapsules()
            }
            setOnLoadMoreListener {
                loadCapsules()
            }
        }

        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            layoutManager = LinearLayoutManager(this@ObmeTixActivity).apply {
                this.orientation = RecyclerView.VERTICAL
            }
            adapter = ObmeTixAdapter(capsuleList).also {
                this@ObmeTixActivity.adapter = it
                it.setOnItemClickListener { _, _, i ->
                    ActivityNavigator.navigate(
                        this@ObmeTixActivity,
                        ObmeTixPlayActivity::class.java,
                        Bundle().apply {
                            putString("videoUrl", capsuleList[i].video)
                            putString("warmId", capsuleList[i].warmId)
                            // originalUid carries the entry's userId field; the other three keys
                            // carry the video, warmId and createId fields of the same entry.
                            putString("originalUid", capsuleList[i].userId)
                            putString("createId", capsuleList[i].createId)
                        }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // autoRefresh fires the refresh listener, so the list reloads each time the screen comes
        // back to the foreground, not only when it is first opened.
        refreshLayout?.autoRefresh()
    }

    fun loadCapsules() {
        HttpUtils.instance.getObmeTixList(this, true) {
            // Clearing before addAll makes each response replace the list rather than add to it;
            // an empty response leaves the list empty and shows noContentLayout.
            capsuleList.clear()
            capsuleList.addAll(it)
            // Both finish calls run because the request may have been started by either
            // pull-to-refresh or load-more.
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
            adapter?.setNewData(capsuleList)
            showEmptyState(capsuleList.isEmpty())
        }
    }

    private fun showEmptyState(empty: Boolean) {
        // The two layouts are always set opposite to each other, so only one of them is shown.
        noContentLayout?.visibility = if (empty) View.VISIBLE else View.GONE
        contentLayout?.visibility = if (empty) View.GONE else View.VISIBLE
    }
}
