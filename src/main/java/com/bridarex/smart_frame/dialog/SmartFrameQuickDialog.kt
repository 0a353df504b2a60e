/*
 * Shows a bottom sheet where the user browses a grid of liked images, previews one at the frame's
 * proportions and gets back its compressed bitmap and bytes. show() fills the shared dataList,
 * wires the grid, the arrows and the buttons, and displays the first item. loadData pulls further
 * pages into the same list, and showItem compresses the chosen image into the bitmap and
 * imageBytes fields that the save button hands to onSaveAndShow. show must run before loadData or
 * showItem, since both use the lateinit activity and views it assigns.
 */
package com.bridarex.smart_frame.dialog

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.LikeDataInfo
import com.bridarex.smart_frame.utils.BarHeightUtils
import com.bridarex.smart_frame.utils.BitmapCompressor
import com.bridarex.smart_frame.utils.HttpUtils
import com.bridarex.smart_frame.utils.ImageUtils
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import adapters.QuickImageAdapter
import resource.ResourceUtils

class SmartFrameQuickDialog {
    /**
     * One-based page number of the last page requested; loadData puts the old value back when a
     * request fails.
     */
    private var pageNum = 1
    private lateinit var activity: AppCompatActivity
    /**
     * Position in dataList of the selected item, shared by grid taps and the arrow buttons so both
     * move from the same place.
     */
    private var currentIndex = 0

    private val dataList = ArrayList<LikeDataInfo>()
    private lateinit var adapter: QuickImageAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var smartRefreshLayout: SmartRefreshLayout
    private lateinit var showLandImageView: AppCompatImageView

    private var bitmap: Bitmap? = null
    private var imageBytes: ByteArray? = null
    /**
     * Identity of the last item passed to showItem; compressions that finish for an earlier item
     * are dropped by comparing against it.
     */
    private var pendingItem: LikeDataInfo? = null

    /**
     * Clears the stored compression result and the item list.
     */
    fun reset() {
        bitmap = null
        imageBytes = null
        dataList.clear()
    }

    fun show(
        activity: AppCompatActivity,
        deviceId: String,
        data: List<LikeDataInfo>,
        onSaveAndShow: (bitmap: Bitmap?, imageBytes: ByteArray?) -> Unit
    ) {
        // Shown only once per device
        val key = "SmartFrameShowDiary_$deviceId"
        // The MMKV flag is set on the first call for a device, so a second show() with the same
        // deviceId returns here before any data is added or views are built.
        if (!MMKV.defaultMMKV().decodeBool(key, false)) {
            MMKV.defaultMMKV().encode(key, true)
        } else {
            return
        }

        dataList.addAll(data)
        this.activity = activity

        val dialog = BottomSheetDialog(activity, R.style.BottomSheetDialogStyle)
        val view =
            activity.layoutInflater.inflate(R.layout.smart_frame_dialog_quick, FrameLayout(activity), false)

        val closeView = view.findViewById<AppCompatImageView>(R.id.closeView)
        val lastView = view.findViewById<AppCompatImageView>(R.id.lastView)
        val nextView = view.findViewById<AppCompatImageView>(R.id.nextView)

        showLandImageView = view.findViewById<AppCompatImageView>(R.id.showLandImageView)
        // Posted so the ratio is set once the view is attached; updateLandImageRatio and showItem
        // pick the same size source.
        showLandImageView.post {
            updateLandImageRatio()
        }

        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        smartRefreshLayout = view.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        recyclerView.layoutManager = GridLayoutManager(activity, 3)

        adapter = QuickImageAdapter(dataList)
        recyclerView.adapter = adapter

        // A tap moves currentIndex as well as the highlight, so the arrows then step from the
        // tapped item.
        adapter.setOnItemClickListener { _, _, position ->
            currentIndex = position
            adapter.selectedIndex = position
            showItem(dataList[position])
        }

        smartRefreshLayout.setOnRefreshListener {
            loadData(true)
        }

        smartRefreshLayout.setOnLoadMoreListener {
            loadData(false)
        }

        val saveAndShowCard = view.findViewById<CardView>(R.id.saveAndShowCard)

        closeView?.setOnClickListener { dialog.dismiss() }

        saveAndShowCard.setOnClickListener {
            // These values come from the compression of the most recently selected item, so they
            // stay null until one has completed.
            onSaveAndShow.invoke(this.bitmap, this.imageBytes)
            dialog.dismiss()
        }

        // Gives the save card a bottom margin equal to the bar height from BarHeightUtils, applied
        // after the view has been laid out.
        saveAndShowCard.post {
            val barHeight = BarHeightUtils.getBarHeight(activity)
            val layoutParams = saveAndShowCard.layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = barHeight
            saveAndShowCard.layoutParams = layoutParams
        }

        // Both arrows are shown again first; at index 0 the tap only hides this arrow and returns,
        // so the selection never goes below 0.
        lastView.setOnClickListener {
            lastView.visibility = View.VISIBLE
            nextView.visibility = View.VISIBLE
            if (currentIndex == 0) {
                lastView.visibility = View.GONE
                return@setOnClickListener
            }
            currentIndex--
            adapter.selectedIndex = (currentIndex)
            showItem(dataList[currentIndex])
        }

        nextView.setOnClickListener {
            lastView.visibility = View.VISIBLE
            nextView.visibility = View.VISIBLE
            // At the last index the tap hides this arrow and returns instead of stepping past the
            // end of dataList.
            if (currentIndex == dataList.size - 1) {
                nextView.visibility = View.GONE
                return@setOnClickListener
            }
            currentIndex++
            adapter.selectedIndex = (currentIndex)
            showItem(dataList[currentIndex])
        }

        dialog.setContentView(view)

        // Sheet height is 90% of the screen height, for example 2400 pixels gives 2160.
        val fullHeight = (Resources.getSystem().displayMetrics.heightPixels * 0.9).toInt()

        val bottomSheet = view.findViewById<RelativeLayout>(R.id.bottomSheet)
        val layoutParams: CoordinatorLayout.LayoutParams = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.height = fullHeight
        bottomSheet.layoutParams = layoutParams

        val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)
        // Peek height equals the full height, and with the expanded state, skipCollapsed and a
        // sheet that cannot be hidden, it opens at full size and cannot be dragged away.
        behavior.peekHeight = fullHeight
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
        dialog.behavior.isHideable = false

