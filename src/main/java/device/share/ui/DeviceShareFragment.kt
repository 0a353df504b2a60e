/*
 * Shows the devices this account has accepted as shares. A pull-to-refresh calls
 * DeviceShareApi.getShareInfo, and its success callback refills devices newest bind time first,
 * sets a new adapter and switches between the list and an empty view that is inflated on first
 * use. The fragment owns the devices list and passes that same MutableList to every adapter, so
 * the list must be refilled before setupRecyclerView runs. Load-more stays off, and only a refresh
 * fetches data.
 */
package device.share.ui

import device.share.adapter.DeviceShareAcceptedAdapter
import android.view.View
import android.view.ViewStub
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ServerConfig
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.DataBean
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device_share.R
import com.bridarex.device_share.data.GetDeviceInfoData
import share2.DeviceShareApi
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import com.scwang.smart.refresh.layout.api.RefreshLayout
import refresh.LoadMoreListener

/**
 * 共享的设备Fragment
 * <p>
 * 用于显示接受共享的设备
 */
class DeviceShareFragment : BaseFragment<BaseActivity2>(), LoadMoreListener {

    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null

    private val devices: MutableList<DataBean> = mutableListOf()
    /**
     * Parses bind times with milliseconds and a numeric offset written like +0800. An offset
     * written with a colon does not parse, and parseBindTime then returns null.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

    override fun initViews() {
        super.initViews()
        refreshLayout = findViewById(R.id.refreshLayout)
        recyclerView = findViewById(R.id.recyclerView)
        setupRefreshLayout()
    }

    private fun setupRefreshLayout() {
        refreshLayout!!.setEnableRefresh(true)
        refreshLayout!!.setEnableLoadMore(false)
        refreshLayout!!.autoRefresh()
        // The refresh gesture is routed to onLoadMore, which is the only place in this class that
        // calls loadDevices.
        refreshLayout!!.setOnRefreshListener(this::onLoadMore)
    }

    override fun getLayoutId(): Int = R.layout.fragment_device_share_common

    private fun loadDevices() {
        DeviceShareApi.getShareInfo(requireContext(),
            { onDevicesLoaded(it) },
            { onLoadError() })
    }

    private fun onDevicesLoaded(getDeviceInfoBean: GetDeviceInfoData) {
        // The refresh indicator is stopped before the status branch, so it ends whatever code
        // comes back.
        refreshLayout!!.finishRefresh(true)

        when {
            // 500713 sends the user to login and leaves devices unchanged. updateEmptyState below
            // still runs on whatever list was held before.
            500713 == getDeviceInfoBean.is_success -> {
                Router.jumpToLogin(getHostActivity(), true, true)
            }

            1 == getDeviceInfoBean.is_success -> {
                // sortedWith builds a new list and leaves the server's data unchanged. Filtering
                // after sorting keeps devices in newest-first order.
                devices.clear()
                // 按绑定时间倒序排列
                getDeviceInfoBean.data?.sortedWith { bean1, bean2 -> compareBindTime(bean1, bean2) }
                    ?.forEach { bean ->
                        if (!ServerConfig.isGroupTwo(bean.deviceType)) {
                            devices.add(bean)
                        }
                    }
                // A new adapter is created on every successful load, always over the same devices
                // list.
                setupRecyclerView()
            }

            else -> {
                // Any other status code shows an error and keeps the previous list on screen.
                ToastUtil.showErrorCode(getHostActivity(), getDeviceInfoBean.is_success)
            }
        }
        updateEmptyState()
    }

    private fun compareBindTime(bean1: DataBean, bean2: DataBean): Int {
        val time1 = parseBindTime(bean1.bindTime)
        val time2 = parseBindTime(bean2.bindTime)
        // Comparing time2 to time1 puts the newest bind time first. A bindTime that fails to
        // parse goes last.
        return when {
            time1 == null && time2 == null -> 0
            time1 == null -> 1
            time2 == null -> -1
            else -> time2.compareTo(time1)
        }
    }

    private fun parseBindTime(bindTime: String?): OffsetDateTime? {
        return try {
            // A null bindTime makes parse throw, and that exception is caught here too, so missing
            // and malformed times both become null.
            OffsetDateTime.parse(bindTime, timeFormatter)
        } catch (e: Exception) {
            null
        }
    }

    private fun onLoadError() {
        // A failed request keeps the previous list, and updateEmptyState decides from that list
        // what is visible.
        refreshLayout!!.finishRefresh(true)
        updateEmptyState()
    }

    private fun setupRecyclerView() {
        val adapter = DeviceShareAcceptedAdapter(getHostActivity()!!, devices)
        val layoutManager = LinearLayoutManager(getHostActivity()).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerView?.layoutManager = layoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.adapter = adapter
    }

    private fun updateEmptyState() {
        if (devices.isEmpty()) {
            // ViewStub.inflate replaces the stub in the hierarchy and can run only once. The
            // inflated view is therefore cached in emptyView, and later calls only show or hide
            // it.
            if (emptyView == null) {
                val emptyStub: ViewStub? = findViewById(R.id.shareEmptyLayout)
                emptyView = emptyStub?.inflate()
            } else {
                emptyView?.visibility = View.VISIBLE
            }
            recyclerView?.visibility = View.GONE
        } else {
            emptyView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }
    }

    /**
     * Called by the refresh listener, not by load-more, because setupRefreshLayout turns load-more
     * off.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadDevices()
    }
}
