/*
 * Shows a vertical list of live-broadcast entries and, when one is tapped, opens its Android link
 * and reports a view to the server. The secondary constructor fills the list once, before any view
 * exists. initViews then finds the RecyclerView, and setupRecyclerView hands that same list to
 * HomeSalesAdapter. Taps go from the adapter's jump listener to handleItemClick in the companion,
 * which checks the position, opens the link and calls postLiveCount.
 */
package com.bridarex.cn.aiothd.fragment

import android.text.TextUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter2.HomeSalesAdapter
import app.config.ServerConfig
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.MainActivity
import com.bridarex.cn.aiothd.bean.LiveBean
import okhttp3.Call
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import ui.common.SpacingItemDecoration

class LiveListFragment() : BaseFragment<MainActivity>() {
    private var recyclerView: RecyclerView? = null
    private var adapter: HomeSalesAdapter? = null
    /**
     * Synchronized list that is passed to HomeSalesAdapter and also indexed by handleItemClick
     * with the positions the adapter reports, so both must see the same contents.
     */
    private val liveList: MutableList<LiveBean> = Collections.synchronizedList<LiveBean>(ArrayList<LiveBean>())

    /**
     * Clears liveList, then copies in each element of list. A null list leaves it empty, so the
     * adapter shows nothing and every tap fails the size check.
     */
    constructor(list: List<LiveBean>?) : this() {
        liveList.clear()
        if (list != null) {
            for (bean in list) {
                liveList.add(bean)
            }
        }
    }

    override fun initViews() {
        super.initViews()
        // Must run before setupRecyclerView. If the id is not found, the safe calls there leave
        // the list unconfigured rather than throwing.
        recyclerView = findViewById(R.id.recycleView) as RecyclerView?
        setupRecyclerView()
    }

    override fun getLayoutId(): Int {
        return R.layout.home_baby_sales
    }

    private fun setupRecyclerView() {
        // Spacing is 8 dp converted to pixels for the current screen density.
        recyclerView?.addItemDecoration(
            SpacingItemDecoration(
                ScreenUtils.dpToPx(
                    requireContext(),
                    8.0f
                ), 40
            )
        )
        val layoutManager = LinearLayoutManager(getHostActivity(), RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.isNestedScrollingEnabled = true
        adapter = HomeSalesAdapter(liveList)
        recyclerView?.adapter = adapter

        // The adapter reports only a position, and handleItemClick resolves it against liveList.
        adapter?.setJumpListener { index: Int ->
            handleItemClick(
                this@LiveListFragment,
                index
            )
        }
    }

    /**
     * Reports a view of the given live broadcast to the server.
     */
    private fun postLiveCount(liveId: String) {
        val device = SpUtils.getString(
            getHostActivity(),
            "USERUID"
        )!!
        // Without a stored "USERUID" value no request is sent, so views go uncounted.
        if (device.isEmpty()) {
            return
        }
        val jb = ServerConfig.getServerUrl(
            "order/live/updateLiveBroadcastCount",
            0
        )
        val params = DeviceRequestParams
            .buildLiveParams(device, liveId)
        // Both callbacks are empty, so success and network failure are treated alike and nothing
        // on screen changes.
        OkHttp3Utils.getInstance().postSigned(jb, params, object : JsonCallback<BaseBean?>() {
            override fun onSuccess(data: BaseBean?) {
            }

            override fun onError(call: Call, e: IOException) {
            }
        })
    }


    companion object {
        private fun handleItemClick(fragment: LiveListFragment, i: Int) {
            // Positions past the end are ignored; for example, index 3 with a 3-item list does
            // nothing.
            if (fragment.liveList.size > i) {
                val bean = fragment.liveList.get(i)
                if (!TextUtils.isEmpty(bean.getAndroidLink())) {
                    ScreenUtils.openDouyinLink(fragment.mActivity, bean.getAndroidLink())
                }
                // The link and the count are independent. An entry with a link but no live id
                // opens without being counted, and one with only an id is counted without opening
                // anything.
                if (!TextUtils.isEmpty(bean.getLiveId())) {
                    fragment.postLiveCount(bean.getLiveId())
                }
            }
        }
    }
}
