/*
 * Shows the locally stored devices of types 202 and 203 in a list and routes the adapter's
 * callbacks either to device screens or to removal. initData fills the shared devices list from
 * the database, initViews hands that same list to DeviceListAdapter3, and every click handler
 * reads entries from it by position. Opening a device goes through startDeviceActivity, whose
 * launcher gives the adapter the list again when the started screen returns. Removal branches on
 * permissionStatus. Status 0 unbinds over HTTP and only posts a NeedRefresh event. Other statuses
 * go through a confirm dialog and then DeviceUnbindUtils, whose callback also drops the entry from
 * the list and the database.
 */
package com.bridarex.cn.aiothd.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter2.DeviceListAdapter3
import app.dialog2.UnbindDialog
import app.reminder.KeyValueSlot
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.MainActivity
import com.bridarex.device.util.DeviceUnbindUtils
import com.bridarex.smart_frame.activity.SmartFrameAlbumActivity
import com.bridarex.smart_frame.activity.SmartFrameMainActivity
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.utils.BitmapCompressor
import com.bridarex.smart_frame.utils.HttpUtils
import listener.DialogActionListener
import org.greenrobot.eventbus.EventBus
import resource.ResourceUtils

/**
 * Hosted by MainActivity through BaseFragment; mActivity serves as the Context for dialogs,
 * loading indicators, database and network calls.
 */
class BabyPartsFragment2  : BaseFragment<MainActivity>() {

    var recyclerView: RecyclerView? =null
    var adapter :DeviceListAdapter3?=null
    /**
     * Owned by this fragment and handed to the adapter. Entries are removed here by deviceId, so
     * the list and the rows stay in step only through the notify and setNewData calls below.
     */
    val devices = ArrayList<DeviceInfoEntity>()
    var intentLauncher: ActivityResultLauncher<Intent>? = null
     /**
      * Created on the first status-0 removal and reused for later ones.
      */
     var progressDialog: UnbindDialog?=null



