/*
 * Shows a device's enlightenment catalogue as a row of tabs above a single RecyclerView, and lets
 * the user send a leaf item to a printer. Argument loading fetches the top-level directories,
 * builds the tabs, selects the first and triggers a refresh. Each refresh or load-more then goes
 * through loadContent, which uses the tab's childCount to choose between an unpaged grid of
 * sub-categories and a paged staggered list of printable items. Both modes share one RecyclerView
 * and swap its layout manager, decoration and lazily created adapter, while gridItems and
 * staggeredItems hold the rows. Printing picks a device, creates a print record over HTTP, then
 * opens a popup whose print action sends the record id over BLE or MQTT; a finished BLE write or
 * the popup's last callback reopens the main screen.
 */
package com.bridarex.magicbox.ui.activity

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import ble.BleConnectionManager
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SizeUtils
import com.hjq.bar.TitleBar
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.core.BasePopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.AppConfig
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.app.bindView
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.EnlightenmentData
import com.bridarex.magicbox.data.EnlightenmentItemData
import com.bridarex.magicbox.data.PrintCreateReqData
import com.bridarex.magicbox.data.PrintImageType
import com.bridarex.magicbox.data.PrintImageTypeQy
import com.bridarex.magicbox.data.PrintRecordCreateNotifyDevice
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.adapter.MagicBoxEnlightenmentCardAdapter
import com.bridarex.magicbox.ui.adapter.MagicBoxEnlightenmentCardPrintAdapter
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintPhoto
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintSelectDevice
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import com.bridarex.mqtt.aliyun.magicbox.AliyunMqtt
import response.ResponseChecker
import ext.TitleBarStyler
import coroutine.withIo
import coroutine.withUi
import ui.common.SpacingItemDecoration
import resource.ResourceUtils
import ext.ViewUtils
import ble.GattListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ui.drawable.TitleBarAction

class MagicBoxEnlightenmentActivity : BaseMagicBoxActivity() {

  companion object {
    /**
     * The DeviceData, which may be null, is stored under "deviceData", the same key loadArguments
     * reads back.
     */
    fun start(data: DeviceData?) {
      val args = Bundle()
      args.putSerializable("deviceData", data)
      IntentHelper.startActivityWithExtras(args, MagicBoxEnlightenmentActivity::class.java)
    }
  }

  private val titleBarRef by bindView<TitleBar>(R.id.titleBar)
  private val tabScrollRef by bindView<View>(R.id.tabScrollView)
  private val tabContainerRef by bindView<LinearLayout>(R.id.tabContainer)
  private val refreshLayoutRef by bindView<SmartRefreshLayout>(R.id.smartRefreshLayout)
  private val stateLayoutRef by bindView<StateLayout>(R.id.stateLayout)
  private val cardRecyclerRef by bindView<RecyclerView>(R.id.enlightenmentCardRV)

  private var cardAdapter: MagicBoxEnlightenmentCardAdapter? = null
  private var printAdapter: MagicBoxEnlightenmentCardPrintAdapter? = null
  /**
   * tabs holds the directories returned for parentId 0, and each one becomes a tab view.
   */
  private var tabs = mutableListOf<EnlightenmentData>()
  /**
   * Both lists are cleared and refilled in place, never reassigned, and the adapters' click
   * listeners index them by position.
   */
  private var gridItems = mutableListOf<EnlightenmentData>()
  private var staggeredItems = mutableListOf<EnlightenmentItemData>()
  /**
   * pageNo is the 1-based page of the staggered list; it is reset on refresh and advanced on
   * load-more.
   */
  private var pageNo = 1
  private var selectedTab: EnlightenmentData? = null
  private var device: DeviceData? = null

  /**
   * The popup reference lets the BLE write callback dismiss it; printPending and printPayload
   * carry the BLE print request until the GATT services are ready.
   */
  private var popupView: BasePopupView? = null
  private var printPending = false
  private var printPayload: String = ""

