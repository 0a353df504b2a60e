/*
 * Lets the user pick one of their accounts, each shown with the devices bound to it, and returns
 * the pick to the caller. On an IO coroutine, device rows of the membership-card types are read
 * from the local database. Their user ids are joined into a comma list and sent to HttpUtils,
 * which returns each user's phone. buildAccounts then groups the devices under each returned user.
 * The result fills the shared data list, and the adapter is refreshed on the main thread. Confirm
 * stays disabled until the adapter reports a position of zero or more.
 */
package com.bridarex.vip.dialog

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.BottomSheetInputDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.vip.R
import com.bridarex.vip.data.AccountData
import com.bridarex.vip.data.DeviceData
import com.bridarex.vip.data.UserPhoneInfo
import com.bridarex.vip.http.HttpUtils
import com.bridarex.vip.manager.DataUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import adapters.VipAccountAdapter

class VipOrderDialog {
    fun show(activity: Activity, onConfirm: (AccountData) -> Unit) {
        val dialog = BottomSheetInputDialog(activity, R.style.BottomSheetGrayDialogStyle)

        val view = activity.layoutInflater.inflate(R.layout.vip_dialog_order, FrameLayout(activity), false).also {
            initView(activity, it, dialog, onConfirm)
        }

        dialog.setContentView(view)
        dialog.show()
    }

    private fun initView(activity: Activity, view: View, dialog: BottomSheetDialog, onConfirm: (AccountData) -> Unit) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val confirmCardView = view.findViewById<CardView>(R.id.confirmCardView)
        val data = ArrayList<AccountData>()
        // -1 means nothing is chosen. Confirm reads data[position], so it must stay disabled while
        // position is negative.
        var position = -1
        var adapter: VipAccountAdapter? = null
        adapter = VipAccountAdapter(data) {
            position = it
            // A negative index from the adapter clears the choice: setSelectedPosition is skipped,
            // and confirm is disabled and dimmed to 0.3 alpha.
            if (it >= 0) {
                adapter?.setSelectedPosition(it)
            }
            confirmCardView.isEnabled = position >= 0
            confirmCardView.alpha = if (position >= 0) 1.0f else 0.3f
        }

        val manager = LinearLayoutManager(activity).also { it.orientation = LinearLayoutManager.VERTICAL }

        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
        MainScope().launch(Dispatchers.IO) {
            loadAccounts(activity) {
                data.addAll(it)

                // Adapter updates are moved back to the main thread.
                MainScope().launch(Dispatchers.Main) {
                    adapter?.setNewData(data)
                }
            }
        }

        confirmCardView.isEnabled = false
        confirmCardView.setOnClickListener {
            dialog.dismiss()
            onConfirm.invoke(data[position])
        }
    }

    private fun loadAccounts(activity: Activity, onLoaded: (List<AccountData>) -> Unit) {
        val data = DeviceDbUtils.queryByTypes(activity, DataUtils.getVipCardTypeIds())

        StringBuilder().apply {
            data.forEach {
                // A device with an originalUid contributes that id. Otherwise its own uId is used,
                // unless the builder's text already contains it.
                if (it.originalUid.isNotEmpty()) {
                    append(it.originalUid)
                    append(",")
                } else {
                    if (!contains(it.uId)) {
                        append(it.uId)
                        append(",")
                    }
                }
            }

            // Example: rows with originalUid u1, then uId u2 twice, build "u1,u2," because the
            // second u2 is skipped; dropping the last comma gives "u1,u2". With no rows nothing is
            // appended, and the request gets an empty id list.
            if (contains(",")) {
                deleteCharAt(lastIndexOf(","))
            }

            fetchUserPhoneInfo(activity, this.toString()) { userPhoneInfo ->
                buildAccounts(onLoaded, data, userPhoneInfo)
            }
        }
    }

    fun buildAccounts(
        onLoaded: (List<AccountData>) -> Unit,
        data: List<DeviceInfoEntity>,
        userPhoneInfo: List<UserPhoneInfo>,
    ) {
        val accounts = ArrayList<AccountData>()

        userPhoneInfo.forEach { userInfo ->
            val deviceList = ArrayList<DeviceData>()

            data.forEachIndexed { _, deviceInfoEntity ->
                if ((deviceInfoEntity.originalUid.isNullOrEmpty() && userInfo.userId == deviceInfoEntity.uId) || userInfo.userId == deviceInfoEntity.originalUid) {
                    val deviceData = DeviceData(
                        deviceInfoEntity.deviceId,
                        deviceInfoEntity.deviceType,
                        deviceInfoEntity.deviceName
                    )
                    deviceList.add(deviceData)
                }
            }

            val accountInfo = AccountData(
                userInfo.phone,
                userInfo.userId,
                deviceList
            )

            accounts.add(accountInfo)
        }

        onLoaded.invoke(accounts)
    }

    fun fetchUserPhoneInfo(activity: Activity, phones: String, onLoaded: (List<UserPhoneInfo>) -> Unit) {
        HttpUtils.getPhoneByUserIds(
            phones,
            { onLoaded.invoke(it) },
            { showLoadError(activity) }
        )
    }

    private fun showLoadError(activity: Activity) {
        ToastUtil.showCenter(activity, "获取数据失败...")
    }
}
