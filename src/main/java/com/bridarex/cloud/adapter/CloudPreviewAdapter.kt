/*
 * Binds each PreviewData as either a zoomable still image or a video player, choosing by whether
 * the item's video string is empty. Images load straight through Glide, or through
 * OssFileUtils.cacheImage when a secretName is present; the string that callback returns is then
 * loaded on the main thread. Video players share one soundEnabled flag with the activity's mute
 * state, and each bound player is kept in players. That list lets setSoundEnabled and pauseAll
 * reach players bound earlier.
 */
package com.bridarex.cloud.adapter

import android.view.View
import android.widget.ProgressBar
import com.bridarex.baselib.base.AIoTNewVideoPlayer
import com.bridarex.baselib.photoView.PhotoView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cloud.R
import com.bridarex.cloud.activity.CloudPreviewActivity
import com.bridarex.cloud.data.PreviewData
import com.bridarex.cloud.manager.OssFileUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class CloudPreviewAdapter(
    private val activity: CloudPreviewActivity,
    private val date: String,
    data: MutableList<PreviewData>
) :
    BaseQuickAdapter<PreviewData, BaseViewHolder>(R.layout.cloud_adapter_preview, data) {

    /**
     * Gets a player appended on every bind, so setSoundEnabled and pauseAll can act on each player
     * bound so far.
     */
    private val players = arrayListOf<AIoTNewVideoPlayer>()

    private var currentPosition = 0
    /**
     * Shared sound flag that starts true, so the first bound video starts unmuted; players receive
     * its inverse and the activity receives the value itself.
     */
    private var soundEnabled = true

    override fun convert(helper: BaseViewHolder, item: PreviewData) {
        //显示图片或视频
        val preview = helper.itemView.findViewById<PhotoView>(R.id.previewMediaPic)
        val videoPlayer = helper.itemView.findViewById<AIoTNewVideoPlayer>(R.id.videoPlayer)
        players.add(videoPlayer)
        val progressBar = helper.itemView.findViewById<ProgressBar>(R.id.progressBar)
        // An empty video string selects the image branch; any other value hides the PhotoView and
        // shows the player.
        if (item.video.isEmpty()) {
            preview.visibility = View.VISIBLE
            videoPlayer.visibility = View.GONE
            progressBar.visibility = View.GONE
            // Without a secretName the img string is loaded directly; with one, cacheImage
            // receives the user, image, secretName, device and this adapter's date, and its
            // callback supplies the string to load.
            if (item.secretName.isEmpty()) {
                GlideProvider.getRequestManager(mContext)?.load(item.img)?.into(preview)
            } else {
                OssFileUtils.cacheImage(
                    item.userId,
                    item.img,
                    item.secretName,
                    item.deviceId,
                    date
                ) {
                    loadPreviewImage(preview, it)
                }
            }
        } else {
            //视频
            videoPlayer.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            videoPlayer.setPortraitMode()
            videoPlayer.setPlayerOptions()
            // Player mute is the inverse of soundEnabled while setAppMute gets the flag itself:
            // soundEnabled true gives an unmuted player and setAppMute(true).
            videoPlayer.setPlayerMuteStatus(!soundEnabled)
            activity.setAppMute(soundEnabled)
            videoPlayer.setPlayerListener(object : AIoTNewVideoPlayer.PlayerListener {
                override fun onVoiceClick() {
                    // Flipping the shared flag changes later binds and setSoundEnabled, but here
                    // only this player's mute status is updated.
                    soundEnabled = !soundEnabled
                    videoPlayer.setPlayerMuteStatus(!soundEnabled)
                    activity.setAppMute(soundEnabled)
                }

                override fun onFullscreenChange(isFullscreen: Boolean) {
                }
            })
            preview.visibility = View.GONE
            // An empty deviceId means the video path is played as is. Otherwise it goes through
            // OssUtils.getPresignedUrl. The progress bar is hidden either way.
            if (item.deviceId.isEmpty()) {
                progressBar.visibility = View.GONE
                videoPlayer.playVideo(item.video, "", false)
            } else {
                progressBar.visibility = View.GONE
                videoPlayer.playVideo(OssUtils.getPresignedUrl(item.video), "", false)
            }
        }
    }

    private fun loadPreviewImage(preview: PhotoView, it: String) {
        // The Glide load runs on the main thread whatever thread the cacheImage callback arrives
        // on.
        MainScope().launch(Dispatchers.Main) {
            GlideProvider.getRequestManager(mContext)?.load(it)?.into(preview)
        }
    }

    //选中的位置
    fun selectPosition(it: Int) {
        // Stores the position and rebinds only that row.
        currentPosition = it
        notifyItemChanged(it)
    }

    fun setCurrentPosition(it: Int) {
        // Records the position without asking for a rebind, unlike selectPosition.
        currentPosition = it
    }

    //是否有声音
    fun setSoundEnabled(enabled: Boolean) {
        soundEnabled = enabled
        // Applies the new flag to every player collected in players, muting each with the inverse
        // value.
        players.forEach { video ->
            video.setPlayerMuteStatus(!soundEnabled)
            activity.setAppMute(soundEnabled)
        }
    }

    fun pauseAll() {
        // Puts every collected player into its paused state.
        players.forEach { video ->
            video.showPausedState()
        }
    }
}
