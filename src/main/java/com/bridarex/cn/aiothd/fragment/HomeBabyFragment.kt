/*
 * Shows the home screen's bound devices as either a horizontal paged carousel with a dot indicator
 * (displayMode 0) or a vertical list (any other mode), and routes each card's actions to live
 * monitoring, the device home page, deletion or drag reordering. Devices are read from the local
 * database into cachedDevices in initData. filterDevices then builds visibleDevices, either per
 * selected baby or all sorted by deviceSort, and refreshList hands that list to the adapter.
 * Status fetches update each entity's fields and lead through queryBabyMode to a database write
 * and a refresh of that item. Baby selection arrives as a sticky BabyPositionEvent, and positions
 * from adapter callbacks and currentPosition all index into visibleDevices. displayMode is read in
 * onCreate and chooses the layout in setupRecyclerView, so it must be set before initData runs.
 */
package com.bridarex.cn.aiothd.fragment

import app.adapter2.DeviceListAdapter2
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import config.TutkConfig
import com.DalleNex.IOTC.MyCamera
import com.alibaba.android.arouter.launcher.ARouter
import com.bridarex.baby2.activity.Baby2MainActivity
import com.bridarex.baby2new.activity.Baby2NewMainActivity
import com.bridarex.baby2plus.activity.Baby2PlusMainActivity
import com.bridarex.baby3.activity.Baby3MainActivity
import com.bridarex.baby4.activity.Baby4MainActivity
import com.bridarex.babyprotencent.activity.BabyProTencentMainActivity
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.CheckNewDeviceBean
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.HttpCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.MainActivity
import com.bridarex.cn.aiothd.activity.MyFragmentBabyInfoActivity
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.dialog.AddBabyInfoDialog
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.device.util.DeviceStatusHelper
import com.bridarex.device.util.DeviceUnbindHelper
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.skin.view.CircleIndicator
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.time_diary.fragment.TimeDiaryFragment
import app.config.ServerConfig
import ui.common.SpacingItemDecoration
import app.dialog2.UnbindDialog
import drag.DragItemCallback
import event.BabyPositionEvent
import app.reminder.KeyValueNode
import app.reminder.KeyValueSlot
import app.reminder.KeyValueToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listener.DialogActionListener
import app.monitor.MonitorManager
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import app.permission.PermissionHelper
import app.shared.RequestParams
import java.io.IOException
import java.util.Collections

class HomeBabyFragment() : BaseFragment<MainActivity>(), AddBabyInfoDialog.AddBabyInfoListener {
    private var recyclerView: RecyclerView? = null
    private var circleIndicator: CircleIndicator? = null
    private var emptyView: ConstraintLayout? = null

    /**
     * Index in visibleDevices of the card last settled on or tapped; refreshList scrolls back to
     * it, and the status callbacks compare the list size against it.
     */
    private var currentPosition = 0
    /**
     * Horizontal scroll offset divided by the visible extent; for example, offset 600 with extent
     * 300 gives 2.0, which updateIndicator passes to the indicator.
     */
    private var scrollProgress = 0f

    /**
     * Read from preferences under "USERUID"; checkNewDevice and saveDeviceSort apply !! to it, so
     * a missing value throws there.
     */
    private var userUid: String? = null
    /**
     * Read from preferences under "mode" plus the user id. Mode 0 gives the carousel; any other
     * value gives the vertical list. Only mode 1 enables drag sorting and skips the scroll-driven
     * status query.
     */
    private var displayMode = 0

    private var deviceAdapter: DeviceListAdapter2? = null
    private var newDeviceDialog: AddBabyInfoDialog? = null

    /**
     * Created on the first deletion with permissionStatus 0 and reused for later ones.
     */
    private var progressDialog: UnbindDialog? = null
    /**
     * Birth date of the selected baby, sent to device home pages under "babyAge"; it keeps its old
     * value when the selected position has no baby entry.
     */
    private var babyBirthDate: String? = null

    /**
     * Kept so that setupDragSort can detach the previous helper before it attaches a new one,
     * which keeps a single drag handler on the list.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    private var timeDiaryFragment: TimeDiaryFragment? = null

    /**
     * Registered in onCreate because result launchers have to be registered before the fragment
     * reaches STARTED; results go to onAddBabyResult.
     */
    private var addBabyLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Set only through the secondary constructor; every reader guards it with isInitialized.
     */
    private lateinit var babyInfoListRes: BabyInfoListRes
    /**
     * Every database device of the configured types; it is the source that each filter pass copies
     * from.
     */
    private val cachedDevices = mutableListOf<DeviceInfoEntity>()
    /**
     * Working copy used while filtering: devices are removed from it as they are claimed by a
     * baby, and whatever remains is appended to visibleDevices.
     */
    private val pendingDevices = Collections.synchronizedList(mutableListOf<DeviceInfoEntity>())
    /**
     * The list given to the adapter at construction and again through setNewData; adapter
     * positions and currentPosition index into it.
     */
    private val visibleDevices = Collections.synchronizedList(mutableListOf<DeviceInfoEntity>())
    private val babyInfoList = ArrayList<BabyInfoListRes.BabyInfoListResDetail>()
    /**
     * Cleared whenever the baby selection changes or initData runs, so statuses are fetched again.
     */
    private val statusLoadedIds = mutableSetOf<String>() // 记录已获取到状态的设备ID

