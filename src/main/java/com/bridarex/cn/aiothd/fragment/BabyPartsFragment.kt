/*
 * Shows a two-column grid of locally stored devices of types 6, 7 and 11. It refreshes the cloud
 * state of the type 6 and 7 entries and lets the user delete a device. initData fills deviceList
 * from the database. initViews binds the adapter to that same list and starts one fetch per
 * eligible entry; each fetch writes its result into the entity, saves it and re-binds the list.
 * Deleting is a chain: a long-press selects an item, the delete listener opens a confirm dialog, a
 * confirm sends a push event, and only when that succeeds does the server unbind run, which on
 * success removes the device from the list and the database.
 */
package com.bridarex.cn.aiothd.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter2.HomeDeviceAdapter
import app.config.ServerConfig
import app.core.RequestParams
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.MainActivity
import com.bridarex.reminder.activity.ReminderActivity
import com.bridarex.reminder.bean.ReminderDeviceInfoResBean
import promo.PromoManager
import okhttp3.Call
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import listener.DialogActionListener
import java.io.IOException

class BabyPartsFragment : BaseFragment<MainActivity> {

    /**
     * The adapter holds this same list instance, so adapter positions index into it directly and
     * every setNewData(deviceList) re-binds the current contents.
     */
    private val deviceList = ArrayList<DeviceInfoEntity>()
    private var partsAdapter: HomeDeviceAdapter? = null
    private var partsRecyclerView: RecyclerView? = null

    /**
     * Copied from the constructor set and passed unchanged to ReminderActivity as
     * "deviceTypeList"; it stays empty when the no-argument constructor is used, and its order
     * follows the set's iteration order.
     */
    private val deviceTypes = ArrayList<Int>()


    constructor() {}

    constructor(allDeviceTypeList: HashSet<Int>) {
        deviceTypes.clear()
        deviceTypes.addAll(allDeviceTypeList)
    }

    override fun initView() {
        super.initView()
        // The RecyclerView may be missing from the layout, so the layout manager is set only when
        // it is found.
        partsRecyclerView = findViewById(R.id.PartsRecycleView) as RecyclerView?
        if (partsRecyclerView != null) {
            partsRecyclerView!!.layoutManager = GridLayoutManager(getHostActivity(), 2)
            partsRecyclerView!!.isNestedScrollingEnabled = true
        }

    }

    override fun initViews() {
        super.initViews()
        //用来显示部件列表
        partsAdapter = HomeDeviceAdapter(deviceList)
        partsRecyclerView?.adapter = partsAdapter
        partsAdapter!!.setLiveVideoJumpListener { id, v ->

            val position = id.toInt()

            // The id from the adapter is parsed as a list index and checked against the current
            // size, because unbinding can shrink deviceList.
            if (deviceList.size <= position) {
                return@setLiveVideoJumpListener
            }
            val deviceType = deviceList[position].deviceType
            // Only type 7 entries open ReminderActivity; taps on other types do nothing here.
            if (deviceType == 7) {
                val deviceInfo = deviceList[position]

                val bundle = Bundle()
                bundle.putIntegerArrayList("deviceTypeList", deviceTypes)
                bundle.putString("deviceName", deviceInfo.deviceName)
                bundle.putString("deviceId", deviceInfo.deviceId)
                ActivityNavigator.startActivity(mActivity, ReminderActivity::class.java, bundle)
            }

        }

        //长按设备条目的点击事件
        partsAdapter!!.setOnItemChildLongClickListener { adapter, view, position ->
            val viewId = view.id
            // Only a long-press on parentLayout selects the item, but the listener returns true in
            // every case, so the event is always consumed.
            if (viewId == R.id.parentLayout) {
                partsAdapter?.selectPosition(position)
            }

            true

        }

        //删除设备
        partsAdapter!!.setOnDeleteListener { position ->

            showDeleteDialog(position.toInt())

        }

        //渲染数据
        refreshDeviceInfos()
    }

    override fun getLayoutId(): Int {
        return R.layout.home_baby_parts
    }

    override fun initData() {
        super.initData()
        // Registered on the application instance so that a logout clears any selected item in this
        // grid.
        BaseApplication.getInstance().setLogoutListener { partsAdapter?.clearSelection() }

        // Appends the stored rows of types 6, 7 and 11 to the list; this is the only place
        // deviceList gains entries.
        deviceList.addAll(DeviceDbUtils.queryByTypes(mActivity, listOf(6, 7, 11)))
    }

    private fun refreshDeviceInfos() {

        //循环查表，查询云数据
        for (bean in deviceList) {
            // Type 11 entries keep their stored values; only types 7 and 6 are refreshed from the
            // server.
            if (bean.deviceType == 7 || bean.deviceType == 6) {
                val deviceId = bean.deviceId
                fetchDeviceInfo(bean, deviceId)
            }
        }
    }

