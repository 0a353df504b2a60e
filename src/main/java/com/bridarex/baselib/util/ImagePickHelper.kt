/*
 * Starts image capture or gallery picking after a runtime permission grant, turns a returned Uri
 * into a filesystem path, and compresses an image file with Luban. The camera and gallery flows
 * only build intents and hand them to the caller's ActivityResultLauncher, so the captured or
 * picked image arrives in the caller's result callback rather than here. For the camera, onSuccess
 * receives the target file path right after launch, before any result comes back.
 * getFilePathFromUri and compressImage are separate entry points that share no state.
 */
package com.bridarex.baselib.util

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.os.EnvironmentCompat

import app.config.AppConstants
import app.config.StoragePaths
import app.permission.PermissionHelper

import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.R

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 结合 Luban 进行操作
 */
@Suppress("DEPRECATION")
object ImagePickHelper {

    /**
     * 请求相机权限（统一入口）
     */
    fun requestCameraPermission(
        activity: AppCompatActivity,
        launcher: ActivityResultLauncher<Intent>?,
        onSuccess: (String?) -> Unit
    ) {
        // The grant flag from PermissionHelper is passed through; a denial makes openCamera return
        // without calling onSuccess.
        PermissionHelper.requestCamera(activity) {
            openCamera(activity, launcher, onSuccess, it)
        }
    }