  override fun getLayoutId(): Int = R.layout.magic_box_enlightenment_activity

  override fun loadArguments() {
    // If no extra was stored, device stays null.
    device = args?.getSerializable("deviceData") as DeviceData?
    loadEnlightenmentTab()
  }

  override fun initViews() {
    rootView?.let { ViewUtils.paddingStatusBar(it) }
    refreshLayoutRef?.let { ViewUtils.paddingNavigationBar(it) }
    titleBarRef?.let { TitleBarStyler.applyStyle(it) }
    titleBarRef?.setOnTitleBarListener(object : TitleBarAction {
      override fun onLeftClick(titleBar: TitleBar?) {
        super.onLeftClick(titleBar)
        onBackClick()
      }
    })
    setupRefreshListeners()
    initDefaultStyle()
  }

  private fun setupRefreshListeners() {
    refreshLayoutRef?.setEnableRefresh(true)
    // Load-more stays off until a leaf tab returns a full page of 20 items.
    refreshLayoutRef?.setEnableLoadMore(false)

    // pull to refresh
    refreshLayoutRef?.setOnRefreshListener {
      // Does nothing while selectedTab is null, that is, until the tab list has loaded.
      selectedTab?.let { loadContent(it, isLoadMore = false) }
    }

    // load next page
    refreshLayoutRef?.setOnLoadMoreListener {
      selectedTab?.let { loadContent(it, isLoadMore = true) }
    }
  }

  private fun initDefaultStyle() {
    switchListStyle(ListStyle.GRID_2)
  }

  private fun buildTabViews() {
    // Clears the old tab views so a rebuild does not duplicate them; an empty tab list leaves the
    // row empty.
    tabContainerRef?.removeAllViews()
    if (tabs.isEmpty()) return

    tabs.forEachIndexed { index, tab ->
      val tv = createTabView(tab.name, index == 0).apply {
        tag = tab
        setOnClickListener {
          val data = it.tag as EnlightenmentData
          if (data.childCount > 0) {
            selectTab(data, ListStyle.GRID_2)
          } else {
            selectTab(data, ListStyle.STAGGERED_2)
          }
        }
      }
      tabContainerRef?.addView(tv)
    }
  }

  private fun loadEnlightenmentTab(parentId: Int = 0) {
    lifecycleScope.launch {
      withIo {
        // A null or failed response returns early, so tabs keeps its old contents and no tab views
        // are built.
        MagicBoxHttpUtils.enlightenmentDirList(parentId)?.let { resp ->
          if (!ResponseChecker.isSuccess(resp)) return@let
          tabs.clear()
          tabs.addAll(resp.data)

          withUi {
            if (tabs.isNotEmpty()) {
              buildTabViews()
              selectedTab = tabs.first()
              // autoRefresh fires the refresh listener, which calls loadContent for the selected
              // tab. This is how the first content load happens.
              refreshLayoutRef?.autoRefresh()
            }
          }
        }
      }
    }
  }

  // Tabs with children show a grid of sub categories, leaf tabs show printable items
  private fun loadContent(tabData: EnlightenmentData, isLoadMore: Boolean) {
    // isLoadMore is passed on only for leaf tabs; the sub-category grid is loaded in one request.
    if (tabData.childCount > 0) {
      loadEnlightenmentTabContent(tabData.id)
    } else {
      loadEnlightenmentDirContent(tabData.id, isLoadMore)
    }
  }

