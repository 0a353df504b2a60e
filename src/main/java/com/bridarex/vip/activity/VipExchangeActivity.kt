/*
 * Lists the user's exchange records in a vertical RecyclerView inside a pull-to-refresh layout.
 * Records load once at start and again on every pull. Each server reply stops the refresh spinner
 * and replaces the shown list only when the reply is non-empty. The empty-text view is shown
 * whenever the kept list is empty.
 */
package com.bridarex.vip.activity

import adapter.ExchangeRecordAdapter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.vip.R
import com.bridarex.vip.data.ExchangeRecordData
import com.bridarex.vip.http.HttpUtils

class VipExchangeActivity : BaseActivity2() {
    var refreshLayout: SmartRefreshLayout? = null

    var emptyView: TextView? = null

    var recyclerView: RecyclerView? = null

    var adapter: ExchangeRecordAdapter? = null

    /**
     * Survives between loads, so an empty or failed reply leaves earlier records on screen.
     */
    val records = ArrayList<ExchangeRecordData>()

    override fun getLayoutId(): Int {
        return R.layout.vip_activity_pay_oder
    }

    override fun onPostInit() {
        super.onPostInit()
        loadRecords()
    }

    override fun applyImmersionBar() {
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).navigationBarColor(R.color.color_F7).navigationBarDarkIcon(true).autoDarkModeEnable(true, 0.2F).init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        if (titleLayout != null) {
            titleLayout.getMiddleTextView().text = getString(R.string.vip_exchange_records)
            titleLayout.getRightTextView().visibility = View.GONE
            titleLayout.setOnLeftViewClickListener {
                onBackPressedDispatcher.onBackPressed()
            }
        }

        emptyView = findViewById(R.id.emptyView)
        emptyView?.text = getString(R.string.vip_exchange_non_records)

        refreshLayout = findViewById(R.id.smartRefreshLayout)
        refreshLayout?.setEnableRefresh(true)
        // Paging is off; each request returns the whole list in one reply.
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setOnRefreshListener {
            loadRecords()
        }

        recyclerView = findViewById(R.id.recyclerView)
        if (recyclerView != null) {
            val layoutManager = LinearLayoutManager(this)
            layoutManager.orientation = RecyclerView.VERTICAL
            recyclerView!!.layoutManager = layoutManager

            // Starts empty and is filled by setNewData in loadRecords.
            adapter = ExchangeRecordAdapter(ArrayList())
            recyclerView!!.adapter = adapter
        }
    }

    override fun isImmersiveEnabled(): Boolean {
        return false
    }

    fun loadRecords() {
        HttpUtils.exchangeRecords(this,
            onSuccess = { data ->
                refreshLayout?.finishLoadMore()
                refreshLayout?.finishRefresh()
                if (data.isEmpty()) {
                    // An empty reply only shows a toast and keeps the old records.
                    ToastUtil.showDefault(this, getString(R.string.baby_no_more_content))
                } else {
                    records.clear()
                    records.addAll(data)
                    adapter?.setNewData(records)
                }
                updateEmptyView(records.isEmpty())
            },
            onFailed = {
                refreshLayout?.finishLoadMore()
                refreshLayout?.finishRefresh()

                ToastUtil.showDefault(this, getString(R.string.baby_no_more_content))
                updateEmptyView(records.isEmpty())
            })
    }

    private fun updateEmptyView(visible: Boolean) {
        emptyView?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
