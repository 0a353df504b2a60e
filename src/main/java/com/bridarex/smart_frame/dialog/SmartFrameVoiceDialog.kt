/*
 * show builds a bottom sheet whose adapter wraps the local voices list directly. The sheet opens
 * at once. The list fills when getVoicesByDeviceId answers, and the empty view is toggled after
 * every fill or delete. Both the fetch and each delete use SmartFrameApp.deviceId, not deviceData.
 */
package com.bridarex.smart_frame.dialog

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.DeviceDataInfo
import com.bridarex.smart_frame.data.SmartFrameVoiceData
import com.bridarex.smart_frame.utils.HttpUtils

/**
 * The frame's voice messages still within the frame's validity (voice_validity hours), newest as
 * the server lists them, each with its length and a delete button.
 */
class SmartFrameVoiceDialog {

    fun show(activity: AppCompatActivity, deviceData: DeviceDataInfo) {
        val dialog = BottomSheetDialog(activity, R.style.BottomSheetDialogStyle)
        val view = activity.layoutInflater.inflate(R.layout.smart_frame_dialog_voice, FrameLayout(activity), false)
        val empty = view.findViewById<TextView>(R.id.emptyView)
        val voices = mutableListOf<SmartFrameVoiceData>()
        // The adapter holds the same voices list that is cleared, filled and shrunk below. Each
        // change is followed by a notify so rows match the list.
        val adapter = object : BaseQuickAdapter<SmartFrameVoiceData, BaseViewHolder>(R.layout.smart_frame_item_voice, voices) {
            override fun convert(helper: BaseViewHolder, item: SmartFrameVoiceData) {
                // Upload time, two spaces, then the length with a double quote mark: uploadTime
                // "10:05" and duration 8 give 10:05  8".
                helper.setText(R.id.voiceView, "${item.uploadTime}  ${item.duration}\"")
                helper.getView<View>(R.id.deleteView).setOnClickListener {
                    // The row is removed locally only when the server reports removed. Otherwise
                    // the row stays and nothing is shown.
                    HttpUtils.removeVoice(activity, SmartFrameApp.deviceId, item.id, item.type) { removed ->
                        if (removed) {
                            voices.remove(item)
                            notifyDataSetChanged()
                            empty.visibility = if (voices.isEmpty()) View.VISIBLE else View.GONE
                        }
                    }
                }
            }
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        // A null voice_validity falls back to "12". The error callback does nothing, so a failed
        // fetch leaves the list empty and the empty view as the layout sets it.
        HttpUtils.getVoicesByDeviceId(activity, SmartFrameApp.deviceId, deviceData.voice_validity ?: "12", {
            voices.clear()
            voices.addAll(it)
            adapter.notifyDataSetChanged()
            empty.visibility = if (voices.isEmpty()) View.VISIBLE else View.GONE
        }, {})
        dialog.setContentView(view)
        dialog.show()
    }
}
