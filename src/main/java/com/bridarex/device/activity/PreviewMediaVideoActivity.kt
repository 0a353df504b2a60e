/*
 * Plays the video named by the launching intent's "url" extra and lets the user close, save, share
 * or delete it. initData first probes the file with a throwaway MediaPlayer to read its width and
 * height, writes that ratio into the ConstraintLayout and the shared videoRatio field, and only
 * then calls loadVideo to start the real player. Fullscreen changes reported by the player
 * listener switch orientation, hide the four action buttons and later rebuild the portrait layout
 * from videoRatio. Mute state lives in the volume base class and is pushed to the player on load,
 * on voice clicks and on volume changes.
 */
package com.bridarex.device.activity

import com.bridarex.baselib.util.ScreenUtils

import android.app.Dialog
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.FileUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.AIoTNewVideoPlayer
import com.bridarex.baselib.base.BaseVolumeActivity
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.R
import app.config.AppConstants
import listener.DialogActionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import app.permission.PermissionHelper
import java.io.File
import java.io.IOException

class PreviewMediaVideoActivity : BaseVolumeActivity(), View.OnClickListener {

    private var videoPlayer: AIoTNewVideoPlayer? = null

    private var videoUrl: String? = null

    private var shareDialog: Dialog? = null

    private var deletePath: String? = null

    private var deviceType: String? = null

    /**
     * ConstraintLayout ratio string in "h,W:H" form; it starts at 16:9 and is replaced once
     * probing finishes, so exitFullscreen restores the video's real aspect only after that point.
     */
    private var videoRatio: String = "h,16:9"