    /**
     * Listens to the device list. In carousel mode, once scrolling stops, it loads the status of
     * the first fully visible card; in every mode it keeps the dot indicator in step with the
     * scroll offset.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (displayMode == 1) {
                return
            }
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val layoutManager =
                    this@HomeBabyFragment.recyclerView?.layoutManager as LinearLayoutManager? ?: return
                // findFirstCompletelyVisibleItemPosition returns -1 when no card is fully visible;
                // the index then throws, and the empty catch ignores the error.
                try {
                    val lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                    if (visibleDevices.size > lastPosition) {
                        val entity = visibleDevices[lastPosition]
                        currentPosition = lastPosition
                        getBabyStatus(entity)
                    }
                } catch (e: Exception) {
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Both values are in pixels. Dividing the offset by the visible width gives the number
            // of screen widths scrolled so far.
            val scrolledX = recyclerView.computeHorizontalScrollOffset()
            val totalX = recyclerView.computeHorizontalScrollExtent()
            scrollProgress = scrolledX * 1.0f / totalX
            updateIndicator(scrollProgress)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.home_baby_view
    }

    /**
     * Loads the user id and display mode before any view or data setup reads them.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        userUid = SpUtils.getString(getContext(), "USERUID")
        displayMode = SpUtils.getInt(mActivity, "mode$userUid")
        addBabyLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onAddBabyResult(result)
        }
    }

    /**
     * Stops every monitoring channel whenever this fragment stops being shown, whether it was
     * hidden or paused.
     */
    override fun onInvisible() {
        super.onInvisible()
        MonitorManager.instance.stopAll()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            onInvisible()
        }
    }

    /**
     * Stops the watch timer before the channels stop, for each pause.
     */
    override fun onPause() {
        super.onPause()

        WatchTimeUtils.stopTimer()
        onInvisible()
    }

    override fun needEventBus(): Boolean {
        return true
    }

    /**
     * Tears down in this order: dismiss dialogs, remove the diary fragment, detach adapter, layout
     * manager and scroll listener, release the adapter, then clear the lists and references.
     * Everything runs in one try with an empty catch, so an exception skips the remaining steps
     * without any report.
     */
    override fun onDetach() {
        super.onDetach()
        try {
            newDeviceDialog?.dismiss()
            progressDialog?.dismiss()
            removeTimeDiary()
            // 清空RecyclerView的Adapter
            recyclerView?.adapter = null
            recyclerView?.layoutManager = null
            recyclerView?.removeOnScrollListener(scrollListener)
            recyclerView?.removeAllViews()
            // 清空RecyclerView子View长按监听
            deviceAdapter?.setOnItemChildLongClickListener(null)
            // Both app-wide singletons get empty lambdas, so they no longer call into this
            // fragment's adapter after it is released.
            BaseApplication.getInstance().setLogoutListener { }
            MonitorManager.instance.setStopListener { }
            deviceAdapter?.release()
            deviceAdapter = null
            // 清理缓存数据
            cachedDevices.clear()
            pendingDevices.clear()
            babyInfoList.clear()
            statusLoadedIds.clear()
            newDeviceDialog = null
            progressDialog = null
            recyclerView = null
            circleIndicator = null
            itemTouchHelper = null
        } catch (e: Exception) {

        }
    }

    override fun initView() {
        super.initView()
        recyclerView = findViewById(R.id.recycleView)
        circleIndicator = findViewById(R.id.circleIndicator)
        emptyView = findViewById(R.id.empty_view)
        recyclerView?.addOnScrollListener(scrollListener)
        // The diary fragment is added here; initData later passes it the babies' birth dates.
        showTimeDiary()
    }

    /**
     * A sticky subscription, so a baby selection posted before this fragment registered is still
     * delivered. The event is removed at the end so it is not delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun getEventBusMsg(basisEventBus: BabyPositionEvent) {
        when (basisEventBus.flag) {
            "babyPosition" -> {
                // The event payload must be an Int; it is the index of the baby in
                // babyInfoListRes.list.
                val position = basisEventBus.obj as Int
                // babyInfoListRes is only assigned by the secondary constructor. It is read only
                // once it has been assigned.
                babyInfoList.clear()
                if (::babyInfoListRes.isInitialized) babyInfoList.addAll(babyInfoListRes.list)
                // 数据刷新，清空已加载状态记录
                statusLoadedIds.clear()
                // A position with no matching baby leaves babyBirthDate unchanged, but
                // filterDevices still runs; in mode 0 that shows every cached device.
                if (babyInfoList.size > position) {
                    babyBirthDate = babyInfoList[position].dateBirth
                }
                filterDevices(position)
            }
        }
        EventBus.getDefault().removeStickyEvent(basisEventBus)
    }

    override fun initData() {
        super.initData()

        // After logout, the adapter redraws with its current data.
        BaseApplication.getInstance().setLogoutListener {
            deviceAdapter?.notifyDataSetChanged()
        }

        statusLoadedIds.clear()
        cachedDevices.clear()

        // The database query covers only the device types in ServerConfig.deviceTypes; the !!
        // below throws if the query returns null.
        val deviceEntities: MutableList<DeviceInfoEntity>? = DeviceDbUtils.queryByTypes(
            mActivity, ServerConfig.deviceTypes.toList()
        )
        cachedDevices.addAll(deviceEntities!!)

        if (::babyInfoListRes.isInitialized) babyInfoList.addAll(babyInfoListRes.list)
        // Defaults to the first baby, to match the filterDevices(0) call below.
        if (babyInfoList.isNotEmpty()) {
            babyBirthDate = babyInfoList[0].dateBirth
        }
        // 将所有宝宝的生日传给时间轴
        val birthDates = ArrayList<String>()
        for (detail in babyInfoList) {
            birthDates.add(detail.dateBirth)
        }
        timeDiaryFragment?.setBabyBirthList(birthDates)
        // Must run before filterDevices, because refreshList works through deviceAdapter, which is
        // created here.
        setupRecyclerView()
        filterDevices(0)
        // Asks the server whether a newly bound device needs baby info; the dialog is shown only
        // if the server requests a popup.
        checkNewDevice()
    }

    /**
     * A long press on the drag handle or the private layout reveals the delete option for that
     * card. Every long press on a child view is consumed, because the method always returns true.
     */
    private fun handleItemChildLongClick(view: View, position: Int): Boolean {

        if (view.id == R.id.rl_drag || view.id == R.id.privateLayout) {
            deviceAdapter?.showDeleteOption(position)
        }
        return true
    }

    /**
     * 移除设备
     */
    private fun showDeleteConfirm(position: Int) {
        val deviceId = visibleDevices[position].deviceId
        if (deviceId.isNullOrEmpty())
            return
        val deviceType = visibleDevices[position].deviceType
        val permissionStatus = visibleDevices[position].permissionStatus
        val deviceId1 = visibleDevices[position].deviceId
        // permissionStatus 0 gets the reusable UnbindDialog; any other value gets a CommonDialog
        // with delete and cancel buttons. Both dialogs end in deleteDevice.
        if (permissionStatus == 0) {
            if (progressDialog == null)
                progressDialog = UnbindDialog(mActivity)
            progressDialog?.show {
                deleteDevice(deviceType, permissionStatus, deviceId1!!)
            }
        } else {
            val unbindTips = mActivity!!.resources.getString(R.string.delete_device)
            val cancelStr = mActivity!!.resources.getString(R.string.Cancel)
            val unbindStr = mActivity!!.resources.getString(R.string.delete)

            CommonDialog.getOrCreate(mActivity)
                .setTitle("")
                .setContentAndColor(unbindTips, mActivity!!.resources.getColor(R.color.color_remove_title, null))
                .setCancelTextAndColor(cancelStr, mActivity!!.resources.getColor(R.color.personal_text_gray_color, null))
                .setConfirmTextAndColor(unbindStr, mActivity!!.resources.getColor(R.color.color_remove, null))
                .setListener(object : DialogActionListener {

                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        deleteDevice(deviceType, permissionStatus, deviceId1!!)
                    }
                })
                .show()
        }
    }

    private fun setupRecyclerView() {
        // Mode 0: horizontal layout with 8dp item spacing and a visible indicator. Other modes:
        // vertical layout with 12dp spacing and the indicator hidden but still taking space.
        if (0 == displayMode) {
            val itemDecoration = SpacingItemDecoration(ScreenUtils.dpToPx(getContext(), 8f), 0)
            recyclerView?.addItemDecoration(itemDecoration)
            circleIndicator?.visibility = View.VISIBLE
            val manager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false).apply {
                recycleChildrenOnDetach = true
            }
            recyclerView?.layoutManager = manager

        } else {
            val itemDecoration = SpacingItemDecoration(ScreenUtils.dpToPx(getContext(), 0f), ScreenUtils.dpToPx(mActivity, 12f))
            recyclerView?.addItemDecoration(itemDecoration)
            circleIndicator?.visibility = View.INVISIBLE
            val manager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false).apply {
                recycleChildrenOnDetach = true
            }
            recyclerView?.layoutManager = manager
        }
        recyclerView?.setHasFixedSize(true)
        recyclerView?.isNestedScrollingEnabled = false
        (recyclerView?.itemAnimator as androidx.recyclerview.widget.SimpleItemAnimator?)?.supportsChangeAnimations = false
        recyclerView?.itemAnimator = null
        deviceAdapter = DeviceListAdapter2(mActivity!!, visibleDevices, displayMode).also {
            recyclerView?.adapter = it
        }
        // The snap helper is attached in both modes, so a fling settles on one card at a time.
        androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(recyclerView)

        deviceAdapter?.apply {
            // A tap that opens the device page also records the tapped card as currentPosition.
            setJumpToLiveVideoListener { position, permissionStatus, babyVoicePermission, isMessage, settings ->
                currentPosition = position
                requestPermissionJumpDeviceHomePage(
                    position, permissionStatus, babyVoicePermission, isMessage, settings
                )
            }
            setOnItemChildLongClickListener { _, view, position ->
                handleItemChildLongClick(view, position)
            }
            setOnDeleteListener { position ->
                showDeleteConfirm(position)
            }
            // A null view from the adapter is ignored; otherwise the flag is treated as the card's
            // position.
            setMultiPlayListener { flag, view, isMessage ->
                if (view != null) {
                    handleDeviceItemAction(flag, view, isMessage)
                }
            }
        }
        // In mode 1, when a monitoring channel stops, that item is redrawn. Drag sorting is set up
        // only in this mode.
        if (displayMode == 1) {
            MonitorManager.instance.setStopListener {
                deviceAdapter?.refreshItem(it)
            }
            setupDragSort()
        }
    }

    private fun setupDragSort() {
        // compareValues orders null deviceSort values first, so devices without a sort value move
        // to the front of mData.
        val mData: MutableList<DeviceInfoEntity?>? = DeviceDbUtils.getAll(mActivity)
        mData?.sortWith { a, b -> compareValues(a?.deviceSort, b?.deviceSort) }
        val callback = DragItemCallback(deviceAdapter)
        callback.setDragScale(1f)
        callback.setDropScale(1f)
        // mData is the full database list in deviceSort order, not visibleDevices. Each drag step is
        // mirrored into it by device id, and the whole list is what gets saved as the sort order.
        callback.setOnDragListener(object : DragItemCallback.OnDragListener {
            override fun onMove(fromPosition: Int, toPosition: Int) {
                if (fromPosition == toPosition)
                    return

                // visibleDevices is swapped first. swapDeviceInList then reads the two ids already
                // swapped; exchanging the same two ids in mData gives the same result in either
                // order.
                Collections.swap(visibleDevices, fromPosition, toPosition)
                swapDeviceInList(mData!!, fromPosition, toPosition)
            }

            override fun onDragStart(position: Int) {
                // Drag starts stop all live channels, so no video plays while cards move.
                MonitorManager.instance.stopAll()
                deviceAdapter?.showDeleteOption(position)

            }

            override fun onDragEnd() {
                // The whole mData order is posted to the server once, when the drag ends, not at
                // each move.
                saveDeviceSort(mData!!)

                deviceAdapter?.notifyDataSetChanged()
            }
        })
        itemTouchHelper?.attachToRecyclerView(null)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper?.attachToRecyclerView(recyclerView)
    }

    /**
     * 获取宝宝状态
     */
    private fun getBabyStatus(entity: DeviceInfoEntity) {
        lifecycleScope.launch(Dispatchers.IO) {
            if (ServerConfig.isGroupFive(entity.deviceType)) {
                DeviceRequestParams.fetchTencentDeviceStatus(entity.p2pDeviceName, entity.productId) { babyState ->
                    onBabyStateLoaded(entity, babyState)
                }
            } else {
                DeviceStatusHelper.fetchDeviceStatus(entity.deviceId) { babyState, wifiStrength, wifiQuality ->
                    onWifiStateLoaded(entity, babyState, wifiStrength, wifiQuality)
                }
            }
        }
    }

    /**
     * The id is marked as loaded before the size check, so a status that is dropped here is still
     * not fetched again on the next scroll. The check compares the size with currentPosition, not
     * with this entity's own index.
     */
    private fun onBabyStateLoaded(entity: DeviceInfoEntity, babyState: Int) {
        statusLoadedIds.add(entity.deviceId)
        if (visibleDevices.size > currentPosition) {
            entity.babyState = babyState
            queryBabyMode(entity)
        }
    }

    private fun onWifiStateLoaded(
        entity: DeviceInfoEntity, babyState: Int, wifiStrength: String?, wifiQuality: String?
    ) {
        // The same rule as onBabyStateLoaded, plus the two WiFi fields, which are stored on the
        // same entity object before the mode query.
        statusLoadedIds.add(entity.deviceId)
        if (visibleDevices.size > currentPosition) {
            entity.babyState = babyState
            entity.wifiStrength = wifiStrength
            entity.wifiQuality = wifiQuality
            queryBabyMode(entity)
        }
    }

    /**
     * flag is the card's position in visibleDevices; any value outside the list is ignored. When
     * isMessage is true, live monitoring opens in place on that card; when it is false, that
     * card's channel and the watch timer stop.
     */
    private fun handleDeviceItemAction(flag: Int, view: View, isMessage: Boolean) {
        if (flag < 0 || flag >= visibleDevices.size)
            return

        val entity = visibleDevices[flag]

        if (isMessage) {
            // A permission JSON that calls for a refresh results in a non-sticky NeedRefresh
            // event.
            WatchTimeUtils.checkPermissionJson(entity.permissionSettings) {
                postNeedRefresh(it)
            }
            // For any permissionStatus other than 0, the share owner is notified under shareName.
            if (entity.permissionStatus != 0) {
                PushManager.pushNoticeShare(userUid, entity.deviceId, entity.shareName)
            }
            DeviceAccessUtils.accessDevice(
                mActivity, entity.deviceId, entity.deviceType, entity.originalUid
            )
            // The floating window closes only when it is playing this same device, so the two
            // never stream it at once.
            if (FloatWindowReceiver.getInstance().iotCamera?.deviceId == entity.deviceId) {
                FloatWindowReceiver.getInstance().closeWindow()
            }
            val mainActivity = mActivity
            if (mainActivity != null) {
                // If openMonitor throws, the user sees the P2P failure toast and the channel that
                // failed to open is stopped.
                try {
                    MonitorManager.instance.openMonitor(mainActivity, entity, flag, view)
                } catch (e: Exception) {
                    ToastUtil.show(
                        mainActivity,
                        mainActivity.resources.getString(R.string.tencent_device_p2p_info_failed)
                    )
                    MonitorManager.instance.stopChannel(flag)
                }
            }
        } else {
            MonitorManager.instance.stopChannel(flag)
            WatchTimeUtils.stopTimer()
        }
    }

    private fun postNeedRefresh(it: Boolean) {
        if (it) {
            EventBus.getDefault().post(
                KeyValueSlot("NeedRefresh", null)
            )
        }

    }

    /**
     * Closes any floating window, copies every field of the entity into a MyCamera, and sends it
     * with a bundle. For types 3, 5 and 9 the camera also goes out as a sticky EventBus event. The
     * page opened depends on deviceType; a type outside these cases and outside group five opens
     * nothing.
     */
    private fun openDeviceHome(
        position: Int, permissionStatus: Int, babyVoicePermission: Int, isMessage: Boolean, settings: String?
    ) {
        FloatWindowReceiver.getInstance().closeWindow()

        val deviceInfoEntity: DeviceInfoEntity = visibleDevices[position]

        val camera = MyCamera.CameraBuilder()
            .withUid(deviceInfoEntity.deviceName)
            .withUserName(deviceInfoEntity.uId)
            .withSdCardPath(deviceInfoEntity.originalUid)
            .withDeviceNickname(deviceInfoEntity.deviceId)
            .withIpAddress(deviceInfoEntity.tutkId)
            .withServerAddress(TutkConfig.account)
            .withServerName(
                ScreenUtils.generatePassword(
                    deviceInfoEntity.deviceId, deviceInfoEntity.tutkId
                )
            )
            .withOnlineStatus(deviceInfoEntity.deviceType)
            .withAccessCode(deviceInfoEntity.sceneName)
            .withColorMode(deviceInfoEntity.permissionStatus)
            .withSensorType(deviceInfoEntity.shareStatus)
            .withFrameRate(deviceInfoEntity.babyVoicePermission)
            .withDeviceModel(deviceInfoEntity.pushSwitch)
            .withDeviceSerial(deviceInfoEntity.nickname)
            .withExtraInfo(deviceInfoEntity.dateBirth)
            .withVendorInfo(deviceInfoEntity.bindTime)
            .withDeviceVersion(deviceInfoEntity.permissionReview)
            .withEncryptionKey(deviceInfoEntity.permissionControl)
            .withAuthToken(deviceInfoEntity.permissionPush)
            .withStoragePath(deviceInfoEntity.permissionSettings)
            .withVideoWidth(1)
            .withAlarmConfig(deviceInfoEntity.shareName)
            .build()

        val bundle = Bundle().apply {
            putParcelable("camera", camera)
            putBoolean("isMessage", isMessage)
            putInt("permissionStatus", permissionStatus)
            putInt("babyVoicePermission", babyVoicePermission)
            putString("deviceId", deviceInfoEntity.deviceId)
            putString("babyAge", babyBirthDate)
        }
        // Type 3 goes to the standard page. Type 5 goes to the pro page and type 9 to the second
        // pro page; both also carry the settings string.
        when (deviceInfoEntity.deviceType) {
            3 -> {
                openBabyCameraPage(bundle, camera!!, isMessage, false)
            }

            5 -> {
                bundle.putString("settings", settings)
                openBabyCameraPage(bundle, camera!!, isMessage, true)
            }

            9 -> {
                bundle.putString("settings", settings)
                openBabyProPage(bundle, camera!!, isMessage)
            }

            else -> {
                if (ServerConfig.isGroupFive(deviceInfoEntity.deviceType)) {

                    // Group-five devices get a separate IOTCamera built from the same entity, with
                    // three string arguments left empty, and a fresh bundle that has no "camera"
                    // parcel.
                    val camera = IOTCamera(
                        deviceInfoEntity.uId,
                        deviceInfoEntity.originalUid,
                        deviceInfoEntity.deviceId,
                        deviceInfoEntity.deviceName,
                        deviceInfoEntity.sceneName,
                        deviceInfoEntity.deviceType,
                        deviceInfoEntity.permissionStatus,
                        deviceInfoEntity.shareStatus,
                        deviceInfoEntity.babyVoicePermission,
                        deviceInfoEntity.pushSwitch,
                        deviceInfoEntity.nickname,
                        deviceInfoEntity.dateBirth,
                        deviceInfoEntity.bindTime,
                        deviceInfoEntity.permissionReview,
                        deviceInfoEntity.permissionControl,
                        deviceInfoEntity.permissionPush,
                        deviceInfoEntity.babyState,
                        deviceInfoEntity.babyMode,
                        deviceInfoEntity.permissionSpeak,
                        deviceInfoEntity.permissionSettings,
                        "",
                        "",
                        deviceInfoEntity.productId,
                        deviceInfoEntity.p2pDeviceName,
                        deviceInfoEntity.deviceSecrect,
                        "",
                        deviceInfoEntity.shareName
                    )
                    val bundle = Bundle()
                    bundle.putBoolean("isMessage", isMessage)
                    bundle.putBoolean("isFromMsgPush", false)
                    bundle.putInt("permissionStatus", permissionStatus)
                    bundle.putInt("babyVoicePermission", babyVoicePermission)
                    bundle.putString("deviceId", deviceInfoEntity.deviceId)
                    bundle.putString("babyAge", babyBirthDate)
                    bundle.putString("settings", settings)

                    // babyState is set to 1 on the camera before it is serialized with toString
                    // into the "IOT-CAMERA" bundle entry, whatever status the entity holds.
                    camera.setBabyState(1)

                    bundle.putString("IOT-CAMERA", camera.toString())
                    openDeviceHomeByType(bundle, deviceInfoEntity.deviceType)
                }
            }
        }
    }

    /**
     * The sticky event type depends on isMessage: KeyValueToken when it is true, KeyValueNode
     * otherwise. Because the event is sticky, the routed activity can still receive it after it
     * registers.
     */
    private fun openBabyProPage(bundle: Bundle, camera: MyCamera, isMessage: Boolean) {
        val eventBus: Any = if (isMessage) {
            KeyValueToken("camera", camera)
        } else {
            KeyValueNode("camera", camera)
        }

        EventBus.getDefault().postSticky(eventBus)

        ARouter.getInstance().build("/baby22/BabyPro2MainActivity")
            .with(bundle).navigation()
    }

    /**
     * Maps a group-five device type to its home activity; 34 and 38 share one. Any other type maps
     * to null, and then no navigation happens.
     */
    private fun openDeviceHomeByType(bundle: Bundle, deviceType: Int) {
        val clazz: Class<*>? = when (deviceType) {
            30 -> Baby2MainActivity::class.java
            31 -> Baby2PlusMainActivity::class.java
            32 -> BabyProTencentMainActivity::class.java
            33 -> Baby3MainActivity::class.java
            34,
            38 -> Baby2NewMainActivity::class.java

            37 -> Baby4MainActivity::class.java
            else -> null
        }

        clazz?.let {
            ActivityNavigator.startActivity(mActivity, it, bundle)
        }
    }


    /**
     * Both branches post the same sticky camera event and differ only in route: isPro chooses the
     * pro page over the standard page.
     */
    private fun openBabyCameraPage(bundle: Bundle, camera: MyCamera, isMessage: Boolean, isPro: Boolean) {
        if (isPro) {
            val eventBus: Any = if (isMessage) {
                KeyValueToken("camera", camera)
            } else {
                KeyValueNode("camera", camera)
            }

            EventBus.getDefault().postSticky(eventBus)

            ARouter.getInstance().build("/baby_pro/BabyProMainActivity")
                .with(bundle).navigation()
        } else {
            val eventBus: Any = if (isMessage) {
                KeyValueToken("camera", camera)
            } else {
                KeyValueNode("camera", camera)
            }

            EventBus.getDefault().postSticky(eventBus)

            ARouter.getInstance().build("/baby/BabyMainActivity")
                .with(bundle).navigation()
        }
    }

    /**
     * Nothing happens if microphone permission is denied. If any monitoring channel is active, all
     * channels are stopped and the page opens 600 ms later on the main thread; otherwise it opens
     * at once. The position is captured now and read again when the page opens.
     */
    private fun requestPermissionJumpDeviceHomePage(
        position: Int, permissionStatus: Int, babyVoicePermission: Int, isMessage: Boolean, settings: String?
    ) {

        PermissionHelper.requestMicrophone(mActivity!!) {
            if (it) {
                val channelCount = MonitorManager.instance.capacity
                if (channelCount > 0) {
                    MonitorManager.instance.stopAll()
                    // 等待正在播放的通道停止后再进入设备主页
                    lifecycleScope.launch(Dispatchers.Main) {
                        delay(600)
                        openDeviceHome(position, permissionStatus, babyVoicePermission, isMessage, settings)
                    }
                } else {
                    openDeviceHome(position, permissionStatus, babyVoicePermission, isMessage, settings)
                }
            }
        }
    }


    /**
     * On success, the unbind helper calls back with the device id, which is then removed from the
     * local lists and database.
     */
    private fun deleteDevice(deviceType: Int, permissionStatus: Int, deviceId: String) {
        DeviceUnbindHelper.unbindDevice(
            mActivity, permissionStatus, deviceType, deviceId, true
        ) {
            removeDeviceLocally(deviceId)
        }
    }

    /**
     * Stops live channels before the data is replaced. With devices, the list is shown, scrolled
     * back to currentPosition and sized for the mode; with none, the empty view replaces it.
     */
    private fun refreshList() {
        MonitorManager.instance.stopAll()
        if (visibleDevices.isNotEmpty()) {
            deviceAdapter?.setNewData(visibleDevices)
            updateAdapterData(currentPosition)
            recyclerView?.visibility = View.VISIBLE
            emptyView?.visibility = View.GONE
            recyclerView?.smoothScrollToPosition(currentPosition)
            updateRecycleView()
        } else {
            showEmptyView()
        }
    }

    override fun onCancel(dialogFragment: DialogFragment) {
        dialogFragment.dismiss()
    }

    /**
     * Only a confirmation whose type equals the add-baby-info string opens the baby info page,
     * with page_flag 6; its result goes to onAddBabyResult.
     */
    override fun onConfirm(dialogFragment: DialogFragment, type: String) {
        dialogFragment.dismiss()

        if (type == requireContext().getString(R.string.add_baby_info)) {
            val intent = Intent(mActivity, MyFragmentBabyInfoActivity::class.java)
            intent.putExtra("page_flag", 6)
            addBabyLauncher?.launch(intent)
        }
    }

    /**
     * 筛选宝宝
     */

    private fun filterDevices(position: Int) {
        // A nonzero displayMode shows every cached device sorted by deviceSort and queries each
        // status. Mode 0 filters per baby in a coroutine on the main thread.
        if (displayMode != 0) {
            // Sorting only runs when more than one device is cached.
            if (cachedDevices.size > 1) {
                cachedDevices.sortWith { a, b ->
                    compareValues(a.deviceSort, b.deviceSort)
                }
            }
            visibleDevices.clear()
            visibleDevices.addAll(cachedDevices)
            // Every device's status is requested at once, because the vertical list shows all
            // cards together.
            for (device: DeviceInfoEntity in visibleDevices) {
                getBabyStatus(device)
            }
            lifecycleScope.launch(Dispatchers.Main) {
                refreshList()
            }
        } else {
            lifecycleScope.launch(Dispatchers.Main) {
                filterUnbindDevice(position)
            }
        }
    }

    /**
     * Runs on the main thread. The result is the devices bound to the selected baby first, then
     * the devices bound to no other baby. Example: babies [B0 "d1,d2", B1 "d3"], cached
     * [d1,d2,d3,d4], position 0 gives [d1,d2,d4].
     */
    private fun filterUnbindDevice(position: Int) {
        // Copied so that moveBoundDevices can drop the selected baby without touching
        // babyInfoList. If the position is out of range or nothing is cached, the filter is
        // skipped and every cached device becomes visible.
        val changes = ArrayList(babyInfoList)
        // 清空已经存在的列表
        visibleDevices.clear()
        pendingDevices.clear()
        pendingDevices.addAll(cachedDevices)

        try {
            if (changes.size > position && pendingDevices.isNotEmpty()) {
                // The selected baby's deviceId may hold several ids joined by commas.
                val deviceId: String? = changes[position].deviceId
                if (!deviceId.isNullOrEmpty()) {
                    moveBoundDevices(deviceId, changes, position)
                }
                removeBoundDevices(changes)
            }
            visibleDevices.addAll(pendingDevices)
            // In this mode only the first card's status is fetched, and only once per selection,
            // since statusLoadedIds is cleared when the baby changes.
            if (visibleDevices.isNotEmpty() && !statusLoadedIds.contains(visibleDevices[0].deviceId)) {
                currentPosition = 0
                getBabyStatus(visibleDevices[0])
            }
            // The view update is posted to the main thread.
            lifecycleScope.launch(Dispatchers.Main) {
                refreshList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 将与当前宝宝绑定的设备从待选列表移到可见列表，并移除该宝宝的信息
     */
    private fun moveBoundDevices(
        deviceId: String, changes: ArrayList<BabyInfoListRes.BabyInfoListResDetail>, position: Int
    ) {
        // The set holds the selected baby's ids, taken from its comma-joined deviceId.
        val galraRaIds: MutableSet<String> =
            splitDeviceIds(deviceId).toMutableSet()
        val filterDevices = mutableListOf<DeviceInfoEntity>()

        // Matches keep the order of cachedDevices, not the order inside the id string: ids "d2,d1"
        // with cached [d1,d2] give [d1,d2].
        for (device in pendingDevices) {
            if (galraRaIds.contains(device.deviceId)) {
                filterDevices.add(device)
            }
        }

        // With no match, changes keeps the selected baby, and nothing is moved.
        if (filterDevices.isEmpty())
            return

        visibleDevices.addAll(filterDevices)
        pendingDevices.removeAll(filterDevices)

        galraRaIds.removeAll(filterDevices.map { it.deviceId }.toSet())

        // Dropping the selected baby leaves only the other babies in changes, so
        // removeBoundDevices filters by them.
        if (changes.size > position)
            changes.removeAt(position)
    }

    /**
     * 从待选列表中移除已绑定到其他宝宝的设备
     */
    private fun removeBoundDevices(changes: List<BabyInfoListRes.BabyInfoListResDetail>) {
        for (bean in changes) {
            // A baby whose deviceId is null is skipped.
            val deviceId: String = bean.deviceId ?: continue
            // Rebuilt for each baby; contains removes every matched id from this list while the
            // filter runs.
            val multiDevice: MutableList<String> =
                splitDeviceIds(deviceId).toMutableList()

            // Every pending device whose id belongs to this baby is dropped; devices bound to no
            // baby stay in the list.
            pendingDevices.removeAll { contains(deviceId, multiDevice, it) }
        }
    }

    /**
     * The indicator is not used in mode 1. With two or more cards it shows the given index; with
     * one card or none it is hidden.
     */
    private fun updateAdapterData(index: Int) {
        if (displayMode == 1) return

        if (visibleDevices.size > 1) {
            showIndicator(index)
        } else {
            circleIndicator?.visibility = View.INVISIBLE
        }
    }

    private fun updateRecycleView() {
        if (recyclerView != null) {
            // The cast requires the list to sit inside a ConstraintLayout; any other parent throws
            // here. Height wraps its content in mode 1 and is fixed at 200dp otherwise.
            val params = recyclerView!!.layoutParams as ConstraintLayout.LayoutParams
            params.height = if (displayMode == 1) ViewGroup.LayoutParams.WRAP_CONTENT
            else ScreenUtils.dpToPx(mActivity, 200f)

            recyclerView!!.layoutParams = params
        }
    }

    private fun showIndicator(index: Int) {
        circleIndicator?.setCurrentIndex(index, visibleDevices.size)
        circleIndicator?.visibility = View.VISIBLE
    }

    /**
     * 根据滚动进度更新指示器
     *
     * @param progress 滚动进度
     */
    private fun updateIndicator(progress: Float) {
        // The raw scroll ratio is converted by ScreenUtils.toProgress before the indicator gets
        // it.
        circleIndicator?.setProgress(ScreenUtils.toProgress(progress))
    }

    private fun showEmptyView() {
        recyclerView?.visibility = View.GONE
        circleIndicator?.visibility = View.INVISIBLE
        emptyView?.visibility = View.VISIBLE

        val contentTip = emptyView?.findViewById<TextView>(R.id.emptyContentTv)
        val contentTips = emptyView?.findViewById<TextView>(R.id.emptyTipsTv)

        // The empty view's two text fields are filled with the "no devices" title and tip each
        // time it is shown.
        contentTip?.text = mActivity!!.resources.getString(R.string.baby_not_devices)
        contentTips?.text = mActivity!!.resources.getString(R.string.baby_not_devices_tips)
    }

    private fun checkNewDevice() {
        // A GET request with the user id; a network failure is ignored without any message.
        val params = RequestParams.buildUserIdParams(userUid!!)
        OkHttp3Utils
            .getInstance()
            .getWithParams(ServerConfig.getServerPath("bind/baby/info/checkNewDevice", 0), UrlParamUtil.toDataMap(params),
                object : HttpCallback<CheckNewDeviceBean>() {
                    override fun onFailure(call: Call, e: IOException) {
                    }

                    override fun onSuccess(data: CheckNewDeviceBean) {
                        if (data == null) {
                            ToastUtil.show(
                                mActivity, requireContext().resources.getString(R.string.failed_to_get_data)
                            )
                            return
                        }
                        // Any is_success value other than 1 ends quietly, with no toast.
                        if (1 != data.is_success) return

                        if (data.data.isPopup) {
                            val dataBean: CheckNewDeviceBean.DataBean = data.data
                            showNewDeviceNoticeDialog(dataBean)
                        }
                    }
                })
    }

    private fun showNewDeviceNoticeDialog(bean: CheckNewDeviceBean.DataBean) {
        // The dialog appears only while the activity is alive and this fragment is visible. It
        // cannot be cancelled, and this fragment receives its onConfirm and onCancel calls.
        if (com.blankj.utilcode.util.ActivityUtils.isActivityAlive(mActivity) && fragmentVisible) {
            newDeviceDialog = AddBabyInfoDialog(mActivity!!, 5, bean)
            newDeviceDialog?.isCancelable = false
            newDeviceDialog?.setListener(this)
            newDeviceDialog?.show(
                getFragmentManagerSafe(), "homeNotice"
            )
        }
    }

    /**
     * 时间轴
     */
    private fun showTimeDiary() {
        // A new diary fragment is created on each call and put into its container with
        // commitAllowingStateLoss, so the transaction does not throw after the state has been
        // saved.
        timeDiaryFragment = TimeDiaryFragment()
        getFragmentManagerSafe()?.beginTransaction()?.let { transaction ->
            transaction.setPrimaryNavigationFragment(null)
            timeDiaryFragment?.let {
                if (it.isAdded) {
                    transaction.show(it).commitAllowingStateLoss()
                } else {
                    transaction.add(R.id.timeDiaryFragmentContainer, it).commitAllowingStateLoss()
                }
            }
        }
    }

    private fun removeTimeDiary() {
        // The reference is cleared only when a fragment manager was available to start the
        // transaction.
        getFragmentManagerSafe()?.beginTransaction()?.let { transaction ->
            val fragment = timeDiaryFragment
            if (fragment != null && fragment.isAdded) {
                transaction.remove(fragment).commitAllowingStateLoss()
            }
            timeDiaryFragment = null
        }
    }

    private fun queryBabyMode(entity: DeviceInfoEntity) {
        // Second step after a status fetch: the main settings supply the baby mode, which
        // onBabyModeLoaded stores.
        DeviceStatusHelper.fetchMainSettings(entity.deviceId) { babyState, babyMode, capability ->
            onBabyModeLoaded(entity, babyState, babyMode, capability)
        }
    }

    /**
     * Reads aiMode from the babyMode JSON, keeping the current value when the key is missing:
     * {"aiMode":2} sets 2 and {} changes nothing. The entity is then saved to the database, and
     * its card is redrawn on the main thread if it is still in visibleDevices. A parse error skips
     * both the save and the redraw.
     */
    private fun onBabyModeLoaded(
        entity: DeviceInfoEntity, babyState: Int, babyMode: String?, capability: String?
    ) {
        try {
            if (!babyMode.isNullOrEmpty()) {
                val json = JSONObject(babyMode)
                entity.babyMode = json.optInt("aiMode", entity.babyMode)
            }
            DeviceDbUtils.update(mActivity, entity)
            val index = visibleDevices.indexOf(entity)
            lifecycleScope.launch(Dispatchers.Main) {
                if (index >= 0) {
                    deviceAdapter?.refreshItem(index)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Finds both devices in the full list by id and swaps them there. If either is missing, the
     * list stays as it is. Example: visible [a,b], full [x,a,y,b], swap 0 and 1 gives full
     * [x,b,y,a].
     */
    private fun swapDeviceInList(list: MutableList<DeviceInfoEntity?>, fromPos: Int, toPos: Int) {
        val fromDevice = visibleDevices[fromPos]
        val toDevice = visibleDevices[toPos]

        val fromIndex = list.indexOfFirst { it?.deviceId == fromDevice.deviceId }
        val toIndex = list.indexOfFirst { it?.deviceId == toDevice.deviceId }

        if (fromIndex != -1 && toIndex != -1)
            Collections.swap(list, fromIndex, toIndex)
    }

    /**
     * 保存设备排序
     */
    private fun saveDeviceSort(data: List<DeviceInfoEntity?>) {
        val deviceId = joinDeviceIds(data)
        val url = ServerConfig.getServerPath("bind/bind/deviceSort", 0)
        val params = RequestParams.buildDeviceIdsParams(userUid!!, deviceId)
        val requestBody = UrlParamUtil.toDataMap(params)

        OkHttp3Utils.getInstance()
            .post(url, requestBody, object : HttpCallback<BaseBean>() {
                override fun onFailure(call: Call, e: IOException) {

                }

                override fun onSuccess(data: BaseBean) {
                    if (data != null && data.is_success == 1) {
                        deviceAdapter?.setNewData(visibleDevices)
                    }
                }
            })
    }

    private fun joinDeviceIds(data: List<DeviceInfoEntity?>): String {
        // Null entries and null ids are skipped, and ",," separates the rest: [a, null, b] becomes
        // "a,,b".
        return data.mapNotNull { it?.deviceId }.joinToString(",,")
    }

    /**
     * Only a device still present in cachedDevices is deleted from the database here. The list is
     * rebuilt for baby 0 in every case.
     */
    private fun removeDeviceLocally(deviceId: String) {
        // NeedRefresh is posted first, whether or not the device is found in the local lists.
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
        val device = cachedDevices.find { it.deviceId == deviceId }

        device?.let {
            cachedDevices.remove(it)
            pendingDevices.remove(it)
            DeviceDbUtils.delete(mActivity, it)
        }
        filterDevices(0)
    }

    /**
     * Only a result whose extras have isUpdate set to true posts the sticky NeedFreshBabyInfo
     * event; any other result is ignored.
     */
    private fun onAddBabyResult(result: ActivityResult) {
        result.data?.extras?.let { extras ->
            if (extras.getBoolean("isUpdate")) {
                EventBus.getDefault().postSticky(
                    KeyValueSlot("NeedFreshBabyInfo", null)
                )
            }
        }
    }

    /**
     * The comma case compares the item id with each entry of the joined string.
     * Example: "a1,b2" matches an item whose id is "b2", and "b2" is then dropped from
     * multiDevice. Without a comma, only an exact id match counts.
     */
    private fun contains(deviceId: String, multiDevice: MutableList<String>, item: DeviceInfoEntity): Boolean {
        if (deviceId.contains(",")) {
            val itemDeviceId = item.deviceId
            if (splitDeviceIds(deviceId).contains(itemDeviceId)) {
                multiDevice.remove(item.deviceId)
                return true
            }
        }
        return deviceId == item.deviceId
    }

    /**
     * The id string is split on each single comma, so "a,,b" gives ["a", "", "b"] and an empty
     * string gives [""].
     */
    private fun splitDeviceIds(deviceId: String): List<String> {
        return if (deviceId.contains(",")) {
            deviceId.split(",")
        } else {
            listOf(deviceId)
        }
    }

    /**
     * Sets the baby list. The fragment framework recreates fragments through the no-argument
     * constructor, which leaves babyInfoListRes unset, so every reader checks isInitialized first.
     */
    constructor(
        babyInfoListRes: BabyInfoListRes
    ) : this() {
        this.babyInfoListRes = babyInfoListRes
    }

}
