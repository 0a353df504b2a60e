/*
 * Plays one stored video full screen and lets the viewer delete, save or share it. initData reads
 * the video key, an id for deletion and two owner ids from the intent extras, and shows the delete
 * button only to a matching stored user. It then gets a local copy through getLocalVideoPath,
 * downloading from OSS when the copy is missing, and starts playback. Save and share both copy
 * into AppConstants.downloadDir and skip the download when a non-empty file is already there.
 * resolveInDir checks every derived path, and the mute state is kept in step between the base
 * activity and the player.
 */
package com.bridarex.time_diary.activity

import android.app.Dialog
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.blankj.utilcode.util.FileUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.AIoTNewVideoPlayer
import com.bridarex.baselib.base.BaseVolumeActivity
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.time_diary.R
import com.bridarex.time_diary.http.HttpUtils
import app.config.AppConstants
import listener.DialogActionListener
import java.io.File
import app.permission.PermissionHelper

class ObmeTixPlayActivity : BaseVolumeActivity() {

    /**
     * Bound in initView; every use is null-safe, and onDestroy releases and clears it.
     */
    private var mediaPlayer: AIoTNewVideoPlayer? = null
    /**
     * Hidden in initData unless the stored user uid matches originalUid or createId.
     */
    private var deleteView: AppCompatImageView? = null

    // data
    private var videoUrl: String? = null
    /**
     * Id that deleteVideo passes to HttpUtils.deleteObmeTixVideo.
     */
    private var warmId: String? = null
    private var createId: String? = null  // 创建者
    private var originalUid: String? = null // 原始发布用户id

    /**
     * Keeps the player's mute flag in step with the base activity's state whenever that state
     * changes.
     */
    override fun onMuteStatusChanged(mute: Boolean, volume: Int) {
        super.onMuteStatusChanged(mute, volume)
        mediaPlayer?.setPlayerMuteStatus(isVolumeMute())
    }

    override fun getLayoutResId(): Int {
        return R.layout.time_capsule_player_activity
    }

    override fun initData() {
        super.initData()
        // With no extras the method returns before loading is shown, so nothing is played.
        val bundle = intent.extras ?: return

        showLoading()

        videoUrl = bundle.getString("videoUrl")
        warmId = bundle.getString("warmId")
        createId = bundle.getString("createId")
        originalUid = bundle.getString("originalUid")

        // Playback always starts unmuted, whatever mute state the base activity held before.
        setVolumeMute(false)
        mediaPlayer?.setPlayerMuteStatus(false)

        val userUid = SpUtils.getString(this, "USERUID")
        // 用户创建或者发布视频,才展示删除按钮
        deleteView?.visibility = if (userUid == originalUid || userUid == createId) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // The callback dismisses the loading indicator shown above, then plays the resolved local
        // file.
        getLocalVideoPath {
            dismissLoading()
            mediaPlayer?.playVideo(it, "", false)
        }
    }

