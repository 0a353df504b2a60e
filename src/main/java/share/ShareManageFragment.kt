/*
 * Shows the devices whose sharing can be managed, in a pull-to-refresh list that opens a
 * management screen when an item is tapped. initData configures the refresh layout and triggers
 * the first load, and every refresh calls DeviceShareApi.getDeviceInfo. The result callback
 * refills devices without excluded and gateway types, rebuilds the list when the fragment is
 * attached and toggles the empty placeholder. Item clicks index into that same devices list to
 * build the extras for DeviceShareManageActivity.
 */
package share

import android.app.Activity
import android.os.Bundle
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
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device_share.R
import com.bridarex.device_share.activity.DeviceShareManageActivity
import com.bridarex.device_share.data.GetDeviceInfoData
import share2.DeviceShareApi
import ui.share.ShareManageAdapter
import util.UrlBuilder

class ShareManageFragment : BaseFragment<BaseActivity2>(), OnRefreshListener {

    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null

    /**
     * Backs both the adapter and openDeviceManage, so positions reported by the adapter index
     * directly into it.
     */
    private val devices = mutableListOf<DataBean>()

    override fun onRefresh(refreshLayout: RefreshLayout) {
        requestDevices()
    }

    override fun getLayoutId(): Int = R.layout.fragment_device_share_common

    override fun initData() {
        super.initData()
        // If the layout is not found, refreshLayout stays null and every later use is null-safe,
        // so refresh calls do nothing.
        refreshLayout = (findViewById(R.id.refreshLayout) as SmartRefreshLayout?)?.apply {
            setEnableRefresh(true)
            setEnableLoadMore(false)
            autoRefresh()
            setOnRefreshListener(this@ShareManageFragment)
        }
        recyclerView = findViewById(R.id.recyclerView) as RecyclerView?
    }

    private fun requestDevices() {
        DeviceShareApi.getDeviceInfo(requireContext(), { result ->
            onDevicesLoaded(result)
        }, {
            onRequestFailed()
        })
    }

    private fun onDevicesLoaded(getDeviceInfoBean: GetDeviceInfoData) {
        refreshLayout?.finishRefresh(true)
        // 500713 routes to login and 1 refills the list; any other code shows the error in a toast
        // and keeps the previous devices.
        if (500713 == getDeviceInfoBean.is_success) {
            // 跳转登录画面
            Router.jumpToLogin(context, true, true)
        } else if (1 == getDeviceInfoBean.is_success) {
            devices.clear()
            getDeviceInfoBean.data?.let { list ->
                list.forEach { dev ->
                    if (!UrlBuilder.isExcludedType(dev.deviceType) &&
                        !UrlBuilder.isGatewayType(dev.deviceType)
                    ) {
                        devices.add(dev)
                    }
                }
            }
            // Skipped when the fragment is detached, in which case devices is refilled but no
            // adapter is set.
            activity?.let { setupList(it) }
        } else {
            ToastUtil.showErrorCode(context, getDeviceInfoBean.is_success)
        }
        updateEmptyState()
    }

    private fun onRequestFailed() {
        // Devices are left unchanged on failure, so the empty state reflects the last successful
        // load.
        refreshLayout?.finishRefresh(true)
        updateEmptyState()
    }

    private fun updateEmptyState() {
        if (devices.isEmpty()) {
            if (emptyView == null) {
                // ViewStub.inflate removes the stub from the layout, so the result is kept in
                // emptyView and later calls only toggle its visibility.
                emptyView = (findViewById(R.id.shareEmptyLayout) as ViewStub?)?.inflate()
            } else {
                emptyView?.visibility = View.VISIBLE
            }
            recyclerView?.visibility = View.GONE
            // Load-more is switched on only while there are items, overriding the false set in
            // initData.
            refreshLayout?.setEnableLoadMore(false)
        } else {
            emptyView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            refreshLayout?.setEnableLoadMore(true)
        }
    }

    /**
     * Each call replaces the layout manager, adapter and click listener on the recycler view.
     */
    fun setupList(activity: Activity) {
        val adapter = ShareManageAdapter(activity, devices)
        recyclerView?.layoutManager = LinearLayoutManager(context).apply {
            orientation = RecyclerView.VERTICAL
        }
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.adapter = adapter
        adapter.setOnItemClickListener { position ->
            openDeviceManage(activity, position)
        }
    }

    private fun openDeviceManage(activity: Activity, position: Int) {
        // The position comes from the adapter built over devices, so it maps to the same entry;
        // the bundle carries the id, name and type under these string keys.
        val dev = devices[position]
        val bundle = Bundle().apply {
            putString("deviceId", dev.deviceId)
            putString("deviceName", dev.deviceName)
            putInt("deviceType", dev.deviceType)
        }
        ActivityNavigator.startActivity(activity, DeviceShareManageActivity::class.java, bundle)
    }

}