  private fun loadEnlightenmentTabContent(parentId: Int) {
    // Load-more is turned off here so that paging left enabled by an earlier leaf tab cannot
    // trigger on this grid.
    refreshLayoutRef?.setEnableLoadMore(false)
    lifecycleScope.launch {
      withIo {
        MagicBoxHttpUtils.enlightenmentDirList(parentId)?.let { resp ->
          if (!ResponseChecker.isSuccess(resp)) {
            withUi {
              refreshLayoutRef?.finishRefresh(false)
              stateLayoutRef?.showEmpty()
            }
            return@let
          }

          withUi {
            gridItems.clear()
            gridItems.addAll(resp.data)
            refreshLayoutRef?.finishRefresh(true)
            if (gridItems.isNotEmpty()) {
              stateLayoutRef?.showContent()
            } else {
              stateLayoutRef?.showEmpty()
            }

            // The style is switched on every load so that moving from a leaf tab back to a parent
            // tab restores the grid layout and adapter.
            switchListStyle(ListStyle.GRID_2)
            cardAdapter?.setNewData(gridItems)
          }
        }
      }
    }
  }

  private fun loadEnlightenmentDirContent(dirId: Int, isLoadMore: Boolean) {
    // On refresh the page goes back to 1; on load-more it advances before the request. For
    // example, after pages 1 and 2 pageNo is 2, a load-more asks for page 3, and a failed request
    // sets it back to 2 so the next attempt retries page 3.
    if (isLoadMore) pageNo++ else pageNo = 1
    lifecycleScope.launch {
      withIo {
        val result = MagicBoxHttpUtils.enlightenmentDirContent(dirId, pageNo, 20)
        // A null result only stops the spinner; the list and the empty state are left as they
        // were.
        if (result == null) withUi {
          if (isLoadMore) {
            pageNo--
            refreshLayoutRef?.finishLoadMore(false)
          } else {
            refreshLayoutRef?.finishRefresh(false)
          }
        }
        result?.let { resp ->
          withUi {
            // The refresh or load-more spinner is finished with the response's success flag.
            if (isLoadMore) refreshLayoutRef?.finishLoadMore(ResponseChecker.isSuccess(resp))
            else refreshLayoutRef?.finishRefresh(ResponseChecker.isSuccess(resp))
          }

          if (ResponseChecker.isSuccess(resp)) {
            withUi {
              // A refresh replaces the list, while a load-more appends to it.
              if (!isLoadMore) staggeredItems.clear()
              staggeredItems.addAll(resp.data.list)
              // a full page means there may be more to load
              refreshLayoutRef?.setEnableLoadMore(resp.data.list.size == 20)
              if (staggeredItems.isEmpty()) {
                stateLayoutRef?.showEmpty()
              } else {
                stateLayoutRef?.showContent()
              }

              switchListStyle(ListStyle.STAGGERED_2)
              printAdapter?.setNewData(staggeredItems)
            }
          } else {
            withUi {
              // For an unsuccessful response the empty state replaces the list, even if earlier
              // pages were already shown.
              if (pageNo == 1) refreshLayoutRef?.finishRefresh(false) else refreshLayoutRef?.finishLoadMore(false)
              stateLayoutRef?.showEmpty()
            }
            if (isLoadMore) pageNo--
          }
        }
      }
    }
  }

