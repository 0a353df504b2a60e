/*
 * Shows device groups in a dialog pinned to the top end corner of the screen and lets the user
 * drag them into a new order, sending that order to the server after each drag. The list arrives
 * through the two-argument constructor and is given to DeviceSortAdapter, whose moveItem is called
 * during a drag. When the drag ends, clearView reads groupList in its current order to build the
 * request. mContext comes from onAttach and is used for layout, sizing, preferences and the
 * loading indicator, so the fragment must be attached before onCreateDialog or a request runs.
 * showAllowingState adds the fragment with a commit that allows state loss.
 */
package com.bridarex.cn.aiothd.fragment

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.adapter2.DeviceSortAdapter
import app.config.ServerConfig
import app.dialog.LoadingManager
import app.reminder.KeyValueSlot
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.DeviceGroupBean
import ui.common.SpacingItemDecoration
import okhttp3.Call
import vi.c_2
import java.io.IOException
import java.lang.reflect.Field

class DeviceSortDialogFragment: DialogFragment {
    var mContext: Context? = null
    var adapter: DeviceSortAdapter? = null
    var recyclerView: RecyclerView? = null
     /**
      * Filled only by the two-argument constructor. Re-creation through the no-argument
      * constructor leaves it empty and yOffset at 0.
      */
     val groupList=ArrayList<DeviceGroupBean.DataBean>()
    /**
     * Distance in pixels from the top of the window, applied in onStart.
     */
    var yOffset=0

    constructor () {}
    constructor(deviceGroupArr: List<DeviceGroupBean.DataBean>,yOffset:Int): this(){
        groupList.clear()
        // Copies the elements into this fragment's own list, so later changes to the caller's list
        // don't reach it.
        groupList.addAll(deviceGroupArr)
        this.yOffset=yOffset
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = LayoutInflater.from(requireActivity())
        val view = inflater.inflate(R.layout.dialog_home_sort, null)
        builder.setView(view)

        recyclerView = view.findViewById(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(mContext, 1, false)
        recyclerView?.layoutManager = layoutManager
        (recyclerView?.itemAnimator as DefaultItemAnimator?)?.supportsChangeAnimations = false
        // The spacing is 25dp, converted to pixels for the current screen.
        recyclerView?.addItemDecoration(SpacingItemDecoration(0, ScreenUtils.dpToPx(mContext, 25f)))

        adapter = DeviceSortAdapter(groupList)
        recyclerView?.adapter = adapter

        setupDragHelper()

        return builder.show()
    }

    fun setupDragHelper() {
        val callback = object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
                // Only vertical drags are allowed. The swipe flags are 0, so onSwiped is never
                // triggered.
                return makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
                )
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: ViewHolder,
                target: ViewHolder
            ): Boolean {
                // Each step of the drag is delegated to the adapter; returning true reports the
                // move as done.
                adapter?.moveItem(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
            }

            override fun onSelectedChanged(viewHolder: ViewHolder?, direction: Int) {
                // Fades the picked-up row to 0.9 while it is dragged; clearView restores it to
                // 1.0.
                if (direction != ItemTouchHelper.ACTION_STATE_IDLE) {
                    viewHolder?.itemView?.alpha = 0.9f
                }
                super.onSelectedChanged(viewHolder, direction)
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.alpha = 1.0f
                // Runs when a drag ends, even if the row is dropped where it started, so every
                // drag sends one request.
                if (groupList.isNotEmpty()) {
                    val sb = StringBuilder()
                    for (dataBean in groupList) {
                        sb.append(dataBean.dgId).append(",")
                    }
                    // Drops the trailing comma: dgIds 5, 9 and 2 build "5,9,2," and then become
                    // "5,9,2". The isNotEmpty check guarantees a comma exists, so lastIndexOf
                    // never returns -1 here.
                    var sort = sb.substring(0, sb.lastIndexOf(","))
                    requestUpdateSort(sort)
                }
            }
        }
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
    }

    /**
     * Sets DialogFragment's declared fields t0 to false and u0 to true through reflection. A
     * missing field only prints a stack trace, and the add still runs. A null manager adds
     * nothing.
     */
    fun showAllowingState(manager: FragmentManager?, tag: String?) {
        try {
            val dismissedField: Field = DialogFragment::class.java.getDeclaredField("t0")
            dismissedField.isAccessible = true
            dismissedField.set(this, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val shownByMeField: Field = DialogFragment::class.java.getDeclaredField("u0")
            shownByMeField.isAccessible = true
            shownByMeField.set(this, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val ft: FragmentTransaction? = manager?.beginTransaction()
        ft?.add(this, tag)
        ft?.commitAllowingStateLoss()
    }

    fun requestUpdateSort(sort: String) {

        val manager = LoadingManager.get()
        // The cast requires the fragment to be attached to an Activity; otherwise this line
        // throws.
        manager.show(mContext as Activity)
        // The user id is read from preferences under USERUID and sent in its string form.
        val userId = SpUtils[mContext, "USERUID"].toString()
        val url: String = ServerConfig.getServerUrl("bind/device/group/updateSort", 0)
        val params: MutableMap<String, String> = HashMap()
        // Carries the comma-joined dgIds built in clearView.
        params["deviceGroupSort"] = sort
        params["userId"] = userId
        OkHttp3Utils.getInstance().postSigned(url, params, object : BaseCallback<BaseBean>() {
            override fun onSuccess(baseBean: BaseBean) {
                LoadingManager.get().hide()
                // 500713 calls Router.jumpToLogin only while still added. 1 publishes updateSort. Any
                // other code only hides the loading indicator.
                if (500713 == baseBean.is_success) {
                    if (this@DeviceSortDialogFragment.isAdded) Router.jumpToLogin(this@DeviceSortDialogFragment.mContext, true, true)
                } else if (1 == baseBean.is_success) {
                    c_2.c().o(KeyValueSlot("updateSort", groupList))
                }
            }

            override fun onError(call: Call, e: IOException) {
                // A network failure only hides the indicator, and the dialog keeps the new order
                // without a server update.
                LoadingManager.get().hide()
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val dialogWindow = dialog.window
            if (dialogWindow != null) {
                // The transparent background leaves only the inflated layout visible.
                dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val layoutParams = dialogWindow.attributes
                layoutParams.gravity = Gravity.TOP or Gravity.END
                // Example: on a 1080-pixel-wide screen the dialog is 540 wide, anchored to the top
                // end corner and yOffset pixels down.
                layoutParams.width = (ScreenUtils.getScreenWidth(
                    mContext
                ) * 0.5).toInt() //控制Dialog的宽度
                layoutParams.y = yOffset //控制距离顶部的距离
                dialogWindow.attributes = layoutParams
            }
        }
    }

}
