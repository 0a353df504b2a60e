/*
 * Lets the user review, orient and crop a batch of images whose paths arrive in the launching
 * intent. initData decodes each path into imageList, gives the album strip a copy of that list and
 * selects the first entry. Each later selection first writes the crop of the shown image back into
 * imageList at currentPosition, then showPosition loads the new one. The orientation and
 * currentPosition fields are shared by the frame toggle, showPosition, item switching and the
 * preview. The preview dialog receives imageList, and its completion callback ends the screen with
 * RESULT_OK.
 */
package com.bridarex.smart_frame.activity

import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.PreviewData
import com.bridarex.smart_frame.dialog.SmartFramePreviewDialog
import com.bridarex.smart_frame.utils.ImageUtils
import com.bridarex.smart_frame.view.CropImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import adapter.AlbumAdapter
import resource.ResourceUtils
import kotlin.time.Duration.Companion.seconds

class SmartFrameNewImageActivity : BaseActivity2() {

    /**
     * Holds one PreviewData per decoded image. Its bitmap is replaced by the cropped result when
     * the user leaves an item or opens the preview, so the dialog sees the crops.
     */
    private val imageList = ArrayList<PreviewData>()


    private var cropView: CropImageView? = null
    private var indexTextView: AppCompatTextView? = null
    private var previewTextView: AppCompatTextView? = null
    private var frameTextView: AppCompatTextView? = null
    private var addImageView: AppCompatImageView? = null


    // 1 = portrait, 0 = landscape
    private var orientation = 0

    private var albumRecyclerView: RecyclerView? = null
    private var albumAdapter: AlbumAdapter? = null

