/*
 * Shows the user's locally stored devices (queried with type argument 201) in a RecyclerView. The
 * view is either a horizontal snapping carousel with a page indicator or a vertical list, chosen
 * by a per-user mode read in onCreate. Each lazy load runs getDeviceList, which replaces the list,
 * starts MQTT with the device IDs, then calls subscribeToTopics and checkDevicesOnlineImmediately;
 * the latter hands off to a ten-second polling loop held in onlineStatusJob. deviceList and
 * deviceIdList are the shared state: they are changed on the main thread, and background loops
 * work on copies taken there. Long-press reveals a delete button, and confirming its dialog runs
 * unbindDevice, which ends with a reload.
 */
package com.bridarex.cn.aiothd.fragment

import app.adapter2.DeviceListAdapter
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.blankj.utilcode.util.SizeUtils
import com.lxj.statelayout.StateLayout
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.AddDeviceActivity
import com.bridarex.cn.aiothd.activity.MainActivity
import com.bridarex.magicbox.R as MagicBoxR
import com.bridarex.magicbox.app.bindView
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.activity.MagicBoxMainActivity
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import com.bridarex.mqtt.aliyun.magicbox.CheckMqttOnline
import com.bridarex.mqtt.aliyun.magicbox.MqttOnlineListener
import com.bridarex.skin.view.CircleIndicator
import device.connect.toDeviceData
import ui.common.SpacingItemDecoration
import app.dialog.ConfirmDialog
import event.UpdateDevInfoEvent
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.ThreadMode
import resource.toResColor
import resource.toResString
import response.ResponseChecker
import org.greenrobot.eventbus.Subscribe

class HomeMagicBoxFragment : BaseFragment<MainActivity>() {

    companion object {
        fun newInstance(): HomeMagicBoxFragment = HomeMagicBoxFragment()
    }

    /**
     * Rows currently shown; adapter callbacks index into it by position, and every change to it
     * happens on the main thread.
     */
    private var deviceList = mutableListOf<DeviceInfoEntity>()
    /**
     * Device IDs copied from deviceList on each reload; the subscription loop reads this list, so
     * a device removed by unbindDevice stays here until the reload that follows.
     */
    private var deviceIdList = mutableListOf<String>()

    private var userUid: String? = null



    private var deviceAdapter: DeviceListAdapter? = null
    private var snapHelper: PagerSnapHelper? = null
    private var onlineStatusJob: Job? = null
    /**
     * Set by onFragmentHidden and onFragmentShown; while false the polling loop keeps running but
     * skips its checks.
     */
    private var isFragmentActive = true
    private var topicSubscribeJob: Job? = null
    /**
     * 0 selects the carousel and any other value the list; the stored value read in onCreate
     * replaces this default, so a user with nothing stored gets 1, the vertical list.
     */
    private var displayMode: Int = 0
    private var pendingText: String = ""
    private var autoRefreshEnabled = true
    /**
     * One instance, attached only in carousel mode, so the indicator follows the snapped item.
     */
    private val scrollListener = ScrollListener()
    private val stateLayout: StateLayout? by bindView<StateLayout>(R.id.stateLayout)

    val circleIndicator: CircleIndicator? by bindView<CircleIndicator>(R.id.circleIndicator)

    val recyclerView: RecyclerView? by bindView<RecyclerView>(R.id.deviceRecyclerView)

    override fun getLayoutId(): Int = R.layout.home_magicbox_fragment

    /**
     * Inverts the base class's default rather than returning a fixed value.
     */
    override fun isRefreshEnabled(): Boolean = !super.isRefreshEnabled()


    /**
     * Inverts the base class's default lazy-load setting in the same way.
     */
    override fun isLazyLoad(): Boolean = !super.isLazyLoad()



    /**
     * Collapses any revealed delete button so it is not still showing when the fragment returns.
     */
    override fun onFragmentHidden() {
        super.onFragmentHidden()
        isFragmentActive = false
        deviceAdapter?.hideAllDeleteButtons()
    }

    override fun onFragmentShown() {
        super.onFragmentShown()
        isFragmentActive = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userUid = SpUtils.getString(requireContext(), "USERUID")
        // The key joins "mode" with the UID, so a missing UID yields the key "modenull" and all
        // such users share one setting.
        displayMode = SpUtils.getInt(requireContext(), "mode" + userUid, 1)

    }



