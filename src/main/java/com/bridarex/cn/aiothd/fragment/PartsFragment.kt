/*
 * Lists the stored devices of types 6, 7 and 11 in a two-column grid, refreshes the status of the
 * type 6 and 7 entries from the server, and lets the user unbind a device. initViews reads rows
 * into deviceList, and onLazyLoad builds the adapter over that same list. onLazyLoad then sends
 * one status request per eligible device, and each success writes the new values back to the
 * entity, the database and the adapter. A long press reveals delete buttons. Confirming in the
 * dialog sends a push message first, then the unbind request.
 */
package com.bridarex.cn.aiothd.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.MainActivity
import com.bridarex.reminder.activity.ReminderActivity
import com.bridarex.reminder.bean.ReminderDeviceInfoResBean
import app.home.ui.DeviceListAdapter
import ib.DeviceManager
import app.shared.RequestParams
import okhttp3.Call
import s9.UrlBuilder
import app.dialog2.UnbindDialog
import java.io.IOException

class PartsFragment : BaseFragment<MainActivity> {

    constructor() : super()

    /**
     * Copies the given type set into deviceTypes, which is later passed to ReminderActivity. The
     * list order follows the set's iteration order.
     */
    constructor(allDeviceTypeList : HashSet<Int>) : super() {
        deviceTypes.clear()
        deviceTypes.addAll(allDeviceTypeList)
    }
    
    private var partsRecyclerView: RecyclerView? = null
    private var adapter: DeviceListAdapter? = null
    private var progressDialog: UnbindDialog? = null
    /**
     * This list is shared with the adapter. Status responses change its entries in place, so the
     * adapter sees the new values on refresh.
     */
    private val deviceList = ArrayList<DeviceInfoEntity>()
    private val deviceTypes = ArrayList<Int>()

    override fun onDestroy() {
        super.onDestroy()
        progressDialog?.dismiss()
        // Replaces the login listener with a no-op, so the application no longer calls into this
        // fragment's adapter after it is destroyed.
        BaseApplication.getInstance().setLoginListener { }
    }

    override fun getLayoutId(): Int {
        return R.layout.home_baby_parts
    }

    override fun initViews() {
        super.initViews()
        //注册监听器
        BaseApplication.getInstance().setLoginListener {
            adapter?.hideAllDeleteButtons()
        }

        // The list is filled only here, so it holds the database rows that match the filter values
        // 6, 7 and 11 at view creation.
        deviceList.addAll(DeviceDbUtils.getDevicesByType(mActivity, 6, 7, 11))
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        adapter = DeviceListAdapter(deviceList)
        partsRecyclerView?.adapter = adapter
        adapter!!.setOnLiveVideoListener(this::onLiveVideo)
        adapter!!.setOnItemChildLongClickListener { _, view, position -> onParentLayoutLongClick(view, position) }
        adapter!!.setOnDeleteListener(this::showUnbindDialog)
        // Status requests start only after the adapter exists, because each success calls into it.
        getDeviceStatusData()
    }

    private fun onLiveVideo(position: Int, bat: Int) {
        // Ignores a position past the end of the list, e.g. position 3 when there are only 3
        // devices.
        if (deviceList.size <= position) {
            return
        }
        // Only type 7 rows open the reminder screen; taps on rows of other types do nothing.
        if (deviceList[position].deviceType == 7) {
            val device = deviceList[position]
            val bundle = Bundle()
            bundle.putIntegerArrayList("deviceTypeList", deviceTypes)
            bundle.putString("deviceName", device.deviceName)
            bundle.putString("deviceId", device.deviceId)
            ActivityNavigator.startActivity(mActivity, ReminderActivity::class.java, bundle)
        }
    }

    private fun getDeviceStatusData() {
        var i = 0
        while (i < deviceList.size) {
            val device = deviceList[i]
            // Type 11 and any other type are skipped, so a list holding one device each of types
            // 6, 7 and 11 sends two requests.
            if (device.deviceType != 7 &&
                device.deviceType != 6) {
                i++
                continue
            }
            val deviceId: String = device.deviceId
            getMessageData(device, deviceId)
            i++
        }
    }

    /**
     * Sends one device-info request and, on a reply whose is_success is 1, copies reminder state,
     * switch state and battery into the given entity. Network failures are silent and other
     * is_success values are ignored, so in those cases the entity keeps its old values.
     */
    fun getMessageData(device: DeviceInfoEntity, deviceId: String) {
        val url = UrlBuilder.buildUrl("message/getDeviceInfo", 259)
        val encodedId = RequestParamBuilder.buildDeviceParams(deviceId)
        val requestBody = UrlParamUtil.toDataMap(encodedId)
        OkHttp3Utils.getInstance().post(url, requestBody, object : JsonCallback<ReminderDeviceInfoResBean>() {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onSuccess(response: ReminderDeviceInfoResBean?) {
                if (response == null) {
                    ToastUtil.showCenter(getAttachActivity(), getAttachActivity()!!.resources.getString(R.string.failed_to_get_data))
                    return
                }
                if (response.getIs_success() == 1) {
                    val messageDetails = response.data ?: return
                    // Only the exact string "on" yields 1; "off", null and "On" all yield 0.
                    device.reminderState = if ("on" == messageDetails.getDeviceState()) 1 else 0
                    // Without a config model, the previous switch state is kept rather than reset.
                    if (response.data?.getReminderConfigModel() != null) {
                        val reminderConfigModel = response.data!!.getReminderConfigModel()!!
                        device.remindSwitchState = reminderConfigModel.getState()
                    }
                    device.reminderBattery = response.data!!.getElectric()
                    // The entity is saved before the adapter is refreshed. Every success passes
                    // the whole list to E0, so n eligible devices can cause up to n refreshes.
                    DeviceDbUtils.updateDevice(mActivity, device)
                    adapter?.E0(deviceList)
                }
            }
        })
    }

