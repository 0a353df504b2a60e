/*
 * Shows the user's orders in a vertical list with pull-to-refresh and load-more paging, ten per
 * page, through HttpUtils.queryPayList. pageIndex holds the page last requested. Refresh resets it
 * to 1, load-more raises it before the request, and a failed load-more lowers it again. Each
 * result is added to orders, which the adapter is pointed at through setNewData, and the empty
 * view follows whether orders is empty after every response. The title's right button opens
 * VipExchangeActivity.
 */
package com.bridarex.vip.activity

import adapters.OrderAdapter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.vip.R
import com.bridarex.vip.data.OrderListData
import com.bridarex.vip.http.HttpUtils

class VipOrderActivity : BaseActivity2() {
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    private var adapter: OrderAdapter? = null

    /**
     * Holds every page loaded so far; after the first successful response the adapter shows this
     * same list.
     */
    private val orders = mutableListOf<OrderListData>()
    /**
     * One-based page number; the first load in onPostInit asks for page 1 because this is the
     * starting value.
     */
    private var pageIndex = 1

    override fun getLayoutId(): Int {
        return R.layout.vip_activity_pay_oder
    }

    override fun applyImmersionBar() {
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F7)
            .fitsSystemWindows(true)
            .autoStatusBarDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun onPostInit() {
        super.onPostInit()
        loadOrders(refresh = true)
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout?.setOnLeftViewClickListener {
            onBackClick(it)
        }
        titleLayout?.setOnRightViewClickListener { onExchangeClick(it) }
        // The empty view's text is set once, when the view is looked up.
        emptyView = findViewById<TextView>(R.id.emptyView)?.apply {
            text = getString(R.string.vip_my_oder_non_records)
        }
        refreshLayout = findViewById(R.id.smartRefreshLayout)
        refreshLayout?.setEnableRefresh(true)
        refreshLayout?.setEnableLoadMore(true)
        refreshLayout?.setOnRefreshListener { onRefresh(it) }
        refreshLayout?.setOnLoadMoreListener { onLoadMore(it) }
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            layoutManager = LinearLayoutManager(this@VipOrderActivity).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            // Inside apply, adapter refers to the RecyclerView's property, so the new instance is
            // also copied into the activity field that onOrdersLoaded uses.
            adapter = OrderAdapter(arrayListOf()).also { this@VipOrderActivity.adapter = it }
        }
    }

    fun isTitleLayoutHidden(): Boolean {
        return false
    }

    private fun onBackClick(view: View) {
        // Goes through the dispatcher so any registered back callbacks run before the default back
        // behaviour.
        onBackPressedDispatcher.onBackPressed()
    }

    private fun onExchangeClick(view: View) {
        ActivityNavigator.navigate(this@VipOrderActivity, VipExchangeActivity::class.java, null)
    }

    private fun onRefresh(it: RefreshLayout) {
        pageIndex = 1
        loadOrders(refresh = true)
    }

    private fun onLoadMore(it: RefreshLayout) {
        // Raised before the request so page 2 follows page 1; the failure branch in loadOrders
        // lowers it again, so a retry asks for the same page.
        pageIndex++
        loadOrders(refresh = false)
    }

    /**
     * A failed refresh needs no rollback because pageIndex is already 1.
     */
    private fun loadOrders(refresh: Boolean) {
        HttpUtils.queryPayList(
            context = this,
            pageNum = pageIndex.toString(),
            pageSize = "10",
            onSuccess = { list ->
                onOrdersLoaded(refresh, list)
            },
            onFailed = {
                if (!refresh) pageIndex--
                onOrdersFailed()
            }
        )
    }

    private fun onOrdersLoaded(refresh: Boolean, list: List<OrderListData>?) {
        // Both end calls are made because this callback does not know whether a refresh or a
        // load-more gesture started it.
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
        // A non-null empty page only shows the toast and leaves orders as they are. A null list
        // takes the else branch, where a refresh still clears orders but nothing is added.
        if (list != null && list.isEmpty()) {
            ToastUtil.showCenter(this@VipOrderActivity, getString(R.string.baby_no_more_content))
        } else {
            // Refresh replaces and load-more appends, so page 1 with 10 items and then page 2 with
            // 4 leaves 14 orders.
            if (refresh) orders.clear()
            list?.let { data -> orders.addAll(data) }
            adapter?.setNewData(orders)

        }
        updateEmptyView(orders.isEmpty())
    }

    private fun onOrdersFailed() {
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
        ToastUtil.showCenter(this@VipOrderActivity, getString(R.string.baby_no_more_content))
        updateEmptyView(orders.isEmpty())
    }

    /**
     * The flag is true when there are no orders; true shows the empty view and false hides it.
     */
    private fun updateEmptyView(orders: Boolean) {
        if (orders) {
            emptyView?.visibility = View.VISIBLE
        } else {
            emptyView?.visibility = View.GONE
        }
    }
}
