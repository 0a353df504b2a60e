/*
 * Shows growth tips one month at a time, with a horizontal list of month items above a web view
 * that loads the chosen month's page. Intent extras supply the month beans, a zero-based initial
 * index and a title flag. setupMonthList labels each bean, marks and loads the initial month, and
 * attaches GrowTipsMonthClickListener. A tap clears all checks and checks the tapped position. It
 * then records that position's label in selectedMonth and loads the tapped bean's link into the
 * same web view.
 */
package com.bridarex.height_weight.activity

import android.annotation.SuppressLint
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.GrowTipsDetailBean
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.ProgressWebView
import com.bridarex.height_weight.R

import app.heightweight.GrowthMonthAdapter

class GrowTipsWebActivity : BaseActivity2() {
    var size = 0
    var initMonth = 0
    var url: String? = null
    var webView: ProgressWebView? = null
    var progressBar:ProgressBar ? = null
    var recyclerView:RecyclerView ? = null
    var selectedMonth:String?=null
    var flag = 0
    var monthList: MutableList<GrowTipsDetailBean> = ArrayList()
    /**
     * setupMonthList uses webView and recyclerView, so those views must already be found.
     * Otherwise the safe calls silently skip loading and binding.
     */
    override fun initData() {
        super.initData()
        readIntentExtras()
        setupMonthList()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.transparent)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.transparent)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun initViews() {
        super.initViews()
        recyclerView = findViewById<RecyclerView>(R.id.recyclerVie)
        webView = findViewById<ProgressWebView>(R.id.baseWebView)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        findViewById<TitleLayout>(R.id.title).setOnLeftViewClickListener{
            finish()
        }
    }

    fun isSwipeEnabled(): Boolean {
        return false
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_growtips
    }

    private fun readIntentExtras() {
        // Without extras every field keeps its default and monthList stays empty, so nothing is
        // checked or loaded.
        val extras = intent.extras ?: return
        size = extras.getInt("size")
        initMonth = extras.getInt("initMonth")
        url = extras.getString("url")
        flag = extras.getInt("flag")
        val list = extras.getSerializable("monthList") as ArrayList<*>?
        if (list != null) {
            for (monthListModel in list) {
                // Each element is cast individually, so a list holding any other type throws here.
                monthList.add(monthListModel as GrowTipsDetailBean)
            }
        }
        // Only flag 1 replaces the title text; other values leave the layout's title as is.
        if (1 == flag) {
            findViewById<TitleLayout>(R.id.title).setMiddleText(resources.getString(R.string.baby_grow_tips))
        }
    }
    fun setupMonthList() {
        monthList.forEachIndexed { index, growTipsDetailBean ->
            growTipsDetailBean.month = (index+1).toString()+"月龄"
            // initMonth is compared with the zero-based index. If no index matches, no month is
            // checked and the web view loads nothing until a tap.
            if (initMonth==index){
                growTipsDetailBean.isChecked= true
                webView?.setProgressBar(progressBar)
                webView?.loadUrl("https://cdn.example/"+growTipsDetailBean.link)
            }
        }
        val monthAdapter = GrowthMonthAdapter(monthList)
        recyclerView?.layoutManager = LinearLayoutManager(context,RecyclerView.HORIZONTAL,false)
        recyclerView?.adapter = monthAdapter
        monthAdapter.setOnClickListener(GrowTipsMonthClickListener(monthAdapter,this))
    }
    class GrowTipsMonthClickListener(val adapter: GrowthMonthAdapter, val activity: GrowTipsWebActivity): GrowthMonthAdapter.MonthCheckListener {
        @SuppressLint("NotifyDataSetChanged")
        override fun onMonthChecked(bean: GrowTipsDetailBean?, position: Int, isChecked: Boolean) {
            // Clearing every item first keeps exactly one month checked after the refresh below.
            adapter.data.forEach {
                it.isChecked = false
            }

            adapter.data[position].isChecked  = true
            setSelectedMonth(activity,adapter.data[position].month)
            adapter.notifyDataSetChanged()
            getWebView(activity)?.setProgressBar(getProgressBar(activity))
            // The URL is built from the bean argument, while the check mark and label come from
            // adapter.data at position.
            getWebView(activity)?.loadUrl("https://cdn.example/"+bean?.link)
        }
    }

    companion object{
        /**
         * These helpers let the nested listener read and write the activity's views and selected
         * month.
         */
        private fun getWebView(activity: GrowTipsWebActivity) = activity.webView
        private fun getProgressBar(activity: GrowTipsWebActivity) = activity.progressBar
        private fun setSelectedMonth(activity: GrowTipsWebActivity, selectie: String?){
            activity.selectedMonth = selectie
        }
    }
}