    private fun showUnbindDialog(position: Int) {
        val deviceId = deviceList[position].deviceId
        // A row without a device id gets no dialog.
        if (deviceId == null || deviceId.isEmpty()) return
        val deviceType = deviceList[position].deviceType
        val deleteDeviceId = deviceList[position].deviceId
        if (progressDialog == null) {
            // The dialog is created once and reused for later rows; onDestroy dismisses it.
            progressDialog = UnbindDialog(getAttachActivity())
        }
        progressDialog?.show {
            unbindSubAccount(deviceType, deleteDeviceId!!)
            // Delete buttons are hidden as soon as the user confirms, without waiting for the
            // network result.
            adapter?.hideAllDeleteButtons()
        }
    }

    private fun onParentLayoutLongClick(
        view: View,
        position: Int
    ): Boolean {
        val id = view.id
        if (id == R.id.parentLayout) {//长按
            adapter?.showDeleteButton(position)
        }
        // Always returns true, which consumes the long press even when the view is not
        // parentLayout.
        return true
    }

    /**
     * Removes the device binding on the server for the stored USERUID. attachRequests is paired
     * with cancelRequests on both the failure and the success path.
     */
    private fun unbindDevice(deviceType: Int, deviceId: String) {
        attachRequests()
        val unBindDeviceUrl = UrlBuilder.buildUrl("bind/bind/unBindDevice", 0)
        val USERUID = SpUtils.getString(getAttachActivity(), "USERUID")
        // Throws if USERUID has never been stored, because the non-null assertion fails on null.
        val params = RequestParams.buildDeviceParams(deviceId, USERUID!!, 0, deviceType)
        val requestBody = UrlParamUtil.toDataMap(params)
        OkHttp3Utils.getInstance().post(unBindDeviceUrl, requestBody, object : JsonCallback<BaseBean>() {
            override fun onFailure(call: Call, e: IOException) {
                cancelRequests()
            }

            override fun onSuccess(baseBean: BaseBean?) {
                cancelRequests()
                if (baseBean == null) {
                    ToastUtil.showCenter(getAttachActivity(), getAttachActivity()!!.resources.getString(R.string.failed_to_get_data))
                    return
                }
                // 500713 sends the user back to login, 1 leads to removal, and any other value is
                // shown as an error code.
                if (500713 == baseBean.is_success) {
                    Router.jumpToLogin(getAttachActivity(), true, true)
                } else if (1 == baseBean.is_success) {
                    // Only types 6 and 7 are removed through DeviceManager; other types get no
                    // removal here.
                    if (7 == deviceType ||
                        6 == deviceType) {
                        DeviceManager.getInstance().removeDevice(getAttachActivity()!!, deviceId)
                    }
                } else {
                    ToastUtil.showErrorCode(getAttachActivity(), baseBean.is_success)
                }
            }
        })
    }

    /**
     * The first step of unbinding posts a push message with alias unBindSubAccount and empty
     * content, and calls unbindDevice only after that post gets a reply. A network failure shows a
     * toast and leaves the binding in place.
     */
    fun unbindSubAccount(deviceType: Int, deviceId: String) {
        val unBindDeviceUrl = UrlBuilder.buildUrl("/push/jpush/pushMessage", 0)
        val alias = "unBindSubAccount"
        val milliSecond = System.currentTimeMillis()
        // The current time, formatted by DateTimeHelper, goes into the payload as its expiry string.
        val expiredTimeString = DateTimeHelper.formatDateTime(milliSecond)
        val content = ""
        val encodedData = RequestParamBuilder.buildDeviceEventParams(deviceId, expiredTimeString, alias, content)
        val requestBody = UrlParamUtil.toDataMap(encodedData)
        OkHttp3Utils.getInstance().post(unBindDeviceUrl, requestBody, object : JsonCallback<BaseBean>() {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtil.showCenter(getAttachActivity(), getAttachActivity()!!.resources.getString(R.string.failed_to_get_data))
            }

            override fun onSuccess(baseBean: BaseBean?) {
                // Any parsed reply, including null or an error code, moves on to the server
                // unbind.
                unbindDevice(deviceType, deviceId)
            }
        })
    }

    override fun initData() {
        super.initData()
        partsRecyclerView = findViewById(R.id.PartsRecycleView)
        if (partsRecyclerView != null) {
            // Sets two columns per row. This is skipped if the layout has no PartsRecycleView.
            partsRecyclerView!!.layoutManager = GridLayoutManager(getAttachActivity(), 2)
            partsRecyclerView!!.isNestedScrollingEnabled = true
        }
    }

}
