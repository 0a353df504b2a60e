/*
 * Shows a UCrop cropping screen with a custom title bar, a next-step button and a rotate control,
 * and starts it from other screens through its companion. The companion writes the crop to a
 * timestamped JPEG with a fixed 4:3 ratio, then points UCrop's intent at this subclass. onCreate
 * adds the inflated custom layout to the UCrop page and hides the stock toolbar. The custom
 * controls then drive the crop view. Slide animations run in onCreate and in finish.
 */
package com.bridarex.magicbox.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.hjq.bar.TitleBar
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.magicbox.app.UCropBaseActivity
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.view.UCropView
import androidx.activity.result.ActivityResultLauncher
import ui.drawable.TitleBarAction
import ext.initTitleBar
import ext.overrideCloseAnim
import ext.overrideOpenAnim
import java.io.File

class MagicBoxPrintPhotoCutActivity : UCropBaseActivity() {


    /**
     * The close animation is set after super.finish so that the exit slides to the right.
     */
    override fun finish() {
        super.finish()
        overrideCloseAnim(this, com.bridarex.magicbox.R.anim.push_right_in, com.bridarex.magicbox.R.anim.push_right_out)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is inflated without a parent, so its layout params come from the RelativeLayout
        // params passed to addView.
        val customView = LayoutInflater.from(this).inflate(com.bridarex.magicbox.R.layout.magic_box_print_photo_ucrop, null, false)
        val layoutParamTemp = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        layoutParamTemp.addRule(RelativeLayout.BELOW, com.bridarex.magicbox.R.id.toolbar)
        layoutParamTemp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        val rl = findViewById<RelativeLayout>(com.bridarex.magicbox.R.id.ucrop_photobox)
        // If ucrop_photobox is missing, the custom view is never attached, but listeners are still
        // set on it below.
        rl?.addView(customView, layoutParamTemp)

        val toolbar = findViewById<Toolbar>(com.bridarex.magicbox.R.id.toolbar)
        toolbar?.visibility = View.GONE

        val titleBar = customView.findViewById<TitleBar>(com.bridarex.magicbox.R.id.titleBar)
        if (titleBar != null) {
            titleBar.initTitleBar()
            // A title tap calls handleTitleClick. The right action calls goBack, as the next-step
            // button does.
            titleBar.setOnTitleBarListener(object : TitleBarAction {
                override fun onTitleClick(titleBar: TitleBar?) {
                    super.onTitleClick(titleBar)
                    handleTitleClick()
                }

                override fun onRightClick(titleBar: TitleBar?) {
                    super.onRightClick(titleBar)
                    goBack()
                }
            })
        }

        val nextStepBtn = customView.findViewById<Button>(com.bridarex.magicbox.R.id.nextStepBtn)
        nextStepBtn?.setOnClickListener {
            goBack()
        }

        val ucropFrame = findViewById<FrameLayout>(com.bridarex.magicbox.R.id.ucrop_frame)
        val uCropView = findViewById<UCropView>(com.bridarex.magicbox.R.id.ucrop)
        // Clearing the overlay padding lets the crop overlay use the full view area.
        uCropView?.overlayView?.let { overlayView ->
            overlayView.setPadding(0, 0, 0, 0)
        }

        val flipImageRl = customView.findViewById<RelativeLayout>(com.bridarex.magicbox.R.id.flipImageRl)
        flipImageRl?.setOnClickListener {
            // Each tap adds 90 degrees, so four taps bring the image back to its first
            // orientation; the chain does nothing if the crop view is absent.
            uCropView?.cropImageView?.postRotate(90f)
        }

        overrideOpenAnim(this, com.bridarex.magicbox.R.anim.push_left_in, com.bridarex.magicbox.R.anim.push_left_out)
    }

    override fun goBack() {
        super.goBack()
    }

    companion object CropLauncher {

        // 去 UCrop 裁剪
        fun startCrop(context: AppCompatActivity, uri: Uri, launcher: ActivityResultLauncher<Intent>?) {
            val path = FilePathUtil.getPrintPhotoCutDirectory()
            // For example, a time of 1700000000000 gives "print-1700000000000.jpg" in the
            // print-photo-cut directory.
            val fileName = path + File.separator + "print-" + System.currentTimeMillis() + ".jpg"
            val outputUri = Uri.fromFile(File(fileName))

            // 4x3
            val uCrop = UCrop.of(uri, outputUri)
                .withAspectRatio(4f, 3f)
                .withMaxResultSize(768, 576)

            // 裁剪配置
            val options = UCrop.Options()
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
            // Output is JPEG at full quality, without bottom controls, with a fixed ratio, and
            // with no grid, frame or circular mask.
            options.setCompressionQuality(100)
            options.setHideBottomControls(true)
            options.setFreeStyleCropEnabled(false)
            options.setShowCropGrid(false)
            options.setShowCropFrame(false)
            options.setCircleDimmedLayer(false)
            uCrop.withOptions(options)

            val intent = uCrop.getIntent(context)
            // Replaces the target of UCrop's intent with this subclass and keeps all the crop
            // extras.
            intent.setClass(context, MagicBoxPrintPhotoCutActivity::class.java)
            // With a null launcher, nothing is launched.
            launcher?.launch(intent)
        }
    }
}
