/*
 * Hosts a progress-reporting web view that loads the URL from the launch extras, answers page file
 * inputs with a camera shot or a gallery pick, and, once a file has been supplied, turns a long
 * press into a screenshot that is saved as a JPEG and offered for sharing. The file-input flow
 * spans several members: the web view callback stores filePathCallback, startCamera fills
 * photoPath, photoFile and cameraUri and launches pickerLauncher, and the launcher's result
 * handler reads those fields to answer the page. pickerLauncher is registered in onLayoutInit,
 * before onPostInit installs the callbacks that launch it. Back navigation walks the web history
 * first unless the external-app dialog has been requested.
 */
package com.bridarex.device.x5web

import com.bridarex.baselib.util.ActivityNavigator

import com.bridarex.baselib.util.ScreenUtils

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.blankj.utilcode.util.FileUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.baselib.util.FileSizeUtil
import com.bridarex.baselib.widget.ProgressWebView
import com.bridarex.device.R
import com.bridarex.device.dialog.ShareImageDialog
import app.config.AppConstants
import listener.DialogActionListener
import app.permission.PermissionHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale

/**
 * Implements the share dialog's listener, so the dialog opened by showShareDialog reports the
 * chosen target back through onShareWechat or onShareMoment.
 */
class WebActivity : BaseActivity2(), ShareImageDialog.OnShareListener {
    private var titleView: TextView? = null
    private var webView: ProgressWebView? = null
    private var progressBar: ProgressBar? = null
    private var url: String? = null
    private var imagePath: String? = null
    private var shareDialog: ShareImageDialog? = null
    /**
     * Becomes true only when the chooser result delivers a file to the page; until then a long
     * press is not consumed and no screenshot is taken.
     */
    private var fileChosen = false

    /**
     * Pending answer to the page's file input; every path in the result handler passes it either
     * an array or null, which ends that file request.
     */
    private var filePathCallback: ValueCallback<Array<Uri?>?>? = null
    /**
     * Set when the external-app dialog is requested and never cleared in this class, after which
     * finish closes the activity instead of going back a page.
     */
    private var dialogShown = false
    private var pickerLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Used only up to Android 10, where the camera writes into this file through a FileProvider
     * URI; cameraUri keeps whichever URI was handed to the camera.
     */
    private var photoPath: String? = null
    private var photoFile: File? = null
    private var cameraUri: Uri? = null
    private var parseTitle = true