  private fun switchListStyle(style: ListStyle) {
    // Old decorations are removed first because this runs on every load, and spacing would
    // otherwise build up.
    cardRecyclerRef?.let { rv ->
      clearItemDecorations(rv)
    }
    when (style) {
      ListStyle.GRID_2 -> {
        cardRecyclerRef?.layoutManager = GridLayoutManager(this, 2)
        cardRecyclerRef?.addItemDecoration(
          SpacingItemDecoration(SizeUtils.dp2px(18f), SizeUtils.dp2px(9f))
        )
        // The grid adapter is created once and reused; tapping a card opens the card screen for
        // that sub-category.
        if (cardAdapter == null) {
          cardAdapter = MagicBoxEnlightenmentCardAdapter(gridItems).apply {
            setOnItemClickListener { _, _, position ->
              MagicBoxEnlightenmentCardActivity.start(device, gridItems[position])
            }
          }
        }
        cardRecyclerRef?.adapter = cardAdapter
      }

      ListStyle.STAGGERED_2 -> {
        cardRecyclerRef?.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        cardRecyclerRef?.addItemDecoration(
          SpacingItemDecoration(SizeUtils.dp2px(9f), SizeUtils.dp2px(9f))
        )
        // The print adapter is created once. Tapping an item opens the preview with the whole list
        // and its position, and the print button opens a device picker whose choice is passed to
        // createRaw with that item.
        if (printAdapter == null) {
          printAdapter = MagicBoxEnlightenmentCardPrintAdapter(staggeredItems).apply {
            setOnItemClickListener { _, _, position ->
              MagicBoxEnlightenmentImagePreviewActivity.start(device, staggeredItems, position)
            }
            setOnItemChildClickListener { _, view, position ->
              when (view.id) {
                R.id.itemPrintTv -> {
                  XPopupMagicBoxPrintSelectDevice.show(
                    this@MagicBoxEnlightenmentActivity,
                    false,
                    { deviceData: DeviceData ->
                      createRaw(deviceData, staggeredItems[position])
                    }
                  )
                }
              }
            }
          }
        }
        cardRecyclerRef?.adapter = printAdapter
      }
    }
  }

  private fun clearItemDecorations(recyclerView: RecyclerView) {
    // Removing index 0 until the count reaches zero clears every decoration.
    while (recyclerView.itemDecorationCount > 0) {
      recyclerView.removeItemDecorationAt(0)
    }
  }

  /**
   * Marks the matching tab by id and recolours the others. The refresh it starts loads the tab's
   * content through the refresh listener.
   */
  private fun selectTab(tab: EnlightenmentData, style: ListStyle) {
    selectedTab = tab

    for (i in 0 until (tabContainerRef?.childCount ?: 0)) {
      // Children that are not TextViews, or have no EnlightenmentData tag, are skipped.
      val child = tabContainerRef?.getChildAt(i) as? TextView
      val data = child?.tag as? EnlightenmentData
      if (data != null) {
        val selected = data.id == tab.id
        child.isSelected = selected
        if (selected) {
          child.setTextColor(Color.parseColor("#9B8574"))
        } else {
          child.setTextColor(ResourceUtils.getColor(R.color.basis_gray))
        }
      }
    }

    refreshLayoutRef?.autoRefresh()
  }

