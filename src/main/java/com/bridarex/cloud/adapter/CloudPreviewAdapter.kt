package com.bridarex.cloud.adapter

import android.view.View
import android.widget.ProgressBar
import com.bridarex.baselib.base.AIoTProTraitVideoPlayer
import com.bridarex.baselib.photoView.PhotoView
import com.bridarex.baselib.util.GlideUtils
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

    private val players = arrayListOf<AIoTProTraitVideoPlayer>()

    private var currentPosition = 0
    private var soundEnabled = true

    override fun convert(helper: BaseViewHolder, item: PreviewData) {
        //显示图片或视频
        val preview = helper.itemView.findViewById<PhotoView>(R.id.previewMediaPic)
        val videoPlayer = helper.itemView.findViewById<AIoTProTraitVideoPlayer>(R.id.videoPlayer)
        // Appended on every bind and never removed, so setSoundEnabled and pauseAll reach every
        // player bound so far, recycled views included.
        players.add(videoPlayer)
        val progressBar = helper.itemView.findViewById<ProgressBar>(R.id.progressBar)
        // An empty video string marks an image item. An empty secretName means the image URL is
        // loaded directly. Otherwise the URL is resolved first.
        if (item.video.isEmpty()) {
            preview.visibility = View.VISIBLE
            videoPlayer.visibility = View.GONE
            progressBar.visibility = View.GONE
            if (item.secretName.isEmpty()) {
                GlideUtils.with(mContext)?.load(item.img)?.into(preview)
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
            videoPlayer.setMusicVideoPlayMode(true)
            videoPlayer.initPlayer()
            videoPlayer.setSound(soundEnabled)
            // The activity mute call always gets the same value as the player's sound flag, so the
            // two stay in step.
            activity.setAppMute(soundEnabled)
            videoPlayer.setPlayerListener(object : AIoTProTraitVideoPlayer.PlayerListener {
                override fun onClick() {
                    // The flag is shared by the adapter, so a tap on one video also sets the
                    // starting sound state for videos bound later.
                    soundEnabled = !soundEnabled
                    videoPlayer.setSound(soundEnabled)
                    activity.setAppMute(soundEnabled)
                }

                override fun onStateChanged(enabled: Boolean) {
                }
            })
            preview.visibility = View.GONE
            // An empty deviceId means the video path is played as is. Otherwise it goes through
            // OssUtils.getFileUrl. The progress bar is hidden either way.
            if (item.deviceId.isEmpty()) {
                progressBar.visibility = View.GONE
                videoPlayer.play(item.video, "", false)
            } else {
                progressBar.visibility = View.GONE
                videoPlayer.play(OssUtils.getFileUrl(item.video), "", false)
            }
        }
    }

    /**
     * The load is posted to the main dispatcher, so the loadFileUrl callback can call this from
     * any thread.
     */
    private fun loadPreviewImage(preview: PhotoView, it: String) {
        MainScope().launch(Dispatchers.Main) {
            GlideUtils.with(mContext)?.load(it)?.into(preview)
        }
    }

    //选中的位置
    fun selectPosition(it: Int) {
        currentPosition = it
        m(it)
    }

    fun setCurrentPosition(it: Int) {
        currentPosition = it
    }

    //是否有声音
    fun setSoundEnabled(enabled: Boolean) {
        soundEnabled = enabled
        players.forEach { video ->
            video.setSound(soundEnabled)
            activity.setAppMute(soundEnabled)
        }
    }

    fun pauseAll() {
        players.forEach { video ->
            video.pausePlay()
        }
    }
}
