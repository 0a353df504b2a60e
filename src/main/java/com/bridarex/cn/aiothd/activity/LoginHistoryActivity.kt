/*
 * Lists the signed-in account's login history in a pull-to-refresh list, reloading every time the
 * screen comes back to the foreground. The phone number stored under "PHONE" is sent as loginName
 * to the history endpoint. Responses replace the whole contents of historyList, which is the same
 * list the adapter was built on. The refresh spinner is stopped on both error and success so it
 * never stays open.
 */
package com.bridarex.cn.aiothd.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.LoginHistoryBean

import app.adapter2.LoginHistoryAdapter
import app.config.ServerConfig

import okhttp3.Call

import java.io.IOException
import java.util.HashMap

class LoginHistoryActivity : BaseActivity2() {

    private var refreshLayout: SmartRefreshLayout? = null

    private var adapter: LoginHistoryAdapter? = null

    private var phone: String? = null

    /**
     * Owned here and shared with the adapter; loadLoginHistory clears and refills it instead of
     * swapping in a new list.
     */
    private val historyList = mutableListOf<LoginHistoryBean.DataBean>()

    override fun getLayoutId(): Int = R.layout.activity_login_history

    override fun initView() {
        super.initView()
        phone = SpUtils.getString(this@LoginHistoryActivity, "PHONE")
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { finish() }
        refreshLayout = findViewById(R.id.smartRefreshLayout)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = LoginHistoryAdapter(historyList)
        recyclerView.adapter = adapter
        // Only pull-down refresh is used; the whole history arrives in one request.
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setOnRefreshListener {
            loadLoginHistory()
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts the refresh animation, which calls the listener set in initView and so runs
        // loadLoginHistory on every resume.
        refreshLayout!!.autoRefresh()
    }

    /**
     * 查询登录历史
     */
    private fun loadLoginHistory() {
        val url = ServerConfig.getServerUrl("user/api/auth/v1/appFindLoginHistory", 0)
        val requestData = HashMap<String, String>()
        // A missing stored phone is sent as an empty loginName rather than leaving the key out.
        requestData["loginName"] = phone ?: ""
        OkHttp3Utils.getInstance().getSignedWithFlag(
            url, requestData, true, object : JsonCallback<LoginHistoryBean>() {
                override fun onError(call: Call, e: IOException) {
                    refreshLayout!!.finishRefresh()
                }

                override fun onSuccess(bean: LoginHistoryBean?) {
                    refreshLayout!!.finishRefresh()
                    if (bean == null) return
                    // This status code sends the user to the login screen and leaves the current
                    // list untouched.
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(this@LoginHistoryActivity, true, true)
                        return
                    }
                    // A null data field keeps the previous entries; only a non-null list replaces
                    // them.
                    if (bean.data == null) return
                    historyList.clear()
                    historyList.addAll(bean.data!!)
                    adapter!!.setNewData(historyList)
                }
            }
        )
    }

}
