/*
 * Shows one image full screen in a zoomable PhotoView and lets the user copy it into the camera
 * folder. initView binds the views and sets up gestures. initData reads imageUri from the extras
 * and loads it with Glide. The save button copies the file once storage permission is granted,
 * then closes the page.
 */
package com.bridarex.time_diary.activity

import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.photoView.PhotoView
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.device.R as DeviceR
import com.bridarex.time_diary.R
import app.permission.PermissionHelper

class ObmeTixPreviewActivity : BaseActivity2() {

    private var photoView: PhotoView? = null
    /**
     * Empty until initData reads the extra; saveImage does nothing while it stays empty.
     */
    private var imageUri = ""

    private fun closePage() {
        finish()
    }

    override fun getLayoutResId(): Int {
        return R.layout.time_capsule_preview_activity
    }

    override fun initData() {
        super.initData()

        // Without extras nothing is loaded and imageUri stays empty.
        val extras = intent.extras ?: return
        imageUri = extras.getString("imageUri") ?: ""
        // Loading is skipped if the PhotoView was not bound in initView.
        photoView?.let { view ->
            GlideProvider
                .getRequestManager(this)
                ?.load(imageUri)
                ?.into(view)
        }
    }

    override fun initImmersion() {
        super.initImmersion()
        ImmersionBar
            .with(this)
            .statusBarColor(R.color.basis_black)
            .statusBarDarkFont(false)
            .init()
    }

    override fun initView() {
        super.initView()
        //保存
        findViewById<CardView>(R.id.tv_save).setOnClickListener {
            PermissionHelper.requestStorage(this) { granted ->
                if (granted) {
                    saveImage()
                }
            }
        }
        //返回
        findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener { closePage() }

        photoView = findViewById(R.id.previewPhotoView)
        photoView?.let {
            it.initGesture()
            it.initDisplay()
            // FIT_CENTER shows the whole image scaled to fit before any zoom gesture.
            it.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    fun saveImage() {
        // Returns early on an empty uri. Otherwise the name is the text after the last slash, so
        // "/sdcard/x/p.jpg" gives "p.jpg", and a uri with no slash is used whole.
        if (imageUri.isEmpty()) return
        //文件名
        val imageName = imageUri.substring(imageUri.lastIndexOf("/") + 1)
        //文件路径
        val cameraFilePath = FilePathUtil.getCameraFilePath(9, imageName)
        //保存本地
        ScreenUtils.copyFileWithToast(this, true, imageUri, cameraFilePath,
            getString(DeviceR.string.file_download_success_to_album))
        //退出
        finish()
    }
}
