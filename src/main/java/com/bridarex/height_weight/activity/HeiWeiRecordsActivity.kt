/*
 * Shows a paged list of a baby's height or weight records, picked by the "flag" extra, where a row
 * can be swiped to delete it or tapped to open the edit screen. onLayoutInit binds the views and
 * sets up the refresh listeners and the swipe recycler, and onPostInit reads the stored user id
 * and the extras and then loads the first page. Each load posts to the list endpoint, turns every
 * server record into a HeightWithWeightBean in the shared list, and hands that list to the adapter
 * and to WeightHeightFragment. A successful delete, or an OK result from the edit screen, sets
 * isChanged, and on back this makes the activity return RESULT_OK with the type.
 */
package com.bridarex.height_weight.activity

import app.growth.WeightRecordAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ServerConfig
import app.babydata.BabyWhParams
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.height_weight.R
import com.bridarex.height_weight.bean.HeightWithWeightBean
import com.bridarex.height_weight.bean.HeightWithWeightRecordBean
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import heiwei.WeightHeightFragment
import okhttp3.Call
import api.RequestParams
import java.io.IOException

class HeiWeiRecordsActivity : BaseActivity2() {
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: SwipeRecyclerView? = null
    private var noContentLayout: RelativeLayout? = null
    private var titleLayout: TitleLayout? = null
    private var adapter: WeightRecordAdapter? = null
    /**
     * 0 selects height (hid, babyHeight, "cm"); any other value selects weight (wid, babyWeight,
     * "kg").
     */
    private var type = 0
    private var babyId: String? = null
    /**
     * Copied unchanged into the age of every mapped record.
     */
    private var dateBirth: String? = null
    private var isChanged = false
    /**
     * The adapter, the click and menu handlers and the loader all use this one list instance and
     * change it in place.
     */
    private val list = mutableListOf<HeightWithWeightBean>()
    /**
     * Starts at 1. Refresh resets it, load-more raises it before the request goes out, and
     * finishRefresh lowers it again when a later page fails.
     */
    private var pageNum = 1
    private var uid = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_hei_wei_record
    }

    override fun onPostInit() {
        super.onPostInit()
        // Read before loadRecords, because the request parameters are built from uid.
        uid = SpUtils.get(this, "USERUID").toString()
        // readExtras sets the title through titleLayout, so the title only shows if onLayoutInit
        // has already bound that view.
        readExtras()
        loadRecords()
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        com.gyf.immersionbar.ImmersionBar.with(this)
            .statusBarColor(R.color.transparent).statusBarDarkFont(true)
            .navigationBarColor(R.color.transparent).navigationBarDarkIcon(true).init()
    }

    override fun isImmersiveEnabled() = false

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.title)
        refreshLayout = findViewById(R.id.smartRefreshLayout)
        recyclerView = findViewById(R.id.recyclerView_weight_record)
        noContentLayout = findViewById(R.id.noContentLayout)
        setupListeners()
        setupRecycler()
    }

    private fun setupRecycler() {
        recyclerView?.apply {
            // Every row gets one right-hand delete item, 80dp wide and 70dp high, with its text
            // size set to 0.
            setSwipeMenuCreator { _, rightMenu, _ ->
                rightMenu.addMenuItem(
                    SwipeMenuItem(currentActivity)
                        .setText(StringUtils.getString(R.string.height_record_delete))
                        .setTextSize(0)
                        .setTextColorResource(R.color.white)
                        .setBackgroundColorResource(R.color.pic_delete_red)
                        .setWidth(ScreenUtils.dpToPx(currentActivity, 80f))
                        .setHeight(ScreenUtils.dpToPx(currentActivity, 70f))
                )
            }
            setOnItemMenuClickListener { menuBridge, position ->
                if (list.size > 0 && list.size > position) {
                    val recordId = list[position].id ?: ""
                    if (!TextUtils.isEmpty(recordId)) {
                        deleteRecord(recordId, position)
                    }
                }
                menuBridge.closeMenu()
            }
            layoutManager = LinearLayoutManager(currentActivity, RecyclerView.VERTICAL, false)
            // The adapter gets the same list, so later changes to it only need a notify or
            // setNewData.
            this@HeiWeiRecordsActivity.adapter = WeightRecordAdapter(list).apply {
                setOnItemClickListener { _, _, i ->
                    val bundle = Bundle()
                    bundle.putInt("type", type)
                    bundle.putString("babyId", babyId)
                    // The record goes across as its toString() text. Request code 1 is the one
                    // onActivityResult checks for.
                    bundle.putString("HeightWithWeightBean", list[i].toString())
                    ActivityNavigator.startActivityForResult(
                        this@HeiWeiRecordsActivity, HeiWeiEditActivity::class.java,
                        bundle, 1
                    )
                }
            }
            setAdapter(this@HeiWeiRecordsActivity.adapter)
        }
    }

    private fun readExtras() {
        // With no extras, nothing is set and type stays 0.
        val bundle = intent.extras ?: return
        type = bundle.getInt("flag")
        if (type == 0) titleLayout?.setMiddleText(StringUtils.getString(R.string.height_record))
        else titleLayout?.setMiddleText(StringUtils.getString(R.string.weight_record))
        babyId = bundle.getString("babyId")
        dateBirth = bundle.getString("dateBirth")
    }

    private fun setupListeners() {
        refreshLayout?.apply {
            // Each listener sets pageNum first, so loadRecords reads the page it should ask for.
            setOnRefreshListener { pageNum = 1;loadRecords() }
            setOnLoadMoreListener { pageNum++;loadRecords() }
            setEnableRefresh(true)
            setEnableLoadMore(true)
        }
        titleLayout?.setOnLeftViewClickListener { onBackPressed() }
    }

    /**
     * An empty list hides the refresh layout and shows noContentLayout in its place.
     */
    private fun updateEmptyView() {
        if (list.size == 0) {
            refreshLayout?.visibility = View.GONE
            noContentLayout?.visibility = View.VISIBLE
        } else {
            refreshLayout?.visibility = View.VISIBLE
            noContentLayout?.visibility = View.GONE
        }
    }

    /**
     * Page 1 ends the refresh state, and later pages end the load-more state; a failed later page
     * steps pageNum back so the next load-more asks for it again.
     */
    private fun finishRefresh(page: Int, success: Boolean) {
        if (page == 1) refreshLayout?.finishRefresh(success)
        else {
            refreshLayout?.finishLoadMore(success)
            // Example: load-more raises pageNum from 2 to 3. If that request fails, pageNum drops
            // back to 2, and the next load-more asks for 3 again.
            if (!success) pageNum--
        }
    }

    private fun loadRecords() {
        // Asks for 10 records per page, for the page in pageNum. babyId has to be non-null by this
        // point.
        val reqParams = BabyWhParams.buildListParams(type, uid, babyId!!, pageNum, 10, true)
        val url = ServerConfig.getServerPath("bind/recorder/getBabyWhList", 0)
        OkHttp3Utils.getInstance().postAsync(url, reqParams, object : JsonCallback<HeightWithWeightRecordBean>() {
            // The callbacks read pageNum when the reply arrives, not when the request was sent.
            override fun onError(call: Call, e: IOException) {
                finishRefresh(pageNum, false)
            }

            override fun onSuccess(bean: HeightWithWeightRecordBean?) {
                if (bean == null) {
                    finishRefresh(pageNum, false)
                    return
                }
                // 500713 sends the user to login, 1 means success
                if (500713 == bean.is_success) {
                    finishRefresh(pageNum, false)
                    Router.jumpToLogin(currentActivity, true, true)
                } else if (1 == bean.is_success) {
                    finishRefresh(pageNum, true)
                    // Page 1 clears the list before appending, so a refresh replaces the rows
                    // while later pages add to them.
                    if (pageNum == 1) list.clear()
                    bean.data?.records?.forEach {
                        val b = HeightWithWeightBean().apply {
                            id = if (type == 0) it.hid else it.wid
                            age = dateBirth
                            time = it.uploadTime
                            // Example: with type 0 and babyHeight 52.5, sum becomes "52.5" and
                            // unit becomes "cm".
                            sum = (if (type == 0) it.babyHeight else it.babyWeight).toString()
                            unit = if (type == 0) "cm" else "kg"
                        }
                        list.add(b)
                    }
                    // The fragment is given the same list instance that the adapter shows.
                    WeightHeightFragment.updateRecords(list)
                    adapter?.setNewData(list)
                    updateEmptyView()
                } else {
                    // Any other code shows an error toast and ends the refresh or load-more as
                    // failed.
                    ToastUtil.showErrorCode(currentActivity, bean.is_success)
                    finishRefresh(pageNum, false)
                }
            }
        })
    }

    private fun deleteRecord(recordId: String, position: Int) {
        val reqParams = RequestParams.deleteRecordParams(type, recordId, true)
        val url = ServerConfig.getServerPath("bind/recorder/delBabyWh", 0)
        OkHttp3Utils.getInstance().post(url, reqParams, object : JsonCallback<BaseBean>() {
            // On a network failure the row stays and a failure toast is shown.
            override fun onError(call: Call, e: IOException) {
                ToastUtil.showCenter(currentActivity, getString(R.string.failed_to_get_data))
            }
            override fun onSuccess(bean: BaseBean?) {
                // A null reply is ignored and the row stays.
                if (bean == null) return
                if (500713 == bean.is_success) {
                    Router.jumpToLogin(currentActivity, true, true)
                } else if (1 == bean.is_success) {
                    // Removes the row by the position captured when the swipe menu was clicked.
                    list.removeAt(position)
                    adapter?.notifyItemRemoved(position)
                    isChanged = true
                    updateEmptyView()
                } else ToastUtil.showErrorCode(currentActivity, bean.is_success)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the edit screen's OK result counts. autoRefresh fires the refresh listener, which
        // reloads from page 1.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            isChanged = true
            refreshLayout?.autoRefresh()
        }
    }

    override fun onBackPressed() {
        // The OK result with the type is set only after a change. Otherwise the default result is
        // left alone.
        if (isChanged) {
            val intent = Intent()
            intent.putExtra("type", type)
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
        super.onBackPressed()
    }

    companion object {
        /**
         * flag becomes this screen's type. The caller's requestCode comes back with the result
         * that onBackPressed sets.
         */
        fun start(context: Context, flag: Int, babyId: String?, dateBirth: String?, requestCode: Int) {
            val bundle = Bundle()
            bundle.putInt("flag", flag)
            bundle.putString("babyId", babyId)
            bundle.putString("dateBirth", dateBirth)
            ActivityNavigator.startActivityForResult(context, HeiWeiRecordsActivity::class.java, bundle, requestCode)
        }
    }
}
