package com.bridarex.magicbox.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bridarex.magicbox.R
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.callback.BitmapCropCallback
import com.yalantis.ucrop.view.UCropView

/**
 * Crops the picture UCrop's intent names (input and output Uri, aspect ratio, largest size) in a
 * UCropView; goBack saves the crop and hands its Uri back as UCrop's result.
 */
open class UCropBaseActivity : AppCompatActivity() {

    private var outputUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.magic_box_ucrop_activity)
        val extras = intent.extras ?: Bundle()
        val input: Uri? = extras.getParcelable(UCrop.EXTRA_INPUT_URI)
        outputUri = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI)
        val crop = findViewById<UCropView>(R.id.ucrop).cropImageView
        val x = extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_X, 0f)
        val y = extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)
        if (x > 0 && y > 0) crop.targetAspectRatio = x / y
        extras.getInt(UCrop.EXTRA_MAX_SIZE_X, 0).takeIf { it > 0 }?.let { crop.setMaxResultImageSizeX(it) }
        extras.getInt(UCrop.EXTRA_MAX_SIZE_Y, 0).takeIf { it > 0 }?.let { crop.setMaxResultImageSizeY(it) }
        try {
            crop.setImageUri(input!!, outputUri)
        } catch (e: Exception) {
            fail(e)
        }
    }

    /** Saves the crop and closes with its Uri. */
    open fun goBack() {
        val crop = findViewById<UCropView>(R.id.ucrop).cropImageView
        crop.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 100, object : BitmapCropCallback {
            override fun onBitmapCropped(resultUri: Uri, imageWidth: Int, imageHeight: Int) {
                setResult(Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, resultUri))
                finish()
            }

            override fun onCropFailure(t: Throwable) = fail(t)
        })
    }

    /** The title tapped: the page closes without a crop. */
    fun handleTitleClick() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun fail(t: Throwable) {
        setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, t))
        finish()
    }
}