    /**
     * The entity is the same object held in deviceList, so the fields written in onSuccess show up
     * in the list once setNewData runs. A network error is ignored and leaves the stored values
     * unchanged.
     */
    fun fetchDeviceInfo(entity: DeviceInfoEntity, deviceId: String) {

        val url = ServerConfig.getServerPath("message/getDeviceInfo", 259)
        val params = UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceParams(deviceId))
        OkHttp3Utils.getInstance().postAsync(url,
                params, object : JsonCallback<ReminderDeviceInfoResBean>() {
            override fun onError(call: Call, e: IOException) {

            }

            override fun onSuccess(bean: ReminderDeviceInfoResBean?) {
                // A null body is treated as a failed load and shown as a centered toast.
                if (bean == null) {
                    ToastUtil.showCenter(
                            getHostActivity(),
                            getHostActivity()!!.resources.getString(R.string.failed_to_get_data)
                    )
                    return
                }

                // Fields change only when is_success is 1 and data is present; any other code
                // leaves the entity as it was.
                if (bean.getIs_success() == 1) {
                    if (bean.data == null) return

                    // Only the exact string "on" gives 1; for example "ON", "off" or null all give
                    // 0.
                    entity.reminderState =
                            if ("on" == bean.data!!.deviceState) 1 else 0

                    // remindSwitchState keeps its previous value when the response has no config
                    // model.
                    if (bean.data!!.reminderConfigModel != null) {
                        entity.remindSwitchState =
                                bean.data!!.reminderConfigModel!!.state
                    }
                    entity.reminderBattery = bean.data!!.electric
                    // The change is saved first and then the whole list is re-bound, so N
                    // refreshed devices cause up to N re-binds as their replies arrive.
                    DeviceDbUtils.update(mActivity, entity)
                    partsAdapter?.setNewData(deviceList)
                }

            }
        })

    }

    private fun showDeleteDialog(position: Int) {

        // An entry with a null or empty deviceId gets no dialog, so deviceId!! in the confirm
        // handler is not null.
        val deviceName = deviceList[position].deviceId
        if (deviceName == null || deviceName.isEmpty()) {
            return
        }

        val deviceType = deviceList[position].deviceType
        val deviceId = deviceList[position].deviceId
        val stringTitle = StringUtils.getString(R.string.delete_device)
        val strLeftText = StringUtils.getString(R.string.Cancel)
        val strRightText = StringUtils.getString(R.string.delete)
        // The dialog has an empty title and puts the delete_device text in the content area;
        // cancel only dismisses it.
        CommonDialog.getOrCreate(mActivity).setTitle("").setContentAndColor(
                stringTitle!!,
                ColorUtils.getColor(
                        R.color.color_remove_title
                )
        )
                .setCancelTextAndColor(
                        strLeftText!!,
                        ColorUtils.getColor(
                                R.color.personal_text_gray_color
                        )
                )
                .setConfirmTextAndColor(
                        strRightText!!,
                        ColorUtils.getColor(
                                R.color.color_remove
                        )
                )
                .setListener(object : DialogActionListener {
                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    // The selection is cleared as soon as the user confirms, before either request
                    // finishes.
                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        pushUnbindSubAccount(deviceType, deviceId!!)
                        partsAdapter?.clearSelection()
                    }
                }).show()
    }

    /**
     * unbindDevice runs for any success callback, even with a null body. A network error ends the
     * chain and shows failed_to_get_data.
     */
    fun pushUnbindSubAccount(deviceType: Int, deviceId: String) {
        // Sends an "unBindSubAccount" event stamped with the current formatted time; the server
        // unbind waits for this request's callback.
        val url = ServerConfig.getServerPath("/push/jpush/pushMessage", 0)
        val params = UrlParamUtil.toDataMap(RequestParamBuilder.buildDeviceEventParams(
                deviceId,
                DateTimeHelper.formatDateTime(System.currentTimeMillis()),
                "unBindSubAccount",
                ""
        ))
        OkHttp3Utils.getInstance().postAsync(url, params, object : JsonCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                // If this request fails, the unbind is never sent; the toast appears only while a
                // host activity is attached.
                getHostActivity()?.let {
                    ToastUtil.showCenter(it, it.resources.getString(R.string.failed_to_get_data))
                }
            }

            override fun onSuccess(bean: BaseBean?) {
                unbindDevice(deviceType, deviceId)
            }
        })
    }

    fun unbindDevice(deviceType: Int, deviceId: String) {
        // The loading indicator shown here is hidden in both callbacks, so it does not stay on
        // screen after an error or a reply.
        mActivity?.showLoading()
        val url = ServerConfig.getServerPath("bind/bind/unBindDevice", 0)
        // The user id is read from preferences under "USERUID" and signed into the unbind request
        // together with the device type.
        val uuid = SpUtils.getString(getHostActivity(), "USERUID")

        val requestParams = RequestParams
        val params = UrlParamUtil.toDataMap(requestParams.buildDeviceTypeSign(deviceId, uuid!!, 0, deviceType))
        OkHttp3Utils.getInstance().postAsync(url, params, object : JsonCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                mActivity?.hideLoading()
            }

            override fun onSuccess(bean: BaseBean?) {
                mActivity?.hideLoading()
                if (bean == null) {
                    ToastUtil.showCenter(
                            getHostActivity(),
                            getHostActivity()!!.resources.getString(R.string.failed_to_get_data)
                    )
                    return
                }


                // Code 500713 sends the user to the login screen, code 1 counts as a successful
                // unbind, and every other code is shown as an error code.
                if (500713 == bean.getIs_success()) {
                    Router.jumpToLogin(getHostActivity(), true, true)
                } else if (1 == bean.getIs_success()) {
                    // The unbound device leaves the list and the local database.
                    deviceList.find { it.deviceId == deviceId }?.let {
                        // If no list entry has this id, neither the list nor the database changes,
                        // but the step below still runs.
                        deviceList.remove(it)
                        DeviceDbUtils.delete(mActivity, it)
                        partsAdapter?.setNewData(deviceList)
                    }

                    // For types 7 and 6, PromoManager is also told to unbind the device, whether
                    // or not it was found in the list.
                    if (7 == deviceType || 6 == deviceType) {
                        PromoManager.instance.unbindDoorbell(getHostActivity()!!, deviceId)
                    }

                } else {
                    ToastUtil.showErrorCode(getHostActivity(), bean.getIs_success())
                }

            }
        })
    }


}