        dialog.show()

        adapter.selectedIndex = 0
        showItem(dataList[0])
        // The selection starts at index 0, so there is nothing before it to step back to.
        lastView.visibility = View.GONE
    }

    /**
     * Refresh resets to page 1, load-more advances one page; for example from page 3, load-more
     * asks for page 4, and a failure sets pageNum back to 3.
     */
    fun loadData(isRefresh: Boolean) {
        val lastPage = pageNum
        if (isRefresh) {
            pageNum = 1
        } else {
            pageNum++
        }

        HttpUtils.getUserLikeData(activity, pageNum, {
            // Both are finished because either a refresh or a load-more may be in progress.
            smartRefreshLayout.finishRefresh()
            smartRefreshLayout.finishLoadMore()
            if (it.data.isNotEmpty()) {
                // Only entries without a video are kept
                val items = it.data.filterNot {
                    !it.video.isNullOrEmpty()
                }
                // A refresh replaces the list only when it brings items to show.
                val replace = isRefresh && items.isNotEmpty()
                if (replace) dataList.clear()
                dataList.addAll(items)
                // The list change is shown on the main thread through the activity's lifecycle
                // scope.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    if (dataList.isEmpty()) return@launch
                    // After a replacing refresh the selection goes back to the first item; an
                    // appended page leaves the current selection alone.
                    if (replace) {
                        currentIndex = 0
                        adapter.selectedIndex = 0
                        showItem(dataList[0])
                    }
                    // The adapter is handed the same dataList instance that was just changed.
                    adapter.setNewData(dataList)
                }
            }
        }, {
            pageNum = lastPage
            smartRefreshLayout.finishRefresh()
            smartRefreshLayout.finishLoadMore()
        })
    }

    fun showItem(item: LikeDataInfo) {
        val screenSize: Size
        // Device type 202 takes its target size from getAltFrameSize and all others from
        // getFrameSize.
        if (SmartFrameApp.deviceType == 202) {
            screenSize = SmartFrameApp.getAltFrameSize()
        } else {
            screenSize = SmartFrameApp.getFrameSize()
        }

        // With fast selection changes, only the compression for the latest selected item sets
        // bitmap, imageBytes and the preview.
        pendingItem = item
        // The callback receives a file path, which is decoded and then compressed to the frame
        // size.
        ImageUtils.saveImage(activity, item.deviceId, item.img, item.secretName) {
            activity.lifecycleScope.launch {
                val compressor = BitmapCompressor(activity)
                // If the file cannot be decoded, nothing changes, and bitmap and imageBytes keep
                // the previous result.
                val bitmap = BitmapFactory.decodeFile(it) ?: return@launch
                val (compressedBitmap, compressedBytes) = compressor.compress(
                    bitmap,
                    targetWidth = screenSize.width,  // 目标宽
                    targetHeight = screenSize.height // 目标高
                )

                // If item A is picked and then item B, A's compression finishing later stops here
                // because pendingItem is B, so it cannot overwrite B's result or preview.
                if (pendingItem !== item) return@launch
                this@SmartFrameQuickDialog.bitmap = compressedBitmap
                this@SmartFrameQuickDialog.imageBytes = compressedBytes

                // The compressed bitmap is loaded into the preview on the main thread, with
                // centerCrop filling the ratio set by updateLandImageRatio.
                withContext(Dispatchers.Main) {
                    GlideProvider.getRequestManager(activity)
                        ?.load(compressedBitmap)
                        ?.placeholder(ResourceUtils.getDrawable(R.drawable.smart_frame_default_bg))
                        ?.centerCrop()
                        ?.into(showLandImageView)
                }
            }
        }
    }

    private fun updateLandImageRatio() {
        val layoutParams = showLandImageView.layoutParams as ConstraintLayout.LayoutParams

        val (dw, dh) = if (SmartFrameApp.deviceType == 202) {
            SmartFrameApp.getAltFrameSize().run { width to height }
        } else {
            SmartFrameApp.getFrameSize().run { width to height }
        }
        // Dimension ratio "h,height:width"
        layoutParams.dimensionRatio = "h,$dh:$dw"

        showLandImageView.layoutParams = layoutParams
    }
}
