/*
 * Renders a template video in the background from the extras passed to this screen, shows frame
 * progress in a circular bar, then uploads the finished MP4 and its thumbnail and registers them
 * with the server. On success it copies the video to the gallery and opens the share screen.
 * initData reads the extras and starts the export on the IO dispatcher. The exporter's completion
 * callback switches to the main thread and calls uploadFiles, and uploadFiles calls saveToGallery
 * only after the server accepts the upload. progressView stays null until initView finds it, and
 * its safe calls turn any earlier progress update into a no-op.
 */
package com.bridarex.time_diary.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.time_diary.R
import com.bridarex.time_diary.database.MaterialCacheUtils
import com.bridarex.time_diary.http.HttpUtils
import app.permission.PermissionHelper
import diary.LocalMediaManager
import video.VideoExporter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.seconds

class TemplateExportActivity : BaseActivity2() {
    private var progressView: CricleProgressBarTextView? = null
    private var shareLauncher: ActivityResultLauncher<Intent>? = null
    private var pagPath: String? = null
    /**
     * Stays -1 only when there are no extras. The value goes to the exporter, builds the file base
     * name and is sent with the server request.
     */
    private var videoType = -1
    private var editableImageIndex = ""
    private var editableTextIndex = ""
    private var fontName = ""
    private var birthDay = ""

    /**
     * The exporter lives as long as this activity and is released in onDestroy.
     */
    private val exporter = VideoExporter()

    override fun getLayoutId(): Int = R.layout.activity_clip_the_same_export

    override fun initData() {
        super.initData()
        // Without extras nothing is exported and every field keeps its default.
        val bundle = intent.extras ?: return
        // getInt returns 0 when the key is absent, not -1.
        videoType = bundle.getInt("videoType")
        birthDay = bundle.getString("birthDay") ?: ""
        pagPath = bundle.getString("pagPath")
        editableImageIndex = bundle.getString("editableImageIndex") ?: ""
        editableTextIndex = bundle.getString("editableTextIndex") ?: ""
        fontName = bundle.getString("fontName") ?: ""

        lifecycleScope.launch(Dispatchers.IO) {
            // A missing pagPath ends the coroutine silently and leaves the progress bar at its
            // start.
            val path = pagPath ?: return@launch
            val saveDir = LocalMediaManager.getVideoDir(mContext).also { FileUtils.createOrExistsDir(it) }
            // buildCapsuleName is called again in uploadFiles, so the object keys share this
            // file's base name only if it returns the same value for the same videoType both
            // times.
            val outputMp4 = "$saveDir/${LocalMediaManager.buildCapsuleName(videoType)}.mp4"

            exporter.prepare(path, outputMp4, fontName)
            val images = MaterialCacheUtils.getAll(mContext)

            exporter.exportVideo(birthDay, videoType, images, editableImageIndex, editableTextIndex, { frame, total ->
                lifecycleScope.launch(Dispatchers.Main) {
                    progressView?.setProgressNum(frame.toFloat())
                    // setMaxNum takes an Int, so total is truncated by toInt.
                    progressView?.setMaxNum(total.toInt())
                }
            }, { thumbPath ->
                // The export callback delivers the thumbnail; the video itself is outputMp4
                lifecycleScope.launch(Dispatchers.Main) {
                    showLoading("正在保存视频，请稍等...")
                    uploadFiles(thumbPath, outputMp4)
                    // Fills the bar to its maximum, falling back to 100 when the view is absent.
                    progressView?.setProgressNum(progressView?.maxNum ?: 100F)
                }
            })
        }
    }

    override fun initView() {
        super.initView()

        // Whatever result the share screen returns, this activity closes.
        shareLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            finish()
        }

        progressView = findViewById(R.id.circleBarView)
    }

    private fun saveToGallery(videoPath: String, newSaveVideoPath: String) {
        PermissionHelper.requestStorage(this) { result ->
            if (result) {
                // The copy runs only after storage permission is granted. A denial leaves the user
                // on this screen with nothing copied.
                ScreenUtils.copyFileWithToast(this, true, videoPath, newSaveVideoPath, "已保存至手机相册")
                SimFileUtils.cacheFileSize(videoPath)
                LocalMediaManager.setShouldShowObmeTixDialog("")
                val bundle = Bundle().apply { putString("videoPath", newSaveVideoPath) }
                val intent = Intent(mContext, TemplateShareActivity::class.java)
                intent.putExtras(bundle)
                shareLauncher?.launch(intent)
                finish()
            }
        }
    }

    /**
     * Uploads the video, then the thumbnail, one after the other on IO. It asks the server to
     * record them by object key only when both return non-empty URLs; the URLs themselves are not
     * sent.
     */
    private fun uploadFiles(thumbPath: String, videoPath: String) {
        // Keeps the text after the last slash, so "/a/video/abc.mp4" gives "abc.mp4". With no
        // slash, lastIndexOf returns -1 and the whole path is kept.
        val videoName = videoPath.substring(videoPath.lastIndexOf("/") + 1)
        val newSaveVideoPath = FilePathUtil.getCameraFilePath(9, videoName)
        val userUid = SpUtils.getString(this@TemplateExportActivity, "USERUID")
        val baseName = LocalMediaManager.buildCapsuleName(videoType)
        // Object keys are grouped per user, for example "ObmeTix/<uid>/<base>.mp4", with the
        // thumbnail stored next to it as "<base>_thumb.png".
        val fileName = "ObmeTix/$userUid/$baseName.mp4"
        val imageName = "ObmeTix/$userUid/${baseName}_thumb.png"
        lifecycleScope.launch(Dispatchers.IO) {
            val videoUrl = OssUtils.uploadAndGetUrl(File(videoPath), fileName)
            val imageUrl = OssUtils.uploadAndGetUrl(File(thumbPath), imageName)
            withContext(Dispatchers.Main) {
                // If either upload fails, the activity stays open and only a toast is shown. A
                // server rejection below instead closes the activity after three seconds.
                if (!videoUrl.isNullOrEmpty() && !imageUrl.isNullOrEmpty()) {
                    HttpUtils.uploadObmeTixVideo(this@TemplateExportActivity, imageName, videoType, fileName, null, {
                        dismissLoading()
                        saveToGallery(videoPath, newSaveVideoPath)
                        LocalMediaManager.setObmeTixApply("##-1")
                    }, {
                        dismissLoading()
                        ToastUtil.showCenter(this@TemplateExportActivity, resources.getString(R.string.time_capsule_save_error))
                        lifecycleScope.launch(Dispatchers.Main) {
                            delay(3.seconds)
                            finish()
                        }
                    })
                } else {
                    dismissLoading()
                    ToastUtil.showCenter(this@TemplateExportActivity, resources.getString(R.string.time_capsule_save_error))
                }
            }
        }
    }

    /**
     * lifecycleScope is cancelled at destroy, so pending main-thread updates from its coroutines
     * do not run after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        exporter.release()
    }
}