    override fun onPostInit() {
        super.onPostInit()
        // Without extras the method returns before any callback or URL is set, so the page stays
        // empty.
        val extras = intent.extras ?: return
        val openWithBrowser = extras.getBoolean("OPEN_WITH_BROWSER")
        webView?.setProgressBar(progressBar)
        webView?.setCallback(object : ProgressWebView.ProgressWebViewCallback {
            override fun onPageFinished2(url: String?) {}

            override fun onShowCustomView2(view: View?, callback: android.webkit.WebChromeClient.CustomViewCallback?) {}

            override fun onHideCustomView2() {}

            override fun onReceivedTitle2(titleString: String?) {
                // A title equal to the launch URL is skipped, so the bar does not show a bare
                // address for pages without a title.
                if (parseTitle && titleString != url) {
                    titleView?.text = titleString
                }
            }

            override fun onTaobaoUrl(intentUrl: String?) {
                //判断外链调用第三方应用
                dialogShown = true
                val leftTxt = resources.getString(R.string.common_dialog_cancel)
                val rightTxt = resources.getString(R.string.common_dialog_confirm)
                CommonDialog.getOrCreate(currentActivity).setContentAndColor("是否打开淘宝APP？", getColor(R.color.basis_black))
                    .setCancelTextAndColor(leftTxt, getColor(R.color.personal_text_gray_color))
                    .setConfirmTextAndColor(rightTxt, getColor(R.color.red)).setListener(object : DialogActionListener {
                        override fun onCancel(dialog: Dialog) {
                            dialog.dismiss()
                        }

                        override fun onConfirm(dialog: Dialog) {
                            dialog.dismiss()
                            openExternalApp(intentUrl)
                        }
                    }).show()
            }

            //处理相册input标签
            override fun onShowFileChooser2(filePathCallback: ValueCallback<Array<Uri>>?) {
                if (filePathCallback != null) {
                    // The cast lets the stored callback later receive arrays whose elements may be
                    // null.
                    this@WebActivity.filePathCallback = filePathCallback as ValueCallback<Array<Uri?>?>
                    // A denied camera permission answers the page with null at once, releasing the
                    // pending file request.
                    PermissionHelper.requestCamera(currentActivity) { success ->
                        if (success) {
                            startCamera()
                        } else {
                            this@WebActivity.filePathCallback?.onReceiveValue(null)
                        }
                    }
                }
            }
        })
        parseTitle = extras.getBoolean("PARSE_TITLE")
        url = extras.getString("URL")
        url?.let { webView?.loadUrl(it) }
        // Before any file was chosen the listener returns false and the web view keeps its own
        // long-press handling; afterwards it consumes the press and saves a screenshot once
        // storage permission is granted.
        webView?.setOnLongClickListener { v ->
            if (!fileChosen) return@setOnLongClickListener false
            PermissionHelper.requestStorage(currentActivity) { success ->
                if (success) {
                    saveScreenShotView(v)
                }
            }
            true
        }
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init()
        // Both branches pad the decor view's top by the status bar height, for example 72 px of
        // status bar gives 72 px of top padding, paint it white, and return the insets unconsumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { view: View, insets: WindowInsets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                view.setBackgroundColor(getColor(R.color.white))
                view.setPadding(0, statusBarInsets.top, 0, 0)
                insets
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v: View, insets: WindowInsetsCompat ->
                v.setBackgroundColor(getColor(R.color.white))
                v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
                insets
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_web
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        // Registered here because registerForActivityResult must be called before the activity is
        // started; startCamera launches it later.
        pickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult? ->
            if (result == null) return@registerForActivityResult
            // A null data intent covers both a camera capture written to EXTRA_OUTPUT and a
            // cancelled chooser; the size checks below tell them apart.
            if (result.data == null) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    // From Android 11 the camera writes to the media-store entry in cameraUri.
                    if (contentSize(cameraUri) > 0L) {
                        filePathCallback?.onReceiveValue(arrayOf(cameraUri))
                        fileChosen = true
                    } else {
                        filePathCallback?.onReceiveValue(null)
                    }
                    return@registerForActivityResult
                }
                try {
                    // Below Android 11 the captured file is scanned first, and the page is
                    // answered asynchronously in the scan callback depending on whether the file
                    // has a size above zero.
                    MediaScannerConnection.scanFile(
                        this@WebActivity,
                        arrayOf(photoPath),
                        null
                    ) { path: String?, _: Uri? ->
                        if (FileSizeUtil.getFileSize(path, 1) > 0.0) {
                            filePathCallback?.onReceiveValue(arrayOf(Uri.fromFile(photoFile)))
                            fileChosen = true
                        } else {
                            filePathCallback?.onReceiveValue(null)
                        }
                    }
                } catch (e: Exception) {
                    filePathCallback?.onReceiveValue(null)
                    e.printStackTrace()
                }
            } else {
                // A returned data intent is a gallery pick; its Uri, possibly null, is passed as a
                // one-element array.
                fileChosen = true
                filePathCallback?.onReceiveValue(
                    arrayOf(
                        if (result.data != null) result.data!!.data else null
                    )
                )
            }
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        titleView = findViewById(R.id.titleTxt)
        titleView?.isSelected = true
        webView = findViewById<ProgressWebView?>(R.id.baseWebView)
        progressBar = findViewById<ProgressBar?>(R.id.progressBar)
        findViewById<View>(R.id.titleBack)?.setOnClickListener(this)
    }

    fun onEmptyClick() {}

    override fun onClick(v: View) {
        if (v.id == R.id.titleBack) {
            finish()
        }
    }

    /**
     * Routes every finish call, including the back button, through web history: with two earlier
     * pages the first two presses go back and the third closes the activity.
     */
    override fun finish() {
        if (webView?.canGoBack() == true && !dialogShown) {
            webView?.goBack()
        } else {
            super.finish()
        }
    }

    override fun onDestroy() {
        webView?.let {
            it.destroy()
        }
        super.onDestroy()
    }

    private fun openExternalApp(url: String?) {
        try {
            // A null URL builds an ACTION_VIEW intent with no data; any failure to start it, such
            // as no app handling the URI, is only printed.
            val intent = Intent(Intent.ACTION_VIEW, if (url != null) Uri.parse(url) else null)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Reads the size from the file descriptor; a null URI, a null descriptor or any exception
     * gives 0, which callers treat as no photo.
     */
    private fun contentSize(uri: Uri?): Long {
        if (uri == null) return 0L
        return try {
            contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Names the file by the current time in milliseconds; on a write error it returns before the
     * share dialog and the media scan, and the stream is closed in both cases.
     */
    private fun saveBitmap(bitmap: Bitmap) {
        val picFileDir = AppConstants.PICTURE_DIR
        FileUtils.createOrExistsDir(picFileDir)
        val picFile = picFileDir + "/" + System.currentTimeMillis() + ".jpg"
        imagePath = picFile
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(picFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
        } catch (e: IOException) {
            e.printStackTrace()
            return
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        showShareDialog(picFile)
        ScreenUtils.scanMediaFile(this, picFile)
    }

    fun saveScreenShotView(view: View) {
        // The view must be laid out, since createBitmap rejects a zero width or height; the bitmap
        // holds what the view currently draws.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        saveBitmap(bitmap)
    }

    /**
     * Converts the callback into a resource name that shareToPlatform matches back to share target
     * code 1.
     */
    override fun onShareWechat(filePath: String) {
        val name = resources.getString(R.string.share_wechat)
        shareToPlatform(name, filePath)
    }

    override fun onShareMoment(filePath: String) {
        val name = resources.getString(R.string.share_moment)
        shareToPlatform(name, filePath)
    }


    /**
     * Any name other than the two resource strings does nothing, without a share or a toast.
     */
    private fun shareToPlatform(name: String, picFile: String) {
        if (name == resources.getString(R.string.share_wechat)) {
            ShareUtils2.shareImage(this, File(picFile), 1)
            ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
        } else if (name == resources.getString(R.string.share_moment)) {
            ShareUtils2.shareImage(this, File(picFile), 2)
            ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
        }
    }

    private fun showShareDialog(picFile: String) {
        // The dialog appears only while the activity is alive, and it is not cancelable, so it
        // closes only through its own controls.
        if (com.blankj.utilcode.util.ActivityUtils.isActivityAlive(this)) {
            shareDialog = ShareImageDialog.newInstance(picFile, this)
            shareDialog?.setCancelable(false)
            shareDialog?.showDialog(supportFragmentManager)
        }
    }


    private fun startCamera() {
        // "hh" is the 12-hour clock, so a shot at 14:05:09 gives a suffix ending 020509.
        val timeStamp = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
        val imagePath = AppConstants.PICTURE_DIR
        photoPath = "$imagePath/FACE/IMG_$timeStamp.jpg"
        if (photoPath != null) {
            photoFile = File(photoPath)
            // Creates the parent folders and an empty file before the camera is launched.
            FileUtils.createOrExistsFile(photoFile)
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE) //拍照意图
            var photoUri: Uri?
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                photoUri = contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    ContentValues(1)
                )
            } else {
                // getUriForFile throws unless a FileProvider with this authority is declared.
                val authority = packageName + ".fileprovider"
                photoUri =
                    FileProvider.getUriForFile(this, authority, photoFile!!.absoluteFile)
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            cameraUri = photoUri
            // The chooser offers the gallery pick with the camera intent as an extra initial
            // choice, and both results arrive in pickerLauncher's handler.
            val pickIntent = Intent(
                Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            val chooserIntent = Intent.createChooser(pickIntent, "选择图片")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cameraIntent))
            pickerLauncher?.launch(chooserIntent)
        }
    }

    companion object {
        // 启动WebActivity
        // PARSE_TITLE：是否从网页解析标题
        // OPEN_WITH_BROWSER：是否通过浏览器打开
        fun start(
            context: Context,
            url: String?,
            parseTitle: Boolean = true,
            withBrowser: Boolean = true
        ) {
            // With a traditional Chinese locale only a toast is shown and the activity is not
            // started.
            if (ScreenUtils.isTraditionalChinese(context)) {
                ToastUtil.showCenter(context, "開發中...")
                return
            }
            // These keys must match the ones read in onPostInit.
            val bundle = Bundle()
            bundle.putBoolean("PARSE_TITLE", parseTitle)
            bundle.putBoolean("OPEN_WITH_BROWSER", withBrowser)
            bundle.putString("URL", url)
            ActivityNavigator.startActivity(context, WebActivity::class.java, bundle)
        }
    }
}
