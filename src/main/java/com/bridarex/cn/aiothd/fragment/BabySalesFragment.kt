/*
 * Shows sales entries in a vertical list with spacing between rows. A tap opens either the VIP
 * activity or a web page for that entry and then reports the entry's ueId to the server. The
 * entries come only from the constructor. initData wires the decoration, the layout manager, the
 * adapter and the tap listener in one pass.
 */
package com.bridarex.cn.aiothd.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter2.HomeSalesAdapter2
import app.config.ServerConfig
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.MainActivity
import com.bridarex.cn.aiothd.bean.SalesBean
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.vip.activity.VipActionActivity
import okhttp3.Call
import java.io.IOException
import java.util.Collections
import ui.common.SpacingItemDecoration

class BabySalesFragment : BaseFragment<MainActivity> {


    private var salesRecyclerView: RecyclerView? = null
    /**
     * A synchronized copy of the list given to the constructor, so later changes to the caller's
     * list do not show here; a null list leaves it empty.
     */
    private val salesList =
            Collections.synchronizedList(ArrayList<SalesBean>())

    constructor() {}

    constructor(list: List<SalesBean>?) {
        salesList.clear()
        if (null != list) {
            for (bean in list) {
                salesList.add(bean)
            }
        }
    }

    override fun initView() {
        super.initView()
        salesRecyclerView = findViewById(R.id.recycleView) as RecyclerView?
    }

    override fun getLayoutId(): Int {
        return R.layout.home_baby_sales
    }

    override fun initData() {
        super.initData()
        // The 8 dp spacing is converted to pixels for the current screen; the second argument is
        // passed through as given.
        val itemDecoration = SpacingItemDecoration(
                ScreenUtils.dpToPx(getContext(), 8.0f),
                40
        )

        salesRecyclerView?.addItemDecoration(itemDecoration)
        val linearLayoutManager = LinearLayoutManager(getHostActivity())
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        salesRecyclerView?.layoutManager = linearLayoutManager
        salesRecyclerView?.isNestedScrollingEnabled = true
        val salesAdapter = HomeSalesAdapter2(salesList)
        salesRecyclerView?.adapter = salesAdapter

        //点击后进行权益数据上报
        salesAdapter.setPlatformJumpListener { id ->
            val position = id.toInt()
            // A position past the end of the list is ignored, and in that case nothing is reported
            // either.
            if (salesList.size > position) {
                //跳转页面
                val bean = salesList[position]
                val link = bean.getLink().removeSuffix("/")
                if ("https://www.vendor.example" == link) {

                    ActivityNavigator.startActivity(
                            mActivity,
                            VipActionActivity::class.java, null
                    )

                } else {
                    // An empty link opens nothing but still goes on to be reported below.
                    if (link.isNotEmpty()) {
                        X5WebLauncher.openUrl(mActivity, link)
                    }
                }
                // The report runs for every in-range tap, whichever branch handled the link.
                updateEnjoymentCount(bean.getUeId())
            }

        }
    }


    /**
     * The report is skipped when the stored user id is empty; otherwise the user id and ueId are
     * sent as a signed request.
     */
    fun updateEnjoymentCount(ueId: Int) {
        val uuid = SpUtils.getString(getHostActivity(), "USERUID")
        if (uuid!!.isEmpty()) {
            return
        }
        val url = ServerConfig.getServerUrl("order/enjoyment/updateUserEnjoymentCount", 0)
        val params = DeviceRequestParams.buildUeParams(uuid, "$ueId")
        OkHttp3Utils.getInstance().postSigned(url, params, EnjoymentCountCallback())
    }

    /**
     * The reply is not used: both the error and the success callbacks are empty.
     */
    class EnjoymentCountCallback : JsonCallback<BaseBean?>() {
        override fun onError(call: Call, e: IOException) {
            //网络请求错误~
        }

        override fun onSuccess(bean: BaseBean?) {

        }
    }
}