    override fun initView() {

        // The empty state stays visible until getDeviceList finds devices; its button opens the
        // add-device screen.
        stateLayout?.showEmpty()
        stateLayout?.emptyView?.findViewById<Button>(R.id.addDeviceBtn)?.setOnClickListener {
            IntentHelper.startActivityByClass(AddDeviceActivity::class.java) }

        setupRecyclerView()
    }


    /**
     * Runs on each lazy load: clears any revealed delete buttons, then reloads the list, which
     * also restarts MQTT, subscriptions and online checks.
     */
    override fun onLazyLoad() {

        // 重置删除按钮状态
        deviceAdapter?.hideAllDeleteButtons()
        // 加载设备列表
        getDeviceList()
    }

    override fun onClick(view: View) {

    }

    /**
     * Chooses orientation, spacing and indicator visibility from displayMode, then wires the
     * adapter's click, long-press and delete callbacks.
     */
    fun setupRecyclerView() {
        // 根据显示模式设置布局管理器
        val layoutManager: LinearLayoutManager
        if (displayMode == 0) {
            // 轮播模式 - 使用水平布局
            recyclerView?.addItemDecoration(SpacingItemDecoration(SizeUtils.dp2px(8f), 0))
            circleIndicator?.visibility = View.VISIBLE
            layoutManager =
                LinearLayoutManager(hostActivity, LinearLayoutManager.HORIZONTAL, false)
            layoutManager.isItemPrefetchEnabled = true
            recyclerView?.layoutManager = layoutManager
        } else {
            // 列表模式 - 使用垂直布局
            recyclerView?.addItemDecoration(
                SpacingItemDecoration(0, ScreenUtils.dpToPx(requireContext(), 12f))
            )
            circleIndicator?.visibility = View.INVISIBLE
            layoutManager =
                LinearLayoutManager(hostActivity, LinearLayoutManager.VERTICAL, false)
            layoutManager.isItemPrefetchEnabled = true
            recyclerView?.layoutManager = layoutManager
        }


        // Turning off nested scrolling and touch focus keeps the list from claiming scroll or
        // focus from its parent.
        recyclerView?.setNestedScrollingEnabled(false)
        recyclerView?.setFocusableInTouchMode(false)

        deviceAdapter = DeviceListAdapter(deviceList)

        // A tap on a row whose delete button is showing is ignored, so the user can press delete
        // without also opening the device.
        deviceAdapter?.setOnItemClickListener { _, _, position ->
            // 如果当前item的删除按钮正在显示，则不跳转
            if (deviceAdapter?.isDeleteShown(position) == true) {
                return@setOnItemClickListener
            }
            // 点击事件
            MagicBoxMainActivity.start(deviceList[position].toDeviceData())
        }

        // Only the root view reveals the delete button, yet true is returned for every child view.
        deviceAdapter?.setOnItemChildLongClickListener { _, view, position ->
            if (view.id == R.id.rl_device_root) {
                deviceAdapter?.showDeleteButton(position)

            }
            true
        }

        deviceAdapter?.setOnDeleteListener { position ->
            showUnbindDialog(position)
        }

        recyclerView?.adapter = deviceAdapter

        // The snap helper is created once and reused, so each fling settles on a single card and
        // the scroll listener can read that card's position.
        if (displayMode == 0) {
            if (snapHelper == null) {
                snapHelper = PagerSnapHelper()
            }
            snapHelper?.attachToRecyclerView(recyclerView)
            recyclerView?.addOnScrollListener(scrollListener)
        }
    }

    /**
     * The indicator shows only in carousel mode with at least two devices; with one device,
     * position 0 still hides it.
     */
    private fun updateIndicator(position: Int) {
        if (displayMode == 0 && deviceList.size > 1) {
            circleIndicator?.setCurrentIndex(position, deviceList.size)
            circleIndicator?.visibility = View.VISIBLE
        } else {
            circleIndicator?.visibility = View.INVISIBLE
        }
    }

