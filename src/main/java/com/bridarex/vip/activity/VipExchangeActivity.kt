package com.bridarex.vip.activity

import adapter.ExchangeRecordAdapter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.vip.R
import com.bridarex.vip.data.ExchangeRecordData
import com.bridarex.vip.http.HttpUtils

/**
 * Lists the user's exchange records, with pull-to-refresh reloading them.
 */
class VipExchangeActivity : BaseActivity2() {
    var refreshLayout: SmartRefreshLayout? = null

    var emptyView: TextView? = null

    var recyclerView: RecyclerView? = null

    var adapter: ExchangeRecordAdapter? = null

    val records = ArrayList<ExchangeRecordData>()

    override fun getLayoutId(): Int {
        return R.layout.vip_activity_pay_oder
    }

    override fun onPostInit() {
        super.onPostInit()
        loadRecords()
    }

    override fun applyImmersionBar() {
        ImmersionBar.with(this).k0(R.color.color_F7).m0(true).O(R.color.color_F7).Q(true).c(true, 0.2F).G()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        if (titleLayout != null) {
            titleLayout.getMiddleTextView().text = getString(R.string.vip_exchange_records)
            titleLayout.getRightTextView().visibility = View.GONE
            titleLayout.setOnLeftViewClickListener {
                i().k()
            }
        }

        emptyView = findViewById(R.id.emptyView)
        emptyView?.text = getString(R.string.vip_exchange_non_records)

        refreshLayout = findViewById(R.id.smartRefreshLayout)
        refreshLayout?.P(true)
        refreshLayout?.M(false)
        // Each refresh reloads the whole list rather than appending to it.
        refreshLayout?.S {
            loadRecords()
        }

        recyclerView = findViewById(R.id.recyclerView)
        if (recyclerView != null) {
            val layoutManager = LinearLayoutManager(this)
            layoutManager.G2(RecyclerView.VERTICAL)
            recyclerView!!.layoutManager = layoutManager

            // The adapter starts empty and receives the records once they are loaded.
            adapter = ExchangeRecordAdapter(ArrayList())
            recyclerView!!.adapter = adapter
        }
    }

    override fun isImmersiveEnabled(): Boolean {
        return false
    }

    /**
     * Neither an empty response nor a failure clears records already shown. The empty view appears
     * only while nothing has been loaded.
     */
    fun loadRecords() {
        HttpUtils.queryExchangeRecords(this,
            success = { data ->
                refreshLayout?.a()
                refreshLayout?.B()
                if (data.isEmpty()) {
                    ToastUtil.showDefault(this, getString(R.string.baby_no_more_content))
                } else {
                    // Clearing first makes a refresh replace the list instead of duplicating
                    // entries.
                    records.clear()
                    records.addAll(data)
                    adapter?.E0(records)
                }
                updateEmptyView(records.isEmpty())
            },
            failed = {
                refreshLayout?.a()
                refreshLayout?.B()
                ToastUtil.showDefault(this, getString(R.string.baby_no_more_content))
                updateEmptyView(records.isEmpty())
            })
    }

    /**
     * Shows the empty view when visible is true and hides it otherwise.
     */
    private fun updateEmptyView(visible: Boolean) {
        emptyView?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
