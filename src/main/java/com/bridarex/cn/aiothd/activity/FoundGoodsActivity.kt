/*
 * Loads a list of recommended goods once, when the screen starts, and shows either the list or an
 * inflated empty view. Pull-to-refresh and load-more are both disabled, so loadGoods runs only
 * from initData. goodsList is the same list the adapter holds, and it is cleared and refilled in
 * place on success. Tapping a child view of an item with a non-empty buyId opens that item's page
 * and reports a click through addCount, whose result is ignored.
 */
package com.bridarex.cn.aiothd.activity

import android.view.View
import android.view.ViewStub
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.R
import app.adapter2.FoundGoodsAdapter
import app.config.ServerConfig
import app.core.RequestParams
import app.core.TaobaoLinkOpener
import com.bridarex.cn.aiothd.bean.FoundGoodsBean
import com.bridarex.cn.aiothd.bean.FoundGoodsData
import java.io.IOException
import okhttp3.Call

class FoundGoodsActivity : BaseActivity2() {

    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: FoundGoodsAdapter? = null
    /**
     * Null until the first setEmptyVisible inflates the ViewStub; later calls reuse it.
     */
    private var emptyView: View? = null
    private val goodsList = ArrayList<FoundGoodsBean>()

    override fun getLayoutId(): Int = R.layout.activity_found_goods

    override fun initView() {
        findViewById<TitleLayout>(R.id.titleLayout)
            .setOnLeftViewClickListener { finish() }

        refreshLayout = findViewById(R.id.smartRefreshLayout)
        recyclerView = findViewById(R.id.recyclerView)
        setupList()
    }

    override fun initData() {
        super.initData()
        loadGoods()
    }

    private fun setContentVisible() {
        refreshLayout?.visibility = View.VISIBLE
        recyclerView?.visibility = View.VISIBLE
        emptyView?.visibility = View.GONE
    }

    private fun setEmptyVisible() {
        refreshLayout?.visibility = View.GONE
        recyclerView?.visibility = View.GONE
        // A ViewStub can be inflated only once, so afterwards only the cached view's visibility
        // changes.
        if (emptyView == null) {
            emptyView = findViewById<ViewStub>(R.id.viewStub).inflate()
        } else {
            emptyView?.visibility = View.VISIBLE
        }
        // Hides the add-device button that the empty layout contains.
        emptyView?.findViewById<View>(R.id.tv_add_device)?.visibility = View.GONE
    }

    private fun setupList() {
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setEnableRefresh(false)
        refreshLayout?.setEnableLoadMoreWhenContentNotFull(true)
        recyclerView?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = FoundGoodsAdapter(goodsList)
        recyclerView?.adapter = adapter
        // Items without buyId do nothing; a null id is reported as "".
        adapter?.setOnItemChildClickListener { _, _, position ->
            val taoId = goodsList[position].buyId
            if (!taoId.isNullOrEmpty()) {

                val url = "https://detail.tmall.com/item.htm?id=$taoId"

                TaobaoLinkOpener.openUrl(
                    this@FoundGoodsActivity,
                    url
                )


                // 上报点击量
                countClick(goodsList[position].id ?: "")
            }
        }
    }

    private fun loadGoods() {
        val url = ServerConfig.getServerPath("order/order/findWellGoods", 0)
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(""),object : JsonCallback<FoundGoodsData>(){
            override fun onError(call: Call, e: IOException) {
                // A network failure shows the empty view, while a null body only shows a toast and
                // leaves the views unchanged.
                setEmptyVisible()
                refreshLayout?.finishRefresh(false)
            }
            override fun onSuccess(bean: FoundGoodsData?) {
                refreshLayout?.finishRefresh(true)
                if (bean == null) {
                    ToastUtil.showCenter(this@FoundGoodsActivity, resources.getString(R.string.failed_to_get_data))
                    return
                }
                // 500713 forces login, 1 replaces the list, and any other code shows an error
                // toast.
                if (500713 == bean.is_success) {
                    Router.jumpToLogin(activity, true, true)
                } else if (1 == bean.is_success) {
                    goodsList.clear()
                    // A null data list leaves goodsList empty, which leads to the empty view.
                    bean.data?.forEach { goodsList.add(it) }
                    if (goodsList.isNotEmpty()) setContentVisible() else setEmptyVisible()
                    adapter?.setNewData(goodsList)
                } else {
                    ToastUtil.showErrorCode(activity, bean.is_success)
                }
            }

        })
    }

    private fun countClick(id: String) {
        val url = ServerConfig.getServerPath("order/order/addCount", 0)
        // Fire-and-forget: both callbacks are empty, so a failed count is silent.
        val sign = RequestParams.buildIdSign(id)
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(sign), object : JsonCallback<BaseBean>(){
            override fun onSuccess(bean: BaseBean?) {

            }
            override fun onError(call: Call, e: IOException) {

            }
        })
    }
}
