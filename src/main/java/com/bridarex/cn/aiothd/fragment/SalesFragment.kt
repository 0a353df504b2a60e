/*
 * Shows a vertical list of the sales entries passed in at construction, and opens the target of
 * the entry the user taps. initData finds the RecyclerView, and initViews gives it spacing, a
 * layout manager and a SalesAdapter over salesList. A tap opens the VIP screen, opens a web page
 * keyed by the last path segment of the link, or does nothing. Every in-range tap also reports a
 * click count to the server.
 */
package com.bridarex.cn.aiothd.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.MainActivity
import com.bridarex.cn.aiothd.bean.SalesBean
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.vip.activity.VipActionActivity
import da.SpaceItemDecoration
import app.home.ui.SalesAdapter
import okhttp3.Call
import s9.UrlBuilder
import java.io.IOException
import java.util.Collections

class SalesFragment : BaseFragment<MainActivity> {

    private var salesRecyclerView: RecyclerView? = null
    /**
     * A synchronized wrapper over the list the adapter displays. Only the constructor fills it.
     */
    private val salesList: MutableList<SalesBean> = Collections.synchronizedList(ArrayList())

    constructor() : super()

    /**
     * A null list leaves the fragment with no entries.
     */
    constructor(list: List<SalesBean>?) : super() {
        salesList.clear()
        if (list != null) {
            for (bean in list) {
                salesList.add(bean)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.home_baby_sales
    }

    override fun initViews() {
        super.initViews()
        // 8 dp is converted to pixels for the current screen before it is passed to the
        // decoration.
        val spaceItemDecoration = SpaceItemDecoration(ScreenUtils.dpToPx(requireContext(), 8f), 40)
        salesRecyclerView?.addItemDecoration(spaceItemDecoration)
        val layoutManager = LinearLayoutManager(getAttachActivity(), LinearLayoutManager.VERTICAL, false)
        salesRecyclerView?.layoutManager = layoutManager
        salesRecyclerView?.isNestedScrollingEnabled = true
        val mAdapter = SalesAdapter(salesList)
        salesRecyclerView?.adapter = mAdapter
        mAdapter.setOnOtherPlatformListener { index: Int -> onItemClick(index) }
    }

    private fun onItemClick(index: Int) {
        // Positions at or past the end are ignored, so no count is recorded for them either.
        if (salesList.size > index) {
            val bean = salesList[index]
            // Takes the text after the last slash: a link ending in /abc gives abc, a link with no
            // slash gives the whole link, and one ending in a slash gives an empty id.
            val appId = bean.link.substringAfterLast("/")
            // Exact string equality, so the same address with a trailing slash does not match.
            val tzsWebFlag = "https://www.vendor.example" == bean.link
            if (tzsWebFlag) {
                //跳转新界面：会员开通界面
                ActivityNavigator.startActivity(mActivity, VipActionActivity::class.java, null)
            } else if (appId.isNotEmpty()) {
                X5WebLauncher.openWebPage(mActivity, appId, true)
            }
            // Runs for every in-range tap, including links that opened nothing.
            recordEnjoymentCount(bean.ueId)
        }
    }

    /**“用户专享”——点击一次三方产品，该产品的点击数就会自动加一 */
    fun recordEnjoymentCount(index: Int) {
        val userUid = SpUtils.getString(getAttachActivity(), "USERUID")
        // A null USERUID throws at the assertion; an empty one skips the count.
        if (userUid!!.isEmpty()) return
        val countUrl = UrlBuilder.buildApiUrl("order/enjoyment/updateUserEnjoymentCount", 0)
        val encodedData = DeviceRequestParams.buildUeParams(userUid, "" + index)
        // Both callbacks are empty, so the outcome of the count update is never shown.
        OkHttp3Utils.getInstance().postJson(countUrl, encodedData, object : JsonCallback<BaseBean>() {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onSuccess(baseBean: BaseBean?) {}
        })
    }

    override fun initData() {
        super.initData()
        salesRecyclerView = findViewById(R.id.recycleView)
    }

}