    /**
     * Type and ID are read from the row before the dialog opens, so the confirm callback acts on
     * those captured values even if the list changes meanwhile; a null or empty ID shows no
     * dialog.
     */
    private fun showUnbindDialog(position: Int) {
        val deviceId = deviceList[position].deviceId
        if (deviceId != null && deviceId.isNotEmpty()) {
            val deviceType = deviceList[position].deviceType
            val permissionStatus = deviceList[position].permissionStatus
            val deviceId = deviceList[position].deviceId

            ConfirmDialog.show(
                requireContext(), MagicBoxR.string.device_unbind_dialog_title.toResString(),
                MagicBoxR.string.device_unbind_dialog_content.toResString(),
                MagicBoxR.string.common_cancel.toResString(),
                MagicBoxR.string.device_unbind_dialog_confirm.toResString(),
                confirmTextColor = MagicBoxR.color.color_delete_red_bg.toResColor(),
                onConfirm = {
                    unbindDevice(deviceType, deviceId!!)
                }
            )
        }
    }

    /**
     * 加载设备列表
     */
    private fun getDeviceList() {
        // Reads the database on the IO dispatcher, then switches to the main thread to replace
        // both lists and update the views.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val magicBoxList = DeviceDbUtils.getDevices(requireContext(), 201)
                withContext(Dispatchers.Main) {
                    deviceList.clear()
                    deviceList.addAll(magicBoxList!!)
                    // 清空设备ID列表
                    deviceIdList.clear()
                    // 将所有设备的deviceId添加到列表中
                    deviceIdList.addAll(deviceList.map { it.deviceId })

                    hostActivity?.let { activity ->
                        //启动MQTT
                        AliyunMqttApplication.getInstance().initMqtt(activity, deviceIdList)
                    }

                    // 检查设备列表是否为空
                    if (deviceList.isEmpty()) {
                        stateLayout?.showEmpty() // 显示空状态布局，提示用户没有设备
                        circleIndicator?.visibility = View.INVISIBLE
                    } else {
                        // 显示内容（有设备）
                        stateLayout?.showContent() // 显示内容布局
                        // Scrolling to the first row and passing index 0 keeps the indicator in
                        // step with the list after a reload.
                        deviceAdapter?.setNewData(deviceList)
                        recyclerView?.smoothScrollToPosition(0)
                        updateIndicator(0)
                    }

                    //订阅设备的Topic
                    subscribeToTopics()
                    //检测设备是否在线
                    checkDevicesOnlineImmediately()
                }
            }
        }
    }

    /**
     * Stops any running poll first, because startDevOnlineStatusLoop returns early while a job is
     * active; after a two-second wait it checks each device once, then starts the loop. An empty
     * list returns without touching a loop that is already running.
     */
    fun checkDevicesOnlineImmediately() {
        // 检查设备列表是否为空，如果为空则直接返回
        if (deviceList.isEmpty()) {
            return
        }

        stopOnlineStatusLoop()

        lifecycleScope.launch {
            delay(2.seconds)
            withContext(Dispatchers.Main) {
                deviceList.forEach { device: DeviceInfoEntity ->
                    CheckMqttOnline.checkMqttOnline(
                        device.deviceId,
                        false,
                        mqttOnlineListener = object : MqttOnlineListener {
                            override fun onOnlineResult(deviceId: String, isOnline: Boolean) {
                                deviceAdapter?.setOnlineStatus(deviceId, isOnline)
                            }
                        }
                    )
                }

                startDevOnlineStatusLoop()
            }
        }

    }

    // 内部类：滚动监听器
    inner class ScrollListener : RecyclerView.OnScrollListener() {
        /**
         * When a swipe comes to rest, the snap helper's chosen view gives the adapter position;
         * for example, settling on the third card passes 2 to updateIndicator.
         */
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // 只在轮播模式下更新指示器
            if (displayMode == 0) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // 滚动停止时更新指示器
                        val centerView = snapHelper?.findSnapView(recyclerView.layoutManager)
                        centerView?.let {
                            val position = recyclerView.layoutManager?.getPosition(it) ?: 0
                            updateIndicator(position)
                        }
                    }
                }
            }
        }
    }

    /**
     * Polling stops while paused; onResume starts it again.
     */
    override fun onPause() {
        super.onPause()
        // 停止定时任务和查询
        stopOnlineStatusLoop()

    }

    // 接收并处理该事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMagicBoxUpdateDevInfoEvent(event: UpdateDevInfoEvent) {
        // 更新设备列表中对应设备的名称
        deviceList.find { it.deviceId == event.device.deviceId }?.let { 
            // The device is matched by ID and only its name is copied; the whole adapter is then
            // redrawn and the event consumed.
            it.deviceName = event.device.deviceName
        }
        // 通知适配器数据已更改
        deviceAdapter?.notifyDataSetChanged()
        event.consume()
    }

    /**
     * The active-job guard keeps a single polling loop. Each round takes a copy of deviceList on
     * the main thread, checks every device with the flag true, and then waits ten seconds. The
     * wait also happens when the fragment is hidden or the list is empty, and cancellation takes
     * effect at that delay.
     */
    fun startDevOnlineStatusLoop() {
        if (onlineStatusJob?.isActive == true) {
            return // 已经在运行，不需要重复启动
        }
        
        onlineStatusJob = lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                while (isActive) {
                    // 检查Fragment是否仍然活跃且有设备列表
                    val devices = withContext(Dispatchers.Main) { deviceList.toList() }
                    if (isFragmentActive && devices.isNotEmpty()) {
                        devices.forEach { device ->
                            CheckMqttOnline.checkMqttOnline(
                                device.deviceId,
                                true,
                                mqttOnlineListener = object : MqttOnlineListener {
                                    override fun onOnlineResult(deviceId: String, isOnline: Boolean) {
                                        deviceAdapter?.setOnlineStatus(deviceId, isOnline)
                                    }
                                }
                            )
                        }
                    }

                    // 延迟10秒进行下一次轮询
                    delay(10.seconds)
                }
            }
        }
    }

    /**
     * 停止循环检查设备在线状态
     */
    fun stopOnlineStatusLoop() {
        // Clearing the reference lets the next startDevOnlineStatusLoop call launch a fresh job.
        onlineStatusJob?.cancel()
        onlineStatusJob = null
    }

    override fun onResume() {
        super.onResume()
        // The guard in startDevOnlineStatusLoop stops a second loop if one survived the pause.
        startDevOnlineStatusLoop()
    }

    fun subscribeToTopics() {
        // 取消之前的任务（如果存在）
        topicSubscribeJob?.cancel()
        
        // 启动新的订阅任务
        topicSubscribeJob = lifecycleScope.launch(Dispatchers.IO) {

            // Every second it fetches the MQTT client again, so a client created after this loop
            // starts is picked up, and it subscribes topics for each ID; when the client is null
            // the round does nothing. The previous job is cancelled first, so only one loop runs.
            while (isActive) {
                val mqttClient = AliyunMqttApplication.getInstance().mqttClient
                val ids = withContext(Dispatchers.Main) { deviceIdList.toList() }
                if (ids.isNotEmpty()) {
                    ids.forEach { deviceId ->
                        mqttClient?.subscribeToTopicsForDevice(deviceId)
                    }
                }
                delay(1.seconds);
            }
        }
    }


    //解除设备方法
    fun unbindDevice(deviceType: Int, deviceId: String) {
        // The loading indicator is hidden on the main thread as soon as the HTTP call returns,
        // whatever the result.
        hostActivity?.showLoading()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val bean =
                    MagicBoxHttpUtils.unbindDevice(deviceType, deviceId)
                withContext(Dispatchers.Main) {
                    hostActivity?.hideLoading()
                }
                // A null response shows the generic failure message, and a non-success response
                // shows the server's message; only success goes on to the MQTT command, removal
                // and reload.
                if (bean != null) {
                    if (!ResponseChecker.isSuccess(bean)) {
                        ToastUtil.showCenter(requireContext(), bean.message)
                    } else {
                        ToastUtil.showCenter(requireContext(), bean.message)

                        val mqttClient = AliyunMqttApplication.getInstance().mqttClient
                        mqttClient?.sendUnbindCommand(deviceId)

                        // 从设备列表中移除该设备
                        val deviceToRemove = withContext(Dispatchers.Main) {
                            // find returns the removed entity, or null if it is already gone, so
                            // the database delete runs only for a row that was actually in the
                            // list.
                            deviceList.find { it.deviceId == deviceId }?.also {
                                deviceList.remove(it)
                                deviceAdapter?.notifyDataSetChanged()
                            }
                        }
                        if (deviceToRemove != null) {
                            // 从数据库中删除该设备
                            DeviceDbUtils.deleteDevice(requireContext(), deviceToRemove)
                        }

                        // 隐藏所有删除按钮
                        withContext(Dispatchers.Main) {
                            deviceAdapter?.hideAllDeleteButtons()
                        }

                        //重新加载设备列表
                        getDeviceList()
                    }
                } else {
                    // Reached only when the HTTP helper returned null.
                    ToastUtil.showCenter(requireContext(), getString(R.string.failed_to_get_data))
                }
            }
        }
    }

}