    /**
     * 打开相机
     */
    private fun openCamera(
        activity: AppCompatActivity,
        launcher: ActivityResultLauncher<Intent>?,
        onSuccess: (String?) -> Unit,
        isGrant: Boolean
    ) {
        if (!isGrant) return
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // A null file, returned when the new file's storage state isn't mounted, ends the flow
            // with no callback.
            val image = createImageFile(activity) ?: return
            val compressPath = image.absolutePath
            val intent = Intent().apply {
                action = MediaStore.ACTION_IMAGE_CAPTURE
                // getUriForFile needs a FileProvider declared with the authority packageName +
                // ".fileprovider" whose paths cover the FACE directory, otherwise it throws
                // IllegalArgumentException; the content Uri and the write grant let the camera app
                // write into this file.
                putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                        activity, activity.packageName + ".fileprovider",
                        image.absoluteFile
                    )
                )
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            launcher?.launch(intent)
            // onSuccess gets the path the camera will write to, even when launcher is null and
            // nothing was launched.
            onSuccess.invoke(compressPath)
        } else {
            ToastUtil.showDefault(activity, activity.resources.getString(R.string.NoCard))
            // Without mounted external storage the caller gets an empty path after the toast.
            onSuccess.invoke("")
        }
    }

    /**
     * 图片压缩回调
     */
    private class CompressCallback(
        private val onSuccess: (File) -> Unit,
        private val onError: ((Throwable) -> Unit)?
    ) : OnCompressListener {
        /**
         * Adapts the two lambdas to Luban's listener; with a null onError failures are dropped,
         * and onStart does nothing.
         */
        override fun onError(e: Throwable) {
            onError?.invoke(e)
        }

        override fun onSuccess(file: File) {
            onSuccess.invoke(file)

        }

        override fun onStart() {

        }
    }

    /**
     * 从相册选择图片
     */
    fun requestGalleryPermission(
        activity: AppCompatActivity,
        launcher: ActivityResultLauncher<Intent>?,
    ) {
        // Unlike the camera flow there is no success callback; a denied permission launches
        // nothing, and a chosen image comes back only through launcher.
        PermissionHelper.requestStorage(activity) {
            openGallery(launcher, it)
        }
    }

    /**
     * 打开相册
     */
    private fun openGallery(launcher: ActivityResultLauncher<Intent>?, it: Boolean) {
        if (!it) return
        val intent =
            Intent(Intent.ACTION_PICK, null).apply {
                setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*"
                )
                action = Intent.ACTION_GET_CONTENT
            }
        launcher?.launch(intent)
    }

    /**
     * 从 URI 获取文件路径
     */
    fun getFilePathFromUri(context: Context, uri: Uri): String {
        // Returns "" whenever no branch resolves a path, for example a document from another
        // provider or a query that finds no row.
        var filePath = ""
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            when {
                isExternalStorageDocument(uri) -> {
                    // A document id such as "primary:DCIM/a.jpg" splits into volume and relative
                    // path, giving EXTERNAL_STORAGE_PATH + "/DCIM/a.jpg"; ids for other volumes
                    // leave the path empty.
                    val split = docId.split(":")
                    val filtered = split.dropLastWhile { it.isEmpty() }
                    if (filtered.size >= 2) {
                        val type = filtered[0]
                        if ("primary".equals(type, ignoreCase = true)) {
                            filePath = AppConstants.EXTERNAL_STORAGE_PATH + "/" + filtered[1]
                        }
                    }
                }

                isDownloadsDocument(uri) -> {
                    // The document id must be numeric here; other ids leave the path empty.
                    val rowId = docId.toLongOrNull()
                    if (rowId != null) {
                        // The numeric id is appended to the public downloads Uri, and that row's
                        // data column is read.
                        val id = ContentUris.withAppendedId(
                            "content://downloads/public_downloads".toUri(),
                            rowId
                        )
                        filePath = getDataColumn(context, id, null, null)
                    }
                }

                isMediaDocument(uri) -> {
                    val split = docId.split(":")
                    val filtered = split.dropLastWhile { it.isEmpty() }
                    if (filtered.size >= 2) {
                        val type = filtered[0]
                        // An id like "image:42" selects the images table and queries the row whose
                        // _id is 42; types other than image, video and audio leave the path empty.
                        val contentUri: Uri? = when (type) {
                            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            else -> null
                        }
                        val selection = "_id=?"
                        val selectionArgs = arrayOf(filtered[1])
                        if (contentUri != null) {
                            filePath = getDataColumn(context, contentUri, selection, selectionArgs)
                        }
                    }
                }
            }
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            // File-scheme Uris carry the path directly; any other non-document Uri is queried for
            // its data column.
            filePath = uri.path ?: ""
        } else {
            filePath = getDataColumn(context, uri, null, null)
        }
        return filePath
    }

    /**
     * 图片压缩
     */
    fun compressImage(
        activity: Activity, path: String,
        onSuccess: (File) -> Unit,
        onError: ((Throwable) -> Unit)?
    ) {
        // A missing file is reported through onError and Luban is not started; with a null onError
        // the call ends silently.
        if (!FileUtils.isFileExists(path)) {
            onError?.invoke(Throwable("文件不存在"))
            return
        }

        // Compressed output goes under FILE_ROOT/compress, which is prepared before Luban
        // runs.
        val targetDir = AppConstants.FILE_ROOT + "/compress"
        FileUtils.createOrExistsDir(targetDir)
        val compressCallback = CompressCallback(onSuccess, onError)
        // Luban reports the compressed File or the error through compressCallback; ignoreBy(60)
        // sets the size threshold below which Luban leaves an image uncompressed.
        Luban.with(activity)
            .load(path)
            .ignoreBy(60)
            .setTargetDir(targetDir)
            .setCompressListener(compressCallback)
            .launch()
    }

    private fun createImageFile(activity: Activity): File? {
        // The name is JPEG_ plus a yyyyMMdd_HHmmss timestamp, so two captures within the same
        // second map to the same file.
        val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val timeStamp = formatter.format(Date())
        val imageFileName = String.format("JPEG_%s.jpg", timeStamp)
        val storageDir = StoragePaths.getAppDirectory(activity) + "/FACE"
        FileUtils.createOrExistsDir(storageDir)
        val file = File(storageDir, imageFileName)
        return file.takeIf { Environment.MEDIA_MOUNTED == EnvironmentCompat.getStorageState(it) }
    }

    private fun getDataColumn(
        context: Context,
        uri: Uri?,
        selection: String?,
        selectionArgs: Array<String>?,
    ): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // Reads the DATA column of the first matching row; uri!! throws on null, though each call
        // in this file passes a non-null Uri. use closes the cursor on the early return too, a
        // null cursor or empty result gives "", and a missing column makes getColumnIndexOrThrow
        // throw.
        context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                return it.getString(index)
            }
        }
        return ""
    }

    /**
     * These three authority checks pick the branch taken in getFilePathFromUri.
     */
    private fun isExternalStorageDocument(uri: Uri) = "com.android.externalstorage.documents" == uri.authority

    private fun isDownloadsDocument(uri: Uri) = "com.android.providers.downloads.documents" == uri.authority

    private fun isMediaDocument(uri: Uri) = "com.android.providers.media.documents" == uri.authority
}
