/*
 * show builds a full-screen dialog with the pictures in a horizontal list. Tapping save shows a
 * loading dialog and starts a coroutine. That coroutine runs SmartFrameApp.processing, then
 * sendPreviewList from processing's callback. The send's result closes the loading dialog and
 * either closes everything or keeps the preview.
 */
package com.bridarex.smart_frame.dialog

import android.app.Dialog
import android.util.Size
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.AlbumAdapter
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.PreviewData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import resource.ResourceUtils

/**
 * The last step before the frame: the cut pictures side by side; "send" fits each to the frame's
 * screen (screenSize, turned for a portrait picture), uploads them and tells the frame, then calls
 * onSent. A failed send leaves the dialog open.
 */
object SmartFramePreviewDialog {

    fun show(activity: AppCompatActivity, list: List<PreviewData>, screenSize: Size, onSent: () -> Unit) {
        val dialog = Dialog(activity, R.style.BaseDialogFullStyle)
        // The throwaway FrameLayout parent lets the layout's root attributes produce layout params
        // without attaching the view.
        val view = LayoutInflater.from(activity).inflate(R.layout.smart_frame_dialog_preview, FrameLayout(activity), false)
        dialog.setContentView(view)
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            adapter = AlbumAdapter(list)
        }
        view.findViewById<AppCompatTextView>(R.id.cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<AppCompatTextView>(R.id.save).setOnClickListener {
            val loading = LoadingDialog.show(activity, ResourceUtils.getString(R.string.smart_frame_uploading), null)
            loading.show()
            // The work is tied to the activity's lifecycleScope, so it is cancelled with the
            // activity. It starts on Dispatchers.Default, off the main thread.
            activity.lifecycleScope.launch(Dispatchers.Default) {
                SmartFrameApp.processing(activity, list, screenSize) {
                    SmartFrameApp.sendPreviewList(activity, list) { sent ->
                        loading.dismiss()
                        // On failure the preview stays open, so save can be tapped again. A retry
                        // runs processing over the whole list once more.
                        if (sent) {
                            ToastUtil.showCenter(activity, ResourceUtils.getString(R.string.smart_frame_set_success))
                            dialog.dismiss()
                            onSent()
                        } else {
                            ToastUtil.showCenter(activity, ResourceUtils.getString(R.string.smart_frame_upload_image_failed))
                        }
                    }
                }
            }
        }
        dialog.show()
    }
}