    private var cancelView: AppCompatImageView? = null
    private var downView: AppCompatImageView? = null
    private var deleteView: AppCompatImageView? = null
    private var shareView: AppCompatImageView? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_preview_media_video
    }

    override fun initData() {
        super.initData()
        // Without extras nothing is probed or loaded, and the player stays empty.
        val extra = intent.extras ?: return
        videoUrl = extra.getString("url")
        deviceType = extra.getString("deviceType", "")

        // This player only measures the video. It is released in the prepared callback or after an
        // IOException, and playback itself goes through videoPlayer.
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setDataSource(videoUrl)
            //异步准备视频
            mediaPlayer.prepareAsync()
            //设置视频准备好的监听
            mediaPlayer.setOnPreparedListener {
                //设置player的大小，宽度match_parent, 高度：按照当前比例根据宽度自适应
                MainScope().launch(Dispatchers.Main) {
                    val rootLl: ConstraintLayout = findViewById(R.id.root_cl)
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(rootLl)
                    // For a 1920x1080 video this gives "h,1920:1080", so the height follows the
                    // full width at that ratio.
                    videoRatio = "h," + it.videoWidth + ":" + it.videoHeight
                    constraintSet.setDimensionRatio(
                        R.id.videoPlayer,
                        videoRatio
                    )
                    constraintSet.applyTo(rootLl)
                    //设置按钮是否可见
                    if (it.videoWidth > it.videoHeight) {
                        videoPlayer?.fullscreen?.visibility = View.VISIBLE
                    } else {
                        videoPlayer?.fullscreen?.visibility = View.GONE
                    }
                    it.release()
                    //加载视频
                    loadVideo()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            mediaPlayer.release()
        }
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.basis_black)
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.basis_black)
            .navigationBarDarkIcon(false)
            .hideBar(BarHide.FLAG_HIDE_BAR)
            .init()
    }

    override fun initView() {
        super.initView()
        cancelView = findViewById(R.id.cancelIv)
        downView = findViewById(R.id.downIv)
        deleteView = findViewById(R.id.deleteIv)
        shareView = findViewById(R.id.shareIv)

        cancelView?.setOnClickListener(this)
        downView?.setOnClickListener(this)
        deleteView?.setOnClickListener(this)
        shareView?.setOnClickListener(this)

        videoPlayer = findViewById(R.id.videoPlayer)
        videoPlayer?.setPlayerListener(playerListener)
    }

    override fun onVolumeInit() {
        videoPlayer?.showPausedState()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cancelIv -> finish()
            R.id.downIv -> {
                handleAction(0)
            }
            R.id.deleteIv -> {
                showDeleteDialog(videoUrl)
            }
            R.id.shareIv -> {
                handleAction(1)
            }
        }
    }

    // --- 播放器监听器 ---
    private val playerListener = object : AIoTNewVideoPlayer.PlayerListener {
        override fun onFullscreenChange(isFullscreen: Boolean) {
            if (isFullscreen) {
                enterFullscreen()
            } else {
                exitFullscreen()
            }
        }

        override fun onVoiceClick() {
            // Flips mute in the base class and then reads it back, so the player and the base
            // class agree; the call below pushes the same state again with type 0.
            setVolumeMute(!isVolumeMute())
            videoPlayer?.setPlayerMuteStatus(isVolumeMute())
            onVolumeStateChanged(isVolumeMute(), 0)
        }
    }

    override fun onVolumeStateChanged(isMute: Boolean, type: Int) {
        videoPlayer?.setPlayerMuteStatus(isVolumeMute())
    }

    // ---全屏操作---
    fun enterFullscreen() {
        setLandscape()
        setControlsHidden(true)
        // 强制更改布局参数，突破 ConstraintLayout 的限制
        videoPlayer!!.layoutParams = videoPlayer!!.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        videoPlayer?.setFullscreenMode()
    }

    fun exitFullscreen() {
        setPortrait()
        setControlsHidden(false)
        // 恢复布局参数
        videoPlayer!!.layoutParams = (videoPlayer!!.layoutParams as ConstraintLayout.LayoutParams).apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = 0
            dimensionRatio = videoRatio
            topToBottom = R.id.titleLayout
        }
        videoPlayer?.setPortraitMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoPlayer?.releasePlayer()
    }

    // 仅加载 mp4 和 mov 视频
    private fun loadVideo() {
        // This is a case-insensitive substring test anywhere in the URL, so ".MP4" is accepted and
        // "a.mp4.tmp" passes.
        if (videoUrl?.contains(".mp4", ignoreCase = true) != true && videoUrl?.contains(".mov", ignoreCase = true) != true) {
            return
        }
        videoPlayer?.playVideo(videoUrl, "", false)
        videoPlayer?.setPlayerMuteStatus(isVolumeMute())
    }

    /**
     * Type 0 saves the video to the album once storage permission is granted; any other value
     * opens the share dialog. The path is stored in deletePath before the permission callback
     * reads it later.
     */
    private fun handleAction(type: Int) {
        if (type == 0) {
            this.deletePath = videoUrl
            PermissionHelper.requestStorage(this) {
                if (it) {
                    SimFileUtils.saveToAlbum(mContext, deletePath, false)
                    MediaFileDBUtils.notifyImageChanged(deletePath)
                }
            }
        } else {
            val shareList: MutableList<String> = ArrayList()
            // The share item is offered only for listed device types; a missing "deviceType" extra
            // defaults to "", which the list includes.
            if (deviceType in deviceTypes) {
                shareList.add(resources.getString(R.string.share_wechat))
            }
            // The dialog is built once and reused, so its items reflect deviceType as it was on
            // the first share click.
            if (shareDialog == null) {
                shareDialog = DialogFactory.getInstance().createShareDialog(
                    this, shareList
                ) {
                    if (it == resources.getString(R.string.share_wechat)) {
                        videoUrl?.let { url ->
                            shareToWeChat(url)
                        }
                    }
                    // This toast shows for every item picked while the messaging app is installed,
                    // not only when the share starts.
                    val msg = getString(R.string.ssdk_oks_sharing)
                    if (AppUtils.isAppInstalled("com.tencent.mm")) {
                        ToastUtil.showBottom2(mContext, msg)
                    }
                }
            }
            shareDialog!!.show()
        }
    }

    private fun shareToWeChat(path: String) {
        if (!AppUtils.isAppInstalled("com.tencent.mm")) {
            ToastUtil.showBottom2(this, "请先下载微信")
        } else {
            try {
                val destUrl = AppConstants.SHARE_DIR
                val destDir = File(destUrl)
                FileUtils.createOrExistsDir(destDir)
                // The copy keeps the source file name, so ".../clip.mp4" goes to clip.mp4 inside
                // the share directory.
                val shareFile = File(destDir, path.substringAfterLast("/"))
                // Sharing starts only when the copy reports success; a failed copy does nothing
                // visible, and a thrown exception is only printed.
                ScreenUtils.copyFile(this, path, shareFile.path) { success: Boolean ->
                    if (success) {
                        ShareUtils2.shareVideo(this, File(shareFile.path), 1)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Only the confirm button deletes anything; the listener receives the path passed in here.
     */
    private fun showDeleteDialog(path: String?) {
        val content = getString(R.string.dialog_delete_file)
        val cancel = mContext.resources.getString(R.string.Cancel)
        val sure = mContext.resources.getString(R.string.dialog_delete)
        CommonDialog.getOrCreate(mContext)
            .setContentAndColor(content, mContext.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancel, mContext.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(sure, mContext.resources.getColor(R.color.red, null))
            .setListener(DeleteConfirmListener(path, this))
            .show()
    }

    /**
     * Kept as a nested class that gets the path and the activity passed in. Confirming deletes the
     * file, then runs the media scan for that path, removes the database record, and closes both
     * the dialog and the activity.
     */
    private class DeleteConfirmListener(
        private val path: String?,
        private val activity: PreviewMediaVideoActivity
    ) : DialogActionListener {
        override fun onCancel(dialog: Dialog) {
            dialog.dismiss()
        }

        override fun onConfirm(dialog: Dialog) {
            // 删除源文件
            FileUtils.delete(path)
            // 刷新媒体库
            ScreenUtils.scanMediaFile(activity, path)
            // The path must be non-null here; it comes from the "url" extra.
            MediaFileDBUtils.removeFile(path!!)
            dialog.dismiss()
            activity.finish()
        }
    }

    /**
     * Hides or shows all four action buttons together, so fullscreen shows only the player.
     */
    private fun setControlsHidden(hidden: Boolean) {
        cancelView?.visibility = if (hidden) View.GONE else View.VISIBLE
        shareView?.visibility = if (hidden) View.GONE else View.VISIBLE
        downView?.visibility = if (hidden) View.GONE else View.VISIBLE
        deleteView?.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * Includes the empty string, so a launch without a device type still offers the share
         * item.
         */
        private val deviceTypes = arrayOf(
            "",
            "BABYCAM",
            "BABYPRO",
            "BABY2",
            "FLAG_BABY2",
            "5d9da380dabbcf81130925",
            "BABYPRO_TENCENT",
            "CHAIR"
        )
    }

    override fun onPause() {
        // The player is paused before the base class handles onPause.
        videoPlayer?.showPausedState()
        super.onPause()
    }
}
