/*
 * Shows a bottom-anchored dialog with a two-column grid of devices that stays open on outside
 * touches. Checkbox taps edit a private copy of the already-added list. Only OK writes that copy
 * back into hasAddedDeviceList in place and then calls onSelect, so the caller sees the change
 * through the list it passed. Cancel drops the copy and leaves the caller's list untouched.
 */
package app.diary.ui

import adapter.DeviceAdapter
import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.bean.DataBean
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.feed_diary.R

object DeviceSelectDialog {
    fun show(
        activity: Activity,
        deviceList: java.util.ArrayList<DataBean>,
        hasAddedDeviceList: java.util.ArrayList<DataBean>,
        onSelect: () -> Unit
    ) {
        val dialog = Dialog(activity, R.style.BaseDialogFullStyle)
        val view = LayoutInflater.from(activity).inflate(R.layout.diary_select_device, null)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        val window = dialog.window!!
        val params = window.attributes
        window.setGravity(Gravity.CENTER or Gravity.BOTTOM)
        // Width is 90% of the screen, truncated to an Int; a 1080 px wide screen gives 972 px.
        params.width = (ScreenUtils.getScreenWidth(activity) * 0.9).toInt()
        window.attributes = params
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val tvCancel = view.findViewById<TextView>(R.id.cancelTv)
        val tvOk = view.findViewById<TextView>(R.id.okTv)
        recyclerView.layoutManager = GridLayoutManager(activity, 2)
        // Working copy of the selection; applied to hasAddedDeviceList only on confirm.
        val selectedDeviceList: MutableList<DataBean> = java.util.ArrayList(hasAddedDeviceList)
        val adapter = DeviceAdapter(deviceList, hasAddedDeviceList)
        // The child view is cast to CheckBox. Its checked state when the callback runs decides
        // whether the device at this position is added to or removed from the copy.
        adapter.setOnItemChildClickListener { _, view1, position ->
            val cl = view1 as CheckBox
            if (cl.isChecked) {
                selectedDeviceList.add(deviceList[position])
            } else {
                selectedDeviceList.remove(deviceList[position])
            }
        }
        recyclerView.adapter = adapter
        tvOk.setOnClickListener {
            hasAddedDeviceList.clear()
            hasAddedDeviceList.addAll(selectedDeviceList)
            onSelect()
            dialog.dismiss()
        }
        tvCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
