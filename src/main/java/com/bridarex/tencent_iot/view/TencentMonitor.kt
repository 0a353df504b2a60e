/*
 * A zoomable TextureView that wraps its SurfaceTexture in a Surface and reports that surface's
 * life to one OnSurfaceRenderListener: start when the texture is available, render on frame
 * updates, destroy when it goes away. The texture listener is installed in onAttachedToWindow, so
 * no callbacks arrive before the view is attached. detach resets the frame counter so the next
 * first frame is again skipped. snapShot grabs the current frame, scales it, writes it as a JPEG
 * and then asks the media scanner to index the file.
 */
package com.bridarex.tencent_iot.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaScannerConnection
import android.util.AttributeSet
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.FileOutputStream

class TencentMonitor : ZoomTextureView {

    interface OnSurfaceRenderListener {
        fun start(surface: Surface)
        fun render()
        fun destroy()
    }

    private var renderListener: OnSurfaceRenderListener? = null
    var surface: Surface? = null
    /**
     * Frame updates seen since the last detach; render fires only once this is above zero.
     */
    private var renderings = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int,
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    private val listener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int,
        ) {
            surface = Surface(surfaceTexture)
            // If no render listener is set yet, this start is lost, since setting one later does
            // not replay it.
            renderListener?.start(surface!!)
        }

        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int,
        ) {

        }

        // Returning true lets the TextureView release the SurfaceTexture.
        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            // The Surface is released before destroy runs, so the listener sees an already
            // released Surface there.
            surface?.release()
            renderListener?.destroy()
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            // The first frame after attaching is not reported as a render
            if (renderings > 0) {
                renderListener?.render()
            }
            renderings++
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setSurfaceTextureListener(listener)
    }

    fun setOnSurfaceRenderListener(renderListener: OnSurfaceRenderListener?) {
        this.renderListener = renderListener
    }

    fun detach() {
        // With zero again, the next onSurfaceTextureUpdated only counts and does not call render.
        renderings = 0
    }

    /**
     * Scales to exactly size, ignoring aspect ratio, with filtering on.
     */
    internal fun resizeBitmap(size: Size, bitmap: Bitmap): Bitmap =
        Bitmap.createScaledBitmap(bitmap, size.width, size.height, true)

    fun snapShot(
        path: String,
        size: Size,
        onScanCompletedListener: MediaScannerConnection.OnScanCompletedListener,
    ) {
        // Without a lifecycle owner in the view tree nothing is written and the scan listener is
        // never called.
        val owner = findViewTreeLifecycleOwner()
        if (owner != null) {
            val scope = owner.lifecycleScope
            scope.launch(Dispatchers.Main) {
                try {
                    val stream = FileOutputStream(path)
                    stream.use {
                        // If getBitmap gives null, nothing is compressed, but the file is already
                        // created and is still scanned.
                        val bitmap = getBitmap()
                        val image = bitmap?.let {
                            resizeBitmap(size, it)
                        }
                        // Quality 100 is the highest JPEG quality.
                        image?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        stream.flush()
                        stream.close()
                    }
                    // Runs only after use has closed the stream, so the scanner sees the finished
                    // file.
                    MediaScannerConnection.scanFile(
                        context,
                        arrayOf(path), arrayOf("image/*"),
                        onScanCompletedListener
                    )
                } catch (e: Exception) {
                    // Any failure, such as an unwritable path, is only printed and the scan
                    // listener is not called.
                    e.printStackTrace()
                }
            }
        }
    }

    private companion object {
        const val TAG = "XP2P"
    }

}
