/*
 * Shows a drag-to-reorder list of device groups in a dialog pinned to the top right and sends the
 * new order to the server after each drag. The adapter receives the same deviceGroups list that
 * the touch callback later reads to build the comma-separated id string for saveSortOrder.
 * mContext is set in onAttach, which runs before onCreateDialog and onStart use it. When the
 * server accepts the order, the list is posted as a sticky "updateSort" event.
 */
package com.bridarex.cn.aiothd.fragment

import app.adapter2.DeviceSortAdapter
import app.config.ServerConfig
import app.dialog.LoadingManager
import app.reminder.KeyValueSlot
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.HttpCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.DeviceGroupBean
import ui.common.SpacingItemDecoration
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class DeviceSortDialog : DialogFragment {
    var mContext: Context? = null

    var adapter: DeviceSortAdapter? = null

    var recyclerView: RecyclerView? = null

    /**
     * Starts empty. A fragment restored by the system through the no-argument constructor keeps
     * this empty list and a yOffset of 0.
     */
    val deviceGroups = ArrayList(ArrayList<DeviceGroupBean.DataBean>())

    /**
     * Pixel offset written to the window's y in onStart. With TOP gravity it is the distance from
     * the top edge.
     */
    var yOffset = 0

    constructor() : super()

    constructor(deviceGroupArr: List<DeviceGroupBean.DataBean>, yOffset: Int) : this() {
        // The list is cleared before the items are copied in, so it holds only the caller's
        // groups, in the caller's order.
        deviceGroups.clear()
        deviceGroups.addAll(deviceGroupArr)
        this.yOffset = yOffset
    }

    /**
     * builder.show() returns an AlertDialog that is already shown. The RecyclerView and adapter
     * are wired up before that, while the view is still detached.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 创建对话框构建器
        val builder = AlertDialog.Builder(requireContext())
        // 获取自定义布局文件
        val inflater = LayoutInflater.from(requireContext())
        val layout = R.layout.dialog_home_sort;
        val dialogView: View = inflater.inflate(layout, null)
        builder.setView(dialogView)
        recyclerView = dialogView.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        // 关闭条目变更动画
        (recyclerView?.getItemAnimator() as SimpleItemAnimator?)?.setSupportsChangeAnimations(false)
        // 25 dp is converted to pixels for the current screen density before it is passed to the
        // decoration.
        recyclerView?.addItemDecoration(SpacingItemDecoration(0, ScreenUtils.dpToPx(mContext, 25F)))

        adapter = DeviceSortAdapter(deviceGroups)
        recyclerView?.adapter = adapter
        setupItemTouchHelper()

        // 创建并返回对话框
        return builder.show()
    }

    /**
     * Allows vertical dragging only. Swiping is disabled because the swipe flags are 0.
     */
    fun setupItemTouchHelper() {
        val itemTouchHelperCallback: ItemTouchHelper.Callback = object : ItemTouchHelper.Callback() {

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    // The dragged row is dimmed to 0.9 while it is held, and clearView sets it
                    // back to 1.0.
                    viewHolder?.itemView?.alpha = 0.9f
                }
                super.onSelectedChanged(viewHolder, actionState)
            }

            // Runs when a drag ends, even one that moved nothing, so every drop sends a save
            // request.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.alpha = 1.0f
                // The empty check avoids a substring call with lastIndexOf returning -1, which
                // would throw.
                if (deviceGroups.isNotEmpty()) {
                    val stringBuilder = StringBuilder()
                    for(dataBean in deviceGroups){
                        stringBuilder.append(dataBean.dgId).append(",")
                    }
                    // Drops the trailing comma. For example, ids 3, 7, 9 build "3,7,9," and this
                    // becomes "3,7,9".
                    val substring = stringBuilder.substring(0, stringBuilder.lastIndexOf(","))
                    saveSortOrder(substring)
                }
            }

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val dragFlags: Int = ItemTouchHelper.UP or ItemTouchHelper.DOWN
                val swipeFlags = 0
                return makeMovementFlags(dragFlags, swipeFlags)
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // The adapter performs the move. Returning true tells ItemTouchHelper the step
                // succeeded, so dragging can continue past further rows.
                adapter?.moveItem(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }
        ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView)
    }

    /**
     * Sets the fields mDismissed and mShownByMe by reflection and then adds this dialog through a transaction. If
     * either field can't be set, the error is printed and the transaction still runs.
     */
    fun show2(manager: FragmentManager?, s: String?) {
        try {
            // 反射：将父类成员变量 mDismissed 设为 false
            val dismissed = DialogFragment::class.java.getDeclaredField("mDismissed")
            dismissed.isAccessible = true
            dismissed[this] = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // 反射：将父类成员变量 mShownByMe 设为 true
            val shownByMe = DialogFragment::class.java.getDeclaredField("mShownByMe")
            shownByMe.isAccessible = true
            shownByMe[this] = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // With a null manager, nothing is added, although both fields have already been changed.
        val transaction: FragmentTransaction? = manager?.beginTransaction()
        transaction?.add(this, s)
        transaction?.commit()
    }

    /**
     * Shows the loading view, then posts a form with the joined id order as deviceGroupSort and
     * the stored user id as userId.
     */
    fun saveSortOrder(deviceGroupSort: String) {
        LoadingManager.getInstance().show(mContext as Activity)
        val userUid = SpUtils.getString(mContext, "USERUID").toString()
        val stringBuilder: String = ServerConfig.getServerPath("bind/device/group/updateSort", 0)
        val userMap: MutableMap<String, String> = HashMap<String, String>()
        userMap["deviceGroupSort"] = deviceGroupSort
        userMap["userId"] = userUid
        OkHttp3Utils.getInstance().post(stringBuilder, userMap, object : HttpCallback<BaseBean>() {
            // Both this callback and onSuccess dismiss the loading view, so it closes after an
            // IOException as well as after a response.
            override fun onFailure(call: Call, e: IOException) {
                LoadingManager.getInstance().dismiss()
            }
            override fun onSuccess(baseBean: BaseBean) {
                LoadingManager.getInstance().dismiss()
                // 500713 sends the user to login, but only while the dialog is added. 1 posts the sort
                // with the current order. Any other code only hides the loading view.
                if (500713 == baseBean.getIs_success()) {
                    if (isAdded) {
                        Router.jumpToLogin(mContext, true, true)
                    }
                } else if (1 == baseBean.getIs_success()) {
                    EventBus.getDefault().postSticky(KeyValueSlot("updateSort", deviceGroups))
                }
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // mContext stays null until this runs. saveSortOrder casts it to Activity to show the
        // loading view.
        this.mContext = context
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window: Window? = dialog.window
            if (window != null) {
                // The transparent background leaves only the inflated layout visible.
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val params:WindowManager.LayoutParams = window.attributes
                params.gravity = Gravity.TOP or Gravity.END
                // The width is half the screen width, so a 1080-pixel-wide screen gives 540.
                params.width = (ScreenUtils.getScreenWidth(mContext) * 0.5).toInt()
                params.y = yOffset
                window.attributes = params
            }
        }
    }
}