  /**
   * Builds a wrap-content tab with padding and an 8dp end margin, using the same two text colours
   * as selectTab so the starting state matches later changes.
   */
  fun createTabView(label: String, selected: Boolean): TextView {
    return TextView(mContext).apply {
      text = label
      textSize = 14f
      gravity = Gravity.CENTER
      setPadding(
        SizeUtils.dp2px(16f), SizeUtils.dp2px(6f),
        SizeUtils.dp2px(16f), SizeUtils.dp2px(6f)
      )
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        marginEnd = SizeUtils.dp2px(8f)
      }
      isSelected = selected
      if (selected) {
        setTextColor(Color.parseColor("#9B8574"))
      } else {
        setTextColor(ResourceUtils.getColor(R.color.basis_gray))
      }
      setBackgroundResource(R.drawable.shape_tab_bg_selector)
    }
  }

  private fun returnWithDevice() {
    // Opens the main screen with a copy of the device, or null if there is none, then closes this
    // screen.
    MagicBoxMainActivity.start(device?.copy())
    finish()
  }

  /**
   * This callback is registered only when the BLE print path is chosen, and it is removed in
   * onDestroy. It acts on just two events: services ready and write status.
   */
  private val mBluetoothCallback = object : GattListener {
    override fun onConnectStart() {}
    override fun onDataReceived(bs: ByteArray?, write: Boolean, characteristic: BluetoothGattCharacteristic?) {}
    override fun onWriteDataStatus(bs: ByteArray?, isWrite: Boolean) {
      // After a successful write it waits 2000 ms, then dismisses the popup and leaves the screen.
      if (isWrite) {
        lifecycleScope.launch {
          delay(2000)
          withUi {
            popupView?.dismiss()
            returnWithDevice()
          }
        }
      }
    }
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int) {}
    override fun onReadRssi(rssi: Int) {}
    override fun onConnectionStateChanged(newState: Int, status: Int) {}
    override fun onServicesReady(characteristic: BluetoothGattCharacteristic?) {
      // connect is started in showPrintPopup, and the payload is written only once services are
      // reported ready. The payload is the JSON of the print record id.
      if (printPending) {
        BleConnectionManager.writeData(printPayload.toByteArray())
      }
    }
  }

  /**
   * BLE is disconnected and closed here whether or not a BLE print was started.
   */
  override fun onDestroy() {
    super.onDestroy()
    BleConnectionManager.removeCallback(mBluetoothCallback)
    BleConnectionManager.disconnect()
    BleConnectionManager.close()
  }

  private fun createRaw(deviceData: DeviceData, enlightenmentData: EnlightenmentItemData) {
    // The loading indicator is hidden on both the null path and the response path.
    showLoading()
    lifecycleScope.launch {
      withIo {
        // The request is built from the chosen device id, the current user, a title string, fixed
        // image type values and the item's URL, with the remaining fields null or 0.
        val req = PrintCreateReqData(
          deviceData.deviceId,
          AppConfig.getUserId(),
          ResourceUtils.getString(R.string.device_print_for_enlightenment),
          PrintImageType.MEMO.value,
          PrintImageTypeQy.WONDERSOME_MOMENT.value,
          null,
          enlightenmentData.url,
          null,
          0,
          null,
          null
        )

        val result = MagicBoxHttpUtils.createRaw(req)
        if (result == null) withUi { hideLoading() }
        result?.let { resp ->
          hideLoading()
          if (ResponseChecker.isSuccess(resp)) {
            withUi {
              // The id of the created record becomes the rawPrintId that both print paths send.
              showPrintPopup(deviceData, resp.data.id.toString(), enlightenmentData)
            }
          } else {
            // On failure the server's message is shown and no popup opens.
            ToastUtil.showDefault(mContext, resp.message)
          }
        }
      }
    }
  }

  private fun showPrintPopup(
    deviceData: DeviceData,
    rawPrintId: String,
    printData: EnlightenmentItemData,
  ) {
    // The MQTT client may be null; it is passed to the popup as is.
    val mqtt: AliyunMqtt? = AliyunMqttApplication.getInstance().mqttClient
    // The lambda that calls createRaw repeats record creation for the same device and item, and
    // the last lambda leaves through returnWithDevice.
    popupView = XPopupMagicBoxPrintPhoto.show(
      this,
      mqtt,
      "",
      printData.url,
      deviceData.deviceId,
      true,
      {
        // 1: print over BLE, 2: print over MQTT
        when (deviceData.printMethodFlag) {
          // BLE path: the payload is stored and the callback registered before connect, so
          // onServicesReady can send the payload.
          1 -> {
            printPayload = GsonUtils.toJson(PrintRecordCreateNotifyDevice(rawPrintId))
            printPending = true
            BleConnectionManager.addCallback(mBluetoothCallback)
            BleConnectionManager.connect(deviceData.printBleDevice?.device)
          }

          // MQTT path: the command is sent only if a client exists and is connected, and its
          // returned message goes to the popup. Flag values other than 1 or 2 do nothing.
          2 -> {
            val m = AliyunMqttApplication.getInstance().mqttClient
            if (m != null && m.isConnected()) {
              val msg: String = m.sendPrintCommand(deviceData.deviceId, rawPrintId)
              XPopupMagicBoxPrintPhoto.onPrintSent(msg)
            } else {
              ToastUtil.showDefault(ResourceUtils.getString(R.string.print_mqtt_error))
            }
          }
        }
      },
      {},
      { createRaw(deviceData, printData) },
      { returnWithDevice() }
    )
  }
}
