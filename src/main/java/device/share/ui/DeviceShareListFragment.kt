/*
 * Lists the current user's own devices that can be shared and opens a share-management screen when
 * one is tapped. Data is fetched with DeviceShareApi.getDeviceInfo on every onResume and on each
 * pull-to-refresh. The callback refills devices in server order, leaves out any type for which
 * ServerConfig.isGroupTwo or isGroupFour is true, rebuilds the adapter, and then updates the empty
 * view and the load-more switch. The adapter and the click handler share the devices list, so a
 * clicked position points straight to the matching bean.
 */
package device.share.ui

import device.share.adapter.DeviceShareableAdapter
import android.app.Activity
import android.os.Bundle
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
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device_share.R
import com.bridarex.device_share.activity.DeviceShareManageActivity
import com.bridarex.device_share.data.GetDeviceInfoData
import share2.DeviceShareApi
import com.alibaba.android.arouter.launcher.ARouter
import refresh.LoadMoreListener
import com.scwang.smart.refresh.layout.api.RefreshLayout

/**
 * 可共享的设备Fragment
 * <p>
 * 用于显示当前用户自己的可共享设备
 */
class DeviceShareListFragment : BaseFragment<BaseActivity2>(), LoadMoreListener {

    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null

    private val devices: MutableList<DataBean> = mutableListOf()

    override fun initViews() {
        super.initViews()
        refreshLayout = findViewById(R.id.refreshLayout)
        recyclerView = findViewById(R.id.recyclerView)
        setupRefreshLayout()
    }

    private fun setupRefreshLayout() {
        // If refreshLayout is null, nothing is registered here, and onResume is then the only path
        // that loads data.
        refreshLayout?.apply {
            setEnableRefresh(true)
            setEnableLoadMore(false)
            autoRefresh()
            setOnRefreshListener(this@DeviceShareListFragment::onLoadMore)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_device_share_common

    /**
     * Fetches again each time the fragment returns to the foreground, for example after coming
     * back from the screen opened on a click. This runs in addition to the autoRefresh started in
     * setupRefreshLayout.
     */
    override fun onResume() {
        super.onResume()
        loadData()
    }

    override fun onLoadMore(refreshEventArg: RefreshLayout) {
        loadData()
    }

    private fun loadData() {
        DeviceShareApi.getDeviceInfo(requireContext(), { data -> onDevicesLoaded(data) }, { onLoadError() })
    }

    private fun onDevicesLoaded(getDeviceInfoBean: GetDeviceInfoData) {
        // The refresh indicator is stopped before the status check, so it ends on every outcome.
        refreshLayout?.finishRefresh(true)

        when {
            // 500713 routes to login and leaves devices as it was. updateEmptyState still runs
            // afterwards.
            500713 == getDeviceInfoBean.is_success -> {
                Router.jumpToLogin(context, true, true)
            }

            1 == getDeviceInfoBean.is_success -> {
                devices.clear()
                // No sorting is done here, so devices keeps the order the server sent.
                getDeviceInfoBean.data?.forEach { bean ->
                    if (!ServerConfig.isGroupTwo(bean.deviceType)
                        && !ServerConfig.isGroupFour(bean.deviceType)
                    ) {
                        devices.add(bean)
                    }
                }
                // setupList runs only while the fragment is attached to an activity. Otherwise
                // devices is refilled, but no new adapter is set.
                activity?.let { setupList(it) }
            }

            else -> {
                // Any other code shows the error and keeps the previous list.
                ToastUtil.showErrorCode(context, getDeviceInfoBean.is_success)
            }
        }
        updateEmptyState()
    }

    private fun onLoadError() {
        refreshLayout?.finishRefresh(true)
        updateEmptyState()
    }

    private fun updateEmptyState() {
        if (devices.isEmpty()) {
            if (emptyView == null) {
                val emptyStub: ViewStub? = findViewById(R.id.shareEmptyLayout)
                // The stub can be inflated only once and leaves the hierarchy afterwards. The
                // inflated view is therefore kept in emptyView and reused.
                emptyView = emptyStub?.inflate()
            } else {
                emptyView?.visibility = View.VISIBLE
            }
            recyclerView?.visibility = View.GONE
            // Load-more is off while the list is empty and on when it has items, overriding the false
            // set in setupRefreshLayout.
            refreshLayout?.setEnableLoadMore(false)
        } else {
            emptyView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            refreshLayout?.setEnableLoadMore(true)
        }
    }

    /**
     * Builds a fresh adapter over devices after each successful load and connects item clicks to
     * navigation.
     */
    fun setupList(activity: Activity) {
        val adapter = DeviceShareableAdapter(activity, devices)
        val layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerView?.layoutManager = layoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.adapter = adapter
        adapter.setOnItemClickListener { position ->
            val bean = devices[position]
            // 202、203 类型的设备走路由打开共享管理页
            if (bean.deviceType == 202 || bean.deviceType == 203) {
                // Example: a device of type 202 gets a bundle holding only deviceId and goes
                // through the router path. Any other type also passes deviceName and deviceType
                // and opens DeviceShareManageActivity.
                val bundle = Bundle()
                bundle.putString("deviceId", bean.deviceId)
                ARouter.getInstance().build("/smart_frame/SmartFrameShareManagerActivity").with(bundle)
                    .navigation()
            } else {
                val bundle = Bundle()
                bundle.putString("deviceId", bean.deviceId)
                bundle.putString("deviceName", bean.deviceName)
                bundle.putInt("deviceType", bean.deviceType)
                ActivityNavigator.startActivity(
                    activity,
                    DeviceShareManageActivity::class.java,
                    bundle
                )
            }
        }
    }
}
