/*
 * Lists the accounts a device is shared with and lets the owner add or remove shares. The device
 * id, name and type arrive as intent extras. Every onResume and every pull-to-refresh calls
 * loadShareList, whose success callback refills dataList, rebuilds the adapter and switches
 * between the list and an empty view that is inflated on first use. The add button stays disabled
 * until a successful load, and again whenever five or more shares exist. Removal runs
 * pushUnbindNotice and then deleteShare behind a loading indicator, which the failure and response
 * callbacks hide.
 */
package com.bridarex.device_share.activity

import device.share.adapter.DeviceShareManageAdapter
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import share2.DeviceShareApi
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device_share.R
import com.bridarex.device_share.data.ShareNewManageData
import ui.common.SpacingItemDecoration
import listener.DialogActionListener
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

/**
 * The SmartRefreshLayout reports pull-to-refresh through onRefresh, and the add button's clicks
 * are routed to this activity's onClick.
 */
class DeviceShareManageActivity : BaseActivity2(), OnRefreshListener {

    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var addShareView: TextView? = null
    private var emptyView: View? = null

    private var deviceId: String? = null
    private var deviceName: String? = null
    /**
     * Stays 0 when the extra is missing, and resolveDeviceMode(0) yields mode 0.
     */
    private var deviceType = 0
    private var adapter: DeviceShareManageAdapter? = null

    /**
     * The adapter is built on this same list, and the item-click and delete callbacks index
     * straight into it, so positions refer to this list.
     */
    private val dataList = mutableListOf<ShareNewManageData.DataBean>()

    private fun launchPage(c: Class<*>, bundle: Bundle?) {
        ActivityNavigator.startActivity(this, c, bundle)
    }

    override fun getLayoutId(): Int = R.layout.activity_device_share_manage

    /**
     * Without extras deviceId stays null, which makes loadShareList return early and leaves the
     * screen unloaded.
     */
    override fun onPostInit() {
        intent?.extras?.let {
            deviceId = it.getString("deviceId")
            deviceName = it.getString("deviceName")
            deviceType = it.getInt("deviceType", 0)
        } ?: return
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout?>(R.id.titleLayout)?.apply {
            setLeftImageResource(R.drawable.titlebar_back_black)
            setMiddleText(mContext.getText(R.string.device_share))
            setOnLeftViewClickListener(::onLeftBackClick)
        }
        // Only pull-to-refresh is enabled, because the whole share list comes back in one request.
        refreshLayout = findViewById<SmartRefreshLayout?>(R.id.refreshLayout)?.apply {
            setEnableRefresh(true)
            setEnableLoadMore(false)
            setOnRefreshListener(this@DeviceShareManageActivity)
        }
        recyclerView = findViewById(R.id.recyclerView)
        addShareView = findViewById(R.id.addShare)
        addShareView?.setOnClickListener(this)
        // The add button starts disabled and half transparent; only onShareListLoaded with a
        // success status enables it.
        addShareView?.isClickable = false
        addShareView?.alpha = 0.5f
    }