    override fun initImmersion() {
        ImmersionBar.with(this)
            .statusBarColor(R.color.black)
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.black)
            .navigationBarDarkIcon(false)
            .init()
    }

    // 获取本地路径
    fun getLocalVideoPath(onReady: (String) -> Unit) {
        // Files are cached per user under USER_FILE_DIR/<uid>, so each user keeps a separate copy.
        val userUid = SpUtils.getString(this, "USERUID")
        val localDir = AppConstants.USER_FILE_DIR + "/" + userUid
        FileUtils.createOrExistsDir(localDir)

        videoUrl?.let {
            // The text after the first slash becomes the relative file name: for
            // "bucket/clips/a.mp4" indexOf gives 6 and the name is "clips/a.mp4"; with no slash
            // indexOf is -1 and the whole key is used.
            val fileName = it.substring(it.indexOf("/") + 1)
            // A name that escapes the cache directory ends the flow here: loading is dismissed and
            // onReady is never called.
            val localFilePath = resolveInDir(localDir, fileName) ?: run {
                dismissLoading()
                return
            }

            // An existing cached file is played directly, with no network request.
            if (FileUtils.isFileExists(localFilePath)) {
                onReady(localFilePath)
            } else {
                // A non-empty result counts as success. On failure the partial file is deleted so
                // the isFileExists check above won't take it for a cached copy next time, and
                // loading is dismissed.
                OssUtils.downFromOSS(it, localFilePath) { result ->
                    if (result.isNotEmpty()) {
                        onReady(localFilePath)
                    } else {
                        File(localFilePath).delete()
                        dismissLoading()
                    }
                }
            }
        }
    }

    /**
     * Returns dir/fileName only when the canonical target lies strictly inside the canonical dir,
     * else null. For dir /d/u1, "a.mp4" passes, but "../u2/a.mp4" resolves to /d/u2/a.mp4 and
     * fails. Adding the separator stops a sibling such as /d/u1x from matching the prefix /d/u1.
     * The returned path is built from the unresolved strings, not the canonical ones.
     */
    private fun resolveInDir(dir: String, fileName: String): String? {
        val base = File(dir).canonicalFile
        val target = File(base, fileName).canonicalFile
        return if (target.path.startsWith(base.path + File.separator)) "$dir/$fileName" else null
    }

    fun deleteVideo() {
        // Loading is dismissed in both callbacks; on success the activity is closed.
        showLoading()
        warmId?.let {
            HttpUtils.deleteObmeTixVideo(it, true, onSuccess = {
                dismissLoading()
                finish()
            }, onFailed = {
                dismissLoading()
                ToastUtil.showBottom2(this, "删除失败，请重试")
            })
        }
    }

    fun showDownloadSuccess() {
        ToastUtil.showCenter(this, resources.getString(R.string.file_download_success_to_album))
    }

    fun saveVideo() {
        videoUrl?.let {
            val downloadDir = AppConstants.downloadDir
            FileUtils.createOrExistsDir(downloadDir)

            val fileName = it.substring(it.indexOf("/") + 1)
            val downloadPath = resolveInDir(downloadDir, fileName) ?: return

            // A non-empty file counts as already saved, so only the toast is shown; an empty file
            // left by an earlier createOrExistsFile is downloaded again.
            if (File(downloadPath).length() > 0) {
                showDownloadSuccess()
                return
            }

            FileUtils.createOrExistsFile(downloadPath)

            // The success toast appears only when the download returns a non-empty result; a
            // failure shows nothing.
            OssUtils.downFromOSS(it, downloadPath) {
                if (it.isNotEmpty()) {
                    showDownloadSuccess()
                }
            }

        }
    }

    private fun showDeleteDialog() {
        val content = getString(R.string.time_capsule_delete_tips)
        val cancel = this.resources.getString(R.string.Cancel)
        val delete = this.resources.getString(R.string.dialog_delete)
        CommonDialog.getOrCreate(this)
            .setContentAndColor(content, this.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancel, this.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(delete, this.resources.getColor(R.color.red, null))
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                // deleteVideo shows loading and finishes this activity once the delete request
                // succeeds.
                override fun onConfirm(dialog: Dialog) {
                    deleteVideo()
                    dialog.dismiss()
                }

            }).show()
    }

    /**
     * Offers WeChat as the only share target. Choosing it reuses a non-empty file in downloadDir,
     * or downloads one first, and then hands it to shareFile.
     */
    fun showShareDialog() {
        val list = arrayListOf<String>()
        list.add(resources.getString(R.string.share_wechat))

        DialogFactory.getInstance().createShareDialog(this, list) { item ->
            when (item) {
                resources.getString(R.string.share_wechat) -> {
                    videoUrl?.let {
                        val downloadDir = AppConstants.downloadDir
                        FileUtils.createOrExistsDir(downloadDir)

                        val fileName = it.substring(it.indexOf("/") + 1)
                        val downloadPath = resolveInDir(downloadDir, fileName) ?: return@let

                        if (File(downloadPath).length() > 0) {
                            shareFile(downloadPath)
                        } else {
                            FileUtils.createOrExistsFile(downloadPath)
                            OssUtils.downFromOSS(it, downloadPath) {
                                if (it.isNotEmpty()) {
                                    shareFile(it)
                                }
                            }
                        }
                    }
                }
            }
            // Shown at once for any selection, before any download started above has finished.
            ToastUtil.showBottom2(this, getString(R.string.ssdk_oks_sharing))
        }.show()
    }

    fun shareFile(path: String) {
        ShareUtils2.shareVideo(this, File(path), 1)
    }

    override fun initView() {
        super.initView()
        findViewById<AppCompatImageView>(R.id.closeView)?.setOnClickListener {
            finish()
        }
        deleteView = findViewById(R.id.deleteView)
        deleteView?.setOnClickListener {
            showDeleteDialog()
        }
        findViewById<AppCompatImageView>(R.id.shareView)?.setOnClickListener {
            showShareDialog()
        }
        findViewById<AppCompatImageView>(R.id.downloadView)?.setOnClickListener {
            // Saving runs only after storage permission is granted; a denial does nothing.
            PermissionHelper.requestStorage(this) { granted: Boolean ->
                if (granted) {
                    saveVideo()
                }
            }
        }

        mediaPlayer = findViewById(R.id.mediaPlayer)
        mediaPlayer?.let { player ->
            player.fullscreen.visibility = View.GONE
            player.setPlayerListener(object : AIoTNewVideoPlayer.PlayerListener {
                override fun onFullscreenChange(isFullscreen: Boolean) {}

                // Flips the base activity's mute flag, then applies the new value to the player
                // and app-wide through setAppMute.
                override fun onVoiceClick() {
                    setVolumeMute(!isVolumeMute())
                    player.setPlayerMuteStatus(isVolumeMute())
                    setAppMute(isVolumeMute())
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.releasePlayer()
        mediaPlayer = null
    }

    override fun onPause() {
        super.onPause()
        // Only switches the player to its paused display; this class has no matching resume
        // handling.
        mediaPlayer?.showPausedState()
    }
}
