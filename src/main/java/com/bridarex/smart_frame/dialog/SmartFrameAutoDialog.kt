/*
 * Shows a bottom-sheet slideshow that steps through an album and displays each image in a layout
 * above a horizontal strip of album items. showAutoDialog builds the dialog, fixes the card's
 * bottom margin once it is laid out, and starts a coroutine in the activity's lifecycleScope. Each
 * step calls setPosition, which shows the image through showAlbumImage, marks the item selected in
 * the adapter and scrolls the strip to it. Dismissing the dialog cancels the coroutine, so the
 * cycle lasts only while the sheet is open.
 */
package com.bridarex.smart_frame.dialog

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.SmartFrameAlbumData
import com.bridarex.smart_frame.utils.BarHeightUtils
import com.bridarex.smart_frame.utils.ImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import adapter.CalendarSelectListener
import display.ImageDisplay
import kotlin.time.Duration.Companion.milliseconds

object SmartFrameAutoDialog {
    fun showAutoDialog(activity: AppCompatActivity, albumList:List<SmartFrameAlbumData>){
        var dialogAuto = BottomSheetDialog(activity,R.style.BottomSheetDialogStyle)
        var viewDialogAuto= activity.layoutInflater.inflate(R.layout.smart_frame_dialog_auto, FrameLayout(activity),false)
        var closeView=viewDialogAuto.findViewById<AppCompatImageView>(R.id.closeView)
        var autoCardView=viewDialogAuto.findViewById<CardView>(R.id.autoCard)
        var recyclerView=viewDialogAuto.findViewById<RecyclerView>(R.id.recyclerView)
        var imageParentLayout=viewDialogAuto.findViewById<ConstraintLayout>(R.id.imageParentLayout)
        closeView?.setOnClickListener {
            dialogAuto.dismiss()
        }
        // Both scroll checks return false, so the strip cannot be dragged by the user, and only
        // the slideshow moves the selection.
        recyclerView?.layoutManager=object:LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false){
            override fun canScrollHorizontally(): Boolean {
                return false
            }
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        var calendarAdapter=CalendarSelectListener(albumList)
        recyclerView?.adapter=calendarAdapter
        // Layout params are read inside post so the card is attached with its RelativeLayout
        // params; the margin is status bar height plus 20dp, raised to 60dp when that sum is
        // smaller.
        autoCardView.post {
            var statusBarHeight=BarHeightUtils.getStatusBarHeight(activity)
            var bottomMargin=statusBarHeight+ScreenUtils.dpToPx(activity,20.0f)
            var layout=autoCardView.layoutParams as RelativeLayout.LayoutParams
            layout.bottomMargin=kotlin.math.max(bottomMargin,ScreenUtils.dpToPx(activity,60.0f))
            autoCardView.layoutParams=layout
        }
        // albumList must not be empty, because the first step reads albumList[0].
        var position=0
        // Cycles through the album, showing each image in turn until the dialog is dismissed
        val job=activity.lifecycleScope.launch {
            if (!isActive) {
                return@launch
            }
            // One step takes about 1.5s of delays (400ms in setPosition, then 1000ms and 100ms
            // here), not counting image download time.
            delay(100.milliseconds)
            while (true) {
                setPosition(activity,recyclerView!!, imageParentLayout!!,calendarAdapter,albumList,position)
                delay(1000.milliseconds)
                position++
                if (position == albumList.size) {
                    position = 0
                }

                // Cancellation also ends the loop at each delay call, which throws
                // CancellationException when the job is cancelled.
                if (!isActive) {
                    return@launch
                }
                delay(100.milliseconds)
            }
        }
        dialogAuto.setOnDismissListener {
            // Without this, the loop would keep changing views of a closed dialog until the
            // activity's lifecycle ends.
            job.cancel()
        }
        dialogAuto.setContentView(viewDialogAuto!!)
        dialogAuto.show()
    }
    private suspend fun setPosition(activity:AppCompatActivity,recyclerView:RecyclerView, imageParentLayout:View,adapter:CalendarSelectListener,albumList:List<SmartFrameAlbumData>, position:Int){
        // All three steps touch views, so they run on the main thread; the 400ms pause gives the
        // selection change time to show before the strip scrolls.
        withContext(Dispatchers.Main){
            showAlbumImage(activity,imageParentLayout,albumList[position])
            adapter.setSelectedPosition(position)
            delay(400.milliseconds)
            recyclerView.smoothScrollToPosition(position)
        }
    }
    private fun showAlbumImage(activity: Activity, view:View, albumData:SmartFrameAlbumData){
        // The callback's value is a path to the local file, and the image is displayed with the
        // album's rotate value.
        ImageUtils.downloadAndDecrypt(SmartFrameApp.deviceId,albumData.img) {
            // decodeFile returns null for an unreadable file, and that image is then skipped.
            val bitmap = BitmapFactory.decodeFile(it) ?: return@downloadAndDecrypt
            ImageDisplay.show(
                activity,
                view,
                bitmap,
                albumData.rotate
            )
        }
    }
}