    override fun initView() {
        super.initView()
        // The callback ignores the result code and data. Whenever a launched screen returns, the
        // adapter is given the current devices list again.
        intentLauncher =  registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) {
            adapter?.setNewData(devices)
        }
        // The nullable cast lets a missing view yield null instead of throwing here.
        recyclerView = findViewById(R.id.PartsRecycleView) as RecyclerView?
        recyclerView?.layoutManager= LinearLayoutManager(requireContext())
        recyclerView?.isNestedScrollingEnabled=true
    }
    override fun initViews() {
        super.initViews()
         // If recyclerView is still null at this point, the adapter is built but never attached.
         adapter = DeviceListAdapter3(mActivity, devices)
        recyclerView?.adapter=adapter

        adapter?.setJumpToLiveVideoListener { i, devicAttributes ->
            if (devices.size<=i) return@setJumpToLiveVideoListener
            if (devices[i].deviceType == 202||devices[i].deviceType == 203){
                val data = devices[i]
                val intent = Bundle()
                intent.putString("deviceName", data.deviceName)
                intent.putString("deviceId", data.deviceId)
                intent.putInt("deviceType", data.deviceType)
                intent.putInt("permissionStatus", data.permissionStatus)
                intent.putString("deviceAttributes", devicAttributes)
                startDeviceActivity(SmartFrameMainActivity::class.java, intent, data.deviceName)
            }
        }


        adapter?.setOnItemChildLongClickListener { adapter, view, position ->
            if (view.id == R.id.parentLayout) {
                // The lambda parameter named adapter shadows the field, hence this.adapter.
                // Returning true consumes the long press.
                this.adapter?.showDeleteButton(position)
            }
            true
        }
        adapter?.setOnDeleteListener { position ->
            confirmDeleteDevice(
                position
            )
        }
        // The first callback opens the album screen. The second opens the main screen with
        // toastVoiceDialog set to true and otherwise sends the same five extras.
        adapter?.setOnMediaAndMsgListeners({ i, devicAttributes ->
            val data = devices[i]
            val intent = Bundle()
            intent.putString("deviceName", data.deviceName)
            intent.putString("deviceId", data.deviceId)
            intent.putInt("deviceType", data.deviceType)
            intent.putInt("permissionStatus", data.permissionStatus)
            intent.putString("deviceAttributes", devicAttributes)
            startDeviceActivity(SmartFrameAlbumActivity::class.java, intent, data.deviceName)
        }, { i, devicAttributes ->
            val data = devices[i]
            val intent = Bundle()
            intent.putString("deviceName", data.deviceName)
            intent.putString("deviceId", data.deviceId)
            intent.putInt("deviceType", data.deviceType)
            intent.putInt("permissionStatus", data.permissionStatus)
            intent.putString("deviceAttributes", devicAttributes)
            intent.putBoolean("toastVoiceDialog", true)

            startDeviceActivity(SmartFrameMainActivity::class.java, intent, data.deviceName)
        })
    }

    /**
     * Runs the confirmed removal for entries whose permissionStatus is not 0.
     */
    fun onDeviceClick(position: Int) {
        mActivity.showLoading()
        // Captured before the async call so the callback can match by deviceId, since positions
        // may shift while the request runs.
        val device=devices[position]
        DeviceUnbindUtils.unbindDevice(mActivity, device.permissionStatus, device.deviceType,
            device.deviceId,true) {
            mActivity.hideLoading()
            // If the entry is already gone, the refresh event is still posted but nothing is
            // removed locally.
            var find = devices.find { it.deviceId==device.deviceId }
            EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
            if (find!=null ){
                devices.remove(find)
                adapter?.notifyDataSetChanged()
                DeviceDbUtils.deleteDevice(mActivity,find)
            }
        }
    }

    // 确认删除设备
    private fun confirmDeleteDevice(position: Int) {
        val deviceId = devices[position].deviceId
        // A missing or empty id ends here silently, with no dialog and the delete button left
        // showing.
        if (deviceId == null || deviceId.isEmpty()) {
            // 没有deviceId，直接返回
            return
        }

        // permissionStatus==0时只解绑，不显示删除对话框
        if (devices[position].permissionStatus==0){
            if (progressDialog==null)
                progressDialog= UnbindDialog(mActivity)
            // The callback uses the position captured when the dialog was shown.
            progressDialog?.show {
                progressDialog?.dismiss()
                unbindDevice(position)
                adapter?.hideAllDeleteButtons()
            }
            return
        }

        val delete_device = ResourceUtils.getString(R.string.delete_device)
        val Cancel = ResourceUtils.getString(R.string.Cancel)
        val delete = ResourceUtils.getString(R.string.delete)
        CommonDialog.getOrCreate(mActivity)
            .setTitle("")
            .setContentAndColor(delete_device, ResourceUtils.getColor(R.color.color_remove_title))
            .setCancelTextAndColor(
                Cancel,
                ResourceUtils.getColor(R.color.personal_text_gray_color)
            )
            .setConfirmTextAndColor(delete, ResourceUtils.getColor(R.color.color_remove))
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                // Cancelling only dismisses; the delete button stays visible.
                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    onDeviceClick(position)
                }
            }).show()
    }

    override fun getLayoutId(): Int {
        return R.layout.home_baby_parts
    }

    override fun initData() {
        super.initData()
        BitmapCompressor.init()
        BaseApplication.getInstance().setLogoutListener {
            adapter?.hideAllDeleteButtons()
        }
        // The cast requires the returned list to be a MutableList. The two type numbers match
        // those checked in the live-video handler.
        devices.addAll(DeviceDbUtils.getDevicesByType(mActivity,202,203) as MutableList<DeviceInfoEntity>)

    }

    /**
     * Unlike onDeviceClick, success neither removes the entry from devices nor touches the
     * database. It shows a toast and posts NeedRefresh, and failure only hides the loading
     * indicator.
     */
    fun unbindDevice(position: Int) {
        mActivity.showLoading()
        val deviceType = devices[position].deviceType
        val deviceId = devices[position].deviceId
        // The !! relies on confirmDeleteDevice having rejected a null id. A direct caller passing
        // a null id gets a NullPointerException.
        HttpUtils.unbindDevice(mActivity, deviceId!!, deviceType, {
            mActivity.hideLoading()

            ToastUtil.showBottom2(mActivity, ResourceUtils.getString(R.string.doorbell_unbind_successful))
            EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
        }, {
            mActivity.hideLoading()
        })
    }

    fun startDeviceActivity(activityClass: Class<*>, extras: Bundle?, deviceName: String) {
        // Set on SmartFrameApp before the launch, so the value is already in place when the new
        // screen starts.
        SmartFrameApp.deviceName = deviceName
        val intent = Intent(mActivity, activityClass)
        if (extras != null) {
            intent.putExtras(extras)
        }
      // Nothing starts if initView has not registered the launcher yet.
      intentLauncher?.launch(intent)
    }
}