    private fun onLeftBackClick(view: View?) {
        // Reports RESULT_OK to the caller before closing.
        setResult(RESULT_OK)
        finish()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadShareList()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.addShare -> {
                // Mode 0 first asks the user to choose between two share options and passes the
                // chosen position on; mode 2 skips the dialog and opens the account screen with
                // position 2.
                when (resolveDeviceMode(deviceType)) {
                    0, 1 -> {
                        val appDefaultShare = DialogFactory.getInstance()
                        val title = resources.getString(R.string.simcam_account_share_tips_title)
                        val titleLeft =
                            resources.getString(R.string.simcam_account_share_tips_first_title)
                        val titleRight =
                            resources.getString(R.string.simcam_account_share_tips_second_title)
                        val cloudContent =
                            resources.getString(R.string.simcam_account_share_tips_first_content)
                        val localContent =
                            resources.getString(R.string.simcam_account_share_tips_second_content)
                        // The callback's second argument is the index of the item the user picked,
                        // and it becomes the "position" extra in openSetAccount.
                        appDefaultShare.createTwoItemDialog(
                            this,
                            title,
                            titleLeft,
                            titleRight,
                            cloudContent,
                            localContent,
                            "0"
                        ) { _, position, _ ->
                            openSetAccount(position)
                        }.show()
                    }

                    2, 3 -> {
                        val bundle = Bundle()
                        bundle.putInt("position", 2)
                        bundle.putString("deviceId", deviceId)
                        bundle.putString("deviceName", deviceName)
                        bundle.putInt("deviceType", deviceType)
                        bundle.putInt("permissionVersion", resolveDeviceMode(deviceType))
                        launchPage(DeviceShareSetAccountActivity::class.java, bundle)
                    }
                }
            }
        }
    }

    /**
     * Builds the same bundle as the mode-2 branch, except that position comes from the dialog
     * choice.
     */
    private fun openSetAccount(i: Int) {
        val bundle = Bundle()
        bundle.putInt("position", i)
        bundle.putString("deviceId", deviceId)
        bundle.putString("deviceName", deviceName)
        bundle.putInt("deviceType", deviceType)
        bundle.putInt("permissionVersion", resolveDeviceMode(deviceType))
        launchPage(DeviceShareSetAccountActivity::class.java, bundle)
    }

    /**
     * Reloading here makes changes from the set-account or edit-permission screens show up when
     * the user returns.
     */
    override fun onResume() {
        super.onResume()
        loadShareList()
    }

    /**
     * 删除分享
     */
    fun requestRemoveShare(uId: String, deviceId: String, pos: Int) {
        // Blank ids end the request before the loading indicator is shown, so nothing needs
        // hiding.
        if (deviceId.isEmpty() || uId.isEmpty()) return
        showLoading()
        // This notice is the first step; removeShare runs only from its success callback, and its
        // failure just hides the loading indicator.
        DeviceShareApi.pushUnbindNotice(
            uId,
            deviceId,
            { onRemoveConfirmed(uId, deviceId, pos) },
            ::onRemoveFailed
        )
    }

    private fun onRemoveConfirmed(
        uId: String,
        deviceId: String,
        pos: Int
    ) {
        removeShare(uId, deviceId, pos)
    }

    private fun onRemoveFailed() {
        hideLoading()
    }

    private fun loadShareList() {
        // A null or empty id sends no request, so a pull-to-refresh started then is never finished
        // by either callback.
        if (deviceId.isNullOrEmpty()) return
        val ownerDevId = deviceId ?: return
        DeviceShareApi.getShareManage(
            this,
            ownerDevId,
            ::onShareListLoaded,
            ::onShareListFailed
        )
    }

    private fun onShareListLoaded(shareNewManageBean: ShareNewManageData) {
        // The refresh spinner is finished before the status is checked, so it stops whatever the
        // server returned.
        refreshLayout!!.finishRefresh(true)
        // A 500713 status routes to the login screen; any status other than 1 leaves the current
        // list and button state untouched.
        if (500713 == shareNewManageBean.is_success) {
            Router.jumpToLogin(mContext, true, true)

        } else if (1 == shareNewManageBean.is_success) {

            dataList.clear()
            // Null data leaves the list empty, which leads to the empty state below.
            shareNewManageBean.data?.let { dataList.addAll(it) }

            addShareView?.isClickable = true
            addShareView?.alpha = 1f
            when {
                dataList.isNotEmpty() -> {
                    // With 5 shares the button is disabled again; with 4 it stays enabled.
                    if (dataList.size >= 5) {
                        addShareView?.isClickable = false
                        addShareView?.alpha = 0.5f
                    }
                    showList()
                    // Every non-empty load creates a new adapter over dataList and replaces the
                    // previous one.
                    setupRecyclerView()
                }

                else -> {
                    showEmptyState()
                }
            }

        }
    }

    private fun onShareListFailed() {
        // A failed request shows the empty state even if a list was displayed before.
        refreshLayout!!.finishRefresh(false)
        showEmptyState()
    }

    private fun setupRecyclerView() {
        val currentPosition = resolveDeviceMode(deviceType)
        adapter = DeviceShareManageAdapter(
            mContext, currentPosition, dataList
        )
        val linearLayoutManager = LinearLayoutManager(mContext)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        recyclerView?.setLayoutManager(linearLayoutManager)
        recyclerView?.setItemAnimator(DefaultItemAnimator())
        recyclerView?.apply {
            // Reloads call this method again, and this guard keeps spacing decorations from
            // stacking up.
            if (itemDecorationCount == 0) addItemDecoration(
                SpacingItemDecoration(
                    0,
                    this@DeviceShareManageActivity.resources.getDimensionPixelSize(R.dimen.dp_1),
                )
            )
        }
        recyclerView?.adapter = adapter
        adapter?.setOnItemClickListener(object : DeviceShareManageAdapter.OnItemClickListener {
            override fun onItemClick(v: View?, position: Int, data: Any?) {
                // position indexes dataList directly, so it must match the adapter's item order.
                val devId = dataList[position].deviceId
                val devOnlyCode = dataList[position].uId
                val otherName = dataList[position].userName

                val bundle = Bundle()
                bundle.putString("deviceId", deviceId)
                bundle.putString("other_deviceId", devId)
                bundle.putString("other_uId", devOnlyCode)
                bundle.putInt("deviceType", deviceType)
                bundle.putString("headImg", dataList[position].img)
                bundle.putInt("permissionAudio", dataList[position].permissionAudio)
                bundle.putInt("permissionReview", dataList[position].permissionReview)
                bundle.putInt("permissionControl", dataList[position].permissionControl)
                bundle.putInt("permissionPush", dataList[position].permissionPush)
                // The edit screen gets the same fixed position 2 that the mode-2 add flow uses,
                // plus the selected share's permission flags.
                bundle.putInt("position", 2)
                bundle.putString("userName", otherName)
                bundle.putString("phone", dataList[position].phone)
                bundle.putString("settings", dataList[position].settings)
                bundle.putString("shareName", dataList[position].shareName)
                bundle.putInt("chairLivePermission", dataList[position].realVideo)
                bundle.putInt("chairWonderfulPermission", dataList[position].wonderfulVideo)

                launchPage(DeviceShareEditPermissionActivity::class.java, bundle)
            }

            override fun onItemSelected(v: View?, position: Int, data: Any?) {

            }

        })
        // Delete clicks report the item index to handleRemoveClick.
        adapter?.setOnDeleteListener(::handleRemoveClick)
    }

    private fun handleRemoveClick(i: Int) {
        // Skips indexes past the end of the list, for example a click delivered after the list has
        // shrunk.
        if (dataList.size <= i) return
        val shareName = dataList[i].phone ?: ""
        val uid = dataList[i].uId ?: ""
        val deviceId = dataList[i].deviceId ?: ""
        // The phone goes in as the dialog's text, and the uid and device id become the ids passed
        // on to requestRemoveShare.
        showRemoveShareDialog(shareName, uid, deviceId, i)
    }

    /**
     * 移除共享
     */
    fun removeShare(uId: String, deviceId: String, pos: Int) {
        DeviceShareApi.deleteShare(
            this,
            uId,
            deviceId,
            { bean -> onRemoveResponse(pos, bean) },
            ::onRemoveError
        )
    }

    private fun onRemoveResponse(pos: Int, shareManageBean: BaseBean) {
        hideLoading()
        if (500713 == shareManageBean.is_success) {
            Router.jumpToLogin(mContext, true, true)
        } else if (1 == shareManageBean.is_success) {
            // pos is the index captured when the dialog opened, so it must still point to the same
            // entry when the response arrives.
            dataList.removeAt(pos)
            adapter?.notifyItemRemoved(pos)
            adapter?.notifyDataSetChanged()
            if (dataList.isEmpty()) {
                showEmptyState()
            }
            // Going from 5 shares to 4 re-enables the add button.
            if (dataList.size < 5) {
                addShareView!!.isClickable = true
                addShareView!!.alpha = 1f
            }
            ToastUtil.showDefault(
                mContext,
                mContext.resources.getString(R.string.remove_share_successful)
            )
        } else {
            // Any status other than 1 or 500713 is shown as an error-code toast, and the list is
            // left as it was.
            ToastUtil.showErrorCode(mContext, shareManageBean.is_success)
        }
    }

    private fun onRemoveError() {
        hideLoading()
    }

    private fun showList() {
        refreshLayout?.visibility = View.VISIBLE
        emptyView?.visibility = View.GONE
    }

    private fun showEmptyState() {
        refreshLayout?.visibility = View.GONE
        // After inflation the ViewStub is removed from the view tree, so the stub is inflated only
        // once and later calls toggle the kept emptyView.
        if (emptyView == null) {
            emptyView = findViewById<ViewStub>(R.id.shareEmptyLayout).inflate()
        } else {
            emptyView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Callers pass the phone as item, which is shown in the message, then the uid as shareName and
     * the device id as info, which are forwarded to requestRemoveShare in that order.
     */
    fun showRemoveShareDialog(
        item: String,
        shareName: String,
        info: String,
        pos: Int
    ) {
        // The confirmation text puts item between two string resources.
        val content: String =
            resources.getString(R.string.share_manage_remove) + item + resources.getString(R.string.share_manage_remove1)
        val cannelString: String = resources.getString(R.string.common_dialog_cancel)
        val makeString: String = resources.getString(R.string.common_dialog_ok)
        CommonDialog.Companion.getOrCreate(this)
            .setContentWithGravity(
                content,
                resources.getColor(R.color.basis_black, null),
                Gravity.START or Gravity.CENTER_VERTICAL
            )
            .setCancelTextAndColor(cannelString, resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(makeString, resources.getColor(R.color.doorbell_red, null))
            .setDialogGravity(Gravity.BOTTOM)
            .setDialogWidth((ScreenUtils.getScreenWidth(mContext) * 0.9).toInt())
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {

                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    // Confirming starts the two-step removal. Cancel only dismisses the dialog.
                    requestRemoveShare(shareName, info, pos)
                }

            })
            .show()
    }

    /**
     * Only the listed device types map to 2, and every other value, including 0, maps to 0, so the
     * add flow and adapter only ever see these two modes.
     */
    fun resolveDeviceMode(deviceType: Int): Int {
        return when (deviceType) {
            3, 5, 9, 22, 30, 31, 32, 33, 34, 37, 38 -> 2
            else -> 0
        }
    }

}