    /**
     * A value of -1 means no image has been shown yet, which tells item switching and the preview
     * that there is no crop to save.
     */
    private var currentPosition = -1


    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar
            .with(this)
            .statusBarColor(R.color.smart_frame_gray)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.smart_frame_gray)
            .transparentBar()
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()
    }

    fun isSwipeBackEnabled(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.smart_frame_activity_new_image
    }

    override fun initViews() {
        super.initViews()
        // The bars are transparent, so the title is pushed down by the status bar height to keep
        // it from sitting under the status bar.
        val titleLayout = findViewById<RelativeLayout>(R.id.titleLayout)
        titleLayout?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = ImmersionBar.getStatusBarHeight(this)
            it.layoutParams = params
        }

        findViewById<View>(R.id.backView).apply {
            setOnClickListener {
                finish()
            }
        }

        cropView = findViewById(R.id.cropImageView)
        indexTextView = findViewById(R.id.indexView)


        // The add button only finishes without calling setResult, so the caller gets the default
        // cancelled result.
        addImageView = findViewById(R.id.addNewImgView)
        addImageView?.apply {
            setOnClickListener {
                finish()
            }
        }

        previewTextView = findViewById(R.id.previewTextView)
        previewTextView?.apply {
            setOnClickListener {
                showPreviewDialog()
            }
        }

        frameTextView = findViewById<AppCompatTextView>(R.id.iconFrame)?.apply {
            setOnClickListener {
                // toggles between landscape (0) and portrait (1) crop ratio
                val ratio = if (orientation == 0) {
                    orientation = 1
                    if (SmartFrameApp.deviceType == 202) {
                        SmartFrameApp.getAltFrameSize().height
                            .toFloat() / SmartFrameApp.getAltFrameSize().width
                    } else {
                        SmartFrameApp.getFrameSize().height.toFloat() / SmartFrameApp.getFrameSize().width
                    }

                } else {
                    orientation = 0
                    if (SmartFrameApp.deviceType == 202) {
                        SmartFrameApp.getAltFrameSize().width
                            .toFloat() / SmartFrameApp.getAltFrameSize().height
                    } else {
                        SmartFrameApp.getFrameSize().width.toFloat() / SmartFrameApp.getFrameSize().height
                    }

                }
                cropView?.setAspectRatio(ratio)
                updateOrientationIcon()
            }
        }


        // 1 = horizontal flip, 2 = vertical flip, 3 = rotate 90 degrees
        findViewById<View>(R.id.iconFlip).setOnClickListener {
            applyTransform(1)
        }
        findViewById<View>(R.id.iconVertical).setOnClickListener {
            applyTransform(2)
        }
        findViewById<View>(R.id.iconRotate).setOnClickListener {
            applyTransform(3)
        }

        albumRecyclerView = findViewById<RecyclerView>(R.id.albumRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(this@SmartFrameNewImageActivity, LinearLayoutManager.HORIZONTAL, false)
        }
        albumAdapter = AlbumAdapter(imageList)
        albumRecyclerView?.adapter = albumAdapter

        // Cropping reports back through a callback. showPosition runs only when the crop is
        // non-null, so the stored bitmap and orientation (0 or 1, kept in aspectRatio) are updated
        // before the new image replaces them.
        albumAdapter?.setOnItemClickListener { adapter, view, position ->
            albumAdapter?.selectItem(position) {
                // save the crop of the current image before switching
                if (currentPosition >= 0) {
                    cropView?.cropBitmap {
                        it?.let {
                            imageList[currentPosition].bitmap = it
                            imageList[currentPosition].aspectRatio = orientation
                            showPosition(position)
                        }
                    }
                } else {
                    showPosition(position)
                }

            }
        }


    }

    private fun updateOrientationIcon() {
        val icon = resources.getDrawableForDensity(
            if (orientation == 1) R.drawable.smart_frame_icon_23 else R.drawable.smart_frame_icon_32,
            0, null
        )

        frameTextView?.text = ResourceUtils.getString(
            if (orientation == 1) R.string.smart_frame_image_portrait else R.string.smart_frame_image_land
        )

        frameTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, icon, null, null
        )
    }


    private fun showPosition(position: Int) {
        currentPosition = position

        // Shows a one-based counter, for example position 2 of 5 shows "3/5".
        indexTextView?.text = "" + (position + 1) + "/${imageList.size}"

        lifecycleScope.launch {

            val bitmap: Bitmap = imageList[position].bitmap
            // Orientation is taken again from the bitmap's shape, which after a switch is the
            // saved crop. A square bitmap counts as landscape (0).
            orientation = if (bitmap.width < bitmap.height) {
                1
            } else {
                0
            }
            withContext(Dispatchers.Main) {
                updateOrientationIcon()

                // This uses the same frame-size ratio rule as the toggle button, but it is chosen
                // from the orientation derived just above rather than toggled.
                val ratio = if (SmartFrameApp.deviceType == 202) {
                    if (orientation == 0) {
                        SmartFrameApp.getAltFrameSize().width.toFloat() / SmartFrameApp.getAltFrameSize().height
                    } else {
                        SmartFrameApp.getAltFrameSize().height.toFloat() / SmartFrameApp.getAltFrameSize().width
                    }
                } else {
                    if (orientation == 0) {
                        SmartFrameApp.getFrameSize().width.toFloat() / SmartFrameApp.getFrameSize().height
                    } else {
                        SmartFrameApp.getFrameSize().height.toFloat() / SmartFrameApp.getFrameSize().width
                    }
                }

                cropView?.setAspectRatio(ratio)

                // post delays setting the bitmap to a later message on the view's queue, after
                // this block has applied the new aspect ratio.
                cropView?.post {
                    showImageBitmap(bitmap)
                }
            }

        }
    }

    override fun initData() {
        super.initData()

        // A missing extras bundle, a missing array or an empty array leaves the screen with no
        // images and currentPosition at -1.
        val extras = intent?.extras ?: return
        val imagePaths = extras.getStringArray("imagePath") ?: return
        if (imagePaths.isEmpty()) return

        // no more images can be added once 20 are selected
        addImageView?.visibility = if (imagePaths.size == 20) View.GONE else View.VISIBLE

        lifecycleScope.launch {

            // Null or empty paths and files that do not decode are skipped, so imageList can be
            // shorter than imagePaths. The 20-image check above counts all paths.
            imagePaths.filter { !it.isNullOrEmpty() }.forEach { imagePath ->
                val bitmap = ImageUtils.decodeSampledBitmap(imagePath) ?: return@forEach
                val orientation = if (bitmap.width < bitmap.height) {
                    1
                } else {
                    0
                }

                imageList.add(PreviewData(imagePath, bitmap, orientation, null))
            }

            withContext(Dispatchers.Main) {
                // toList hands the adapter its own list, but it holds the same PreviewData
                // objects, so later bitmap replacements are visible through both.
                albumAdapter?.setNewData(imageList.toList())

                // The first item is selected directly, with no crop to save, because
                // currentPosition is still -1.
                albumAdapter?.selectItem(0) {
                    showPosition(0)
                }

            }
        }
    }

    /**
     * Uses the same device check as the crop ratio to pick which frame size the dialog receives.
     */
    private fun showPreviewDialog() {

        val imgAspectRatio = if (SmartFrameApp.deviceType == 202) {
            SmartFrameApp.getAltFrameSize()
        } else {
            SmartFrameApp.getFrameSize()
        }


        try {
            // Only the bitmap is written back here, unlike item switching, which also stores the
            // orientation.
            if (currentPosition >= 0) {
                cropView?.cropBitmap {
                    it?.let {
                        imageList[currentPosition].bitmap = it
                    }
                }
            }

            SmartFramePreviewDialog.show(this, imageList, imgAspectRatio) {
                complete()
            }
        } catch (e: Exception) {
            ToastUtil.showCenter(this, ResourceUtils.getString(R.string.smart_frame_upload_image_failed))
            e.printStackTrace()
        }
    }


    /**
     * Waits one second on the main thread before returning RESULT_OK. The coroutine is cancelled
     * if the activity's lifecycle is destroyed first.
     */
    private fun complete() {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(1.seconds)
            setResult(RESULT_OK)
            finish()
        }
    }


    /**
     * preScale(1, -1) mirrors the image top to bottom. createBitmap shifts the result back into
     * positive coordinates, so the size stays the same.
     */
    private fun flipVertical(source: Bitmap): Bitmap {
        val matrix = Matrix().apply {
            preScale(1f, -1f)
        }
        return transformBitmap(source, matrix)
    }

    /**
     * A 90-degree rotation swaps the dimensions, for example 400x300 becomes 300x400. The crop
     * view's aspect ratio is not changed here.
     */
    private fun rotateBitmap90(source: Bitmap): Bitmap {
        val matrix = Matrix().apply {
            postRotate(90f)
        }
        return transformBitmap(source, matrix)
    }

    private fun flipHorizontal(source: Bitmap): Bitmap {
        val matrix = Matrix().apply {
            preScale(-1f, 1f)
        }
        return transformBitmap(source, matrix)
    }

    /**
     * Copies the whole source through the matrix with filtering on, which smooths the resampling.
     * The source bitmap is left as it was.
     */
    private fun transformBitmap(source: Bitmap, matrix: Matrix): Bitmap {
        return Bitmap.createBitmap(
            source,
            0, 0,
            source.width, source.height,
            matrix,
            true
        )
    }

    /**
     * Works on whatever bitmap the crop view shows, so repeated taps stack: two horizontal flips
     * give back the original layout. The result lives only in the view until the next crop saves
     * it to imageList.
     */
    private fun applyTransform(type: Int) {
        cropView?.let {
            // If the view has no drawable, the tap does nothing.
            val originBmp = it.drawable?.toBitmap() ?: return@let
            when (type) {
                1 -> {
                    showImageBitmap(flipHorizontal(originBmp))
                }

                2 -> {
                    showImageBitmap(flipVertical(originBmp))
                }

                3 -> {
                    showImageBitmap(rotateBitmap90(originBmp))
                }

            }
            // The bitmap just replaced is freed unless an imageList entry still refers to that
            // exact object. For example, the first flip keeps the stored bitmap, and a second flip
            // frees the first flip's output.
            if (imageList.none { data -> data.bitmap === originBmp }) {
                originBmp.recycle()
            }
        }
    }

    /**
     * All display updates pass through here, including the deferred one in showPosition and each
     * transform.
     */
    private fun showImageBitmap(bitmap: Bitmap) {
        cropView?.setImageBitmap(bitmap)
    }


}
