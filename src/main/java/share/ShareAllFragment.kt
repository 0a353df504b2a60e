/*
 * Lists shared devices fetched from the server in a pull-to-refresh list and shows an empty
 * placeholder when nothing remains. initData binds the views and starts an automatic refresh, and
 * each refresh calls DeviceShareApi.getShareInfo. The success or failure callback ends the refresh
 * animation and updates the shared devices list and view visibility. On a success code the entries
 * are sorted with the newest bind time first, excluded device types are dropped, and a new adapter
 * is set over the list.
 */
package share

import android.view.View
import android.view.ViewStub
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.DataBean
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device_share.R
import com.bridarex.device_share.data.GetDeviceInfoData
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import share2.DeviceShareApi
import ui.share.ShareAllAdapter
import util.UrlBuilder

class ShareAllFragment : BaseFragment<BaseActivity2>(), OnRefreshListener {

    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null

    /**
     * Shared by the adapter and updateEmptyState; cleared and refilled only on a success response.
     */
    private val devices = mutableListOf<DataBean>()

    override fun onRefresh(refreshLayout: RefreshLayout) {
        requestDeviceInfo()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_device_share_common
    }

    override fun initData() {
        super.initData()
        refreshLayout = findViewById(R.id.refreshLayout) as SmartRefreshLayout?
        recyclerView = findViewById(R.id.recyclerView) as RecyclerView?

        setupRefresh()
    }

    private fun setupRefresh() {
        val refreshLayout = refreshLayout!!
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setEnableLoadMore(false)
        // Load-more stays off, so only pull-down refresh drives requests.
        refreshLayout.autoRefresh()
        refreshLayout.setOnRefreshListener(this)
    }

    private fun requestDeviceInfo() {
        DeviceShareApi.getShareInfo(requireContext(), { result ->
            onDeviceInfoLoaded(result)
        }, {
            onRequestFailed()
        })
    }

    private fun onDeviceInfoLoaded(getDeviceInfoBean: GetDeviceInfoData) {
        // The refresh animation is ended in every outcome before the result code is examined.
        refreshLayout!!.finishRefresh(true)
        // Any code other than 500713 or 1 shows an error toast and leaves the devices from the
        // previous load as they were.
        if (500713 == getDeviceInfoBean.is_success) {
            // 跳转登录画面
            Router.jumpToLogin(baseActivity, true, true)
        } else if (1 == getDeviceInfoBean.is_success) {
            devices.clear()
            getDeviceInfoBean.data?.let { list ->
                // 按绑定时间从新到旧排序，解析失败的排在最后
                val sorted = list.sortedWith { o1, o2 ->
                    val t1 = parseBindTime(o1.bindTime)
                    val t2 = parseBindTime(o2.bindTime)
                    // Entries that fail to parse sort after all dated ones, and t2.compareTo(t1)
                    // reverses natural order, so a later bind time comes first.
                    when {
                        t1 == null && t2 == null -> 0
                        t1 == null -> 1
                        t2 == null -> -1
                        else -> t2.compareTo(t1)
                    }
                }
                // Filtering happens after sorting, so the kept entries keep their newest-first
                // order.
                sorted.forEach { dev ->
                    if (!UrlBuilder.isExcludedType(dev.deviceType)) devices.add(dev)
                }
            }
            setupRecycler()
        } else {
            ToastUtil.showErrorCode(baseActivity, getDeviceInfoBean.is_success)
        }
        updateEmptyState()
    }

    private fun parseBindTime(bindTime: String?): OffsetDateTime? {
        return try {
            // The pattern expects milliseconds and an offset written as +HHMM; a null, missing or
            // differently formatted value throws and is mapped to null.
            OffsetDateTime.parse(bindTime, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"))
        } catch (e: Exception) {
            null
        }
    }

    private fun onRequestFailed() {
        // A failed request leaves devices unchanged, so any earlier list stays on screen.
        refreshLayout!!.finishRefresh(true)
        updateEmptyState()
    }

    private fun setupRecycler() {
        // A new adapter is built on each successful load over the devices list.
        val adapter = ShareAllAdapter(baseActivity!!, devices)
        val layoutManager = LinearLayoutManager(baseActivity)
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView?.layoutManager = layoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.adapter = adapter
    }

    private fun updateEmptyState() {
        if (devices.isEmpty()) {
            // A ViewStub removes itself from the layout when inflated, so the inflated view is
            // cached here and later only shown or hidden through emptyView.
            if (emptyView == null) {
                (findViewById(R.id.shareEmptyLayout) as ViewStub?)?.let {
                    emptyView = it.inflate()
                }
            } else {
                emptyView?.visibility = View.VISIBLE
            }
            recyclerView?.visibility = View.GONE
        } else {
            emptyView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }
    }

}
