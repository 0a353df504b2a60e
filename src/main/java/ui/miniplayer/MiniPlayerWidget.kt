/*
 * Shows a compact now-playing bar inside a host activity's ConstraintLayout, mirrors each
 * Mp3InfoData update in its views and turns taps into text commands sent through HappyMusicApp.
 * attachTo has to run first: it stores the activity and launcher, tracks VIP permission, inflates
 * the bar and wires its click handlers, and before that the view updates reach only null fields.
 * bindPlayState and bindMp3Info then push each update into the views, reload the shared
 * HappyMusicApp.musicList when the album changes and refresh the cover when the track changes. The
 * album and track ids, the playing flag and the shared list tie the binders, the loaders and the
 * click handlers together.
 */
package ui.miniplayer

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.happy_music.R
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.happy_music.data.Mp3InfoData
import com.bridarex.happy_music.http.AlbumType
import com.bridarex.happy_music.manager.CollectType
import com.bridarex.happy_music.view.CircleBar
import com.bridarex.vip.activity.VipMainActivity
import com.bridarex.vip.app.VipApp
import com.bridarex.vip.data.PermissionData
import dialog.MusicPickerDialog
import api.CollectApi

class MiniPlayerWidget {
    private var rootView: View? = null
    private var listButton: androidx.appcompat.widget.AppCompatImageView? = null
    private var progressBar: CircleBar? = null
    private var coverView: androidx.appcompat.widget.AppCompatImageView? = null
    private var nameView: android.widget.TextView? = null
    private var activity: AppCompatActivity? = null
    private var launcher: ActivityResultLauncher<Intent>? = null

    /**
     * An empty albumId means no album yet, and both loaders return early on it.
     */
    private var albumId: String = ""
    /**
     * Starts as an empty string, so the first differing play_id triggers a cover refresh.
     */
    private var playId: String? = ""
    /**
     * An empty cover shows the placeholder and also skips the VIP gate on the play button.
     */
    private var coverUrl: String = ""
    private var playing: Boolean = false
    private var permission: PermissionData? = null

    /**
     * Looks up the current playId in the shared list. A match takes its cover and posts its index,
     * which the picker dialog later reads as the current row. With no match coverUrl keeps its
     * value, and bindMp3Info clears it before calling, so the placeholder appears.
     */
    private fun refreshCover() {
        val playController = HappyMusicApp

        playController.musicList.withIndex()
            .firstOrNull { it.value.pmId == playId }
            ?.let { (index, music) ->
                coverUrl = music.coverUrl.orEmpty()
                playController.playIndexLiveData.postValue(index)
            }

        if (coverUrl.isEmpty()) {
            coverView?.let { imageView ->
                GlideProvider.getRequestManager(activity)
                    ?.load(R.drawable.icon_music_cover)
                    ?.centerCrop()
                    ?.into(imageView)
            }
            return
        }

        // AlbumRepository produces the bitmap, and Glide only center-crops that bitmap into the
        // cover view.
        AlbumRepository.loadBitmap(coverUrl) { bitmap ->
            // The bitmap callback may arrive off the main thread
            Handler(Looper.getMainLooper()).post {
                GlideProvider.getRequestManager(activity)
                    ?.load(bitmap)
                    ?.centerCrop()
                    ?.into(coverView!!)
            }
        }
    }

    /**
     * A null update or one without a name hides the whole bar instead of showing stale data.
     */
    fun bindMp3Info(mp3Info: Mp3InfoData?) {
        if (mp3Info == null) {
            rootView?.visibility = View.GONE
            return
        }

        if (mp3Info.mp3_name.isNullOrEmpty()) {
            rootView?.visibility = View.GONE
            return
        }

        if (rootView?.visibility == View.GONE) {
            rootView?.visibility = View.VISIBLE
        }

        // The album is handled only when it changes. A null album_id is stored as "", which the
        // loaders ignore.
        if (albumId != mp3Info.album_id) {
            albumId = mp3Info.album_id.orEmpty()

            // MUSIC and FREE keep the current list, VIP fetches the album's songs and COLLECT
            // fetches the collected songs.
            when (AlbumRepository.getAlbumType(albumId)) {
                AlbumType.MUSIC,
                AlbumType.FREE -> Unit

                AlbumType.VIP -> {
                    activity?.let { loadSongList(it) }
                }

                AlbumType.COLLECT -> {
                    activity?.let { loadCollect(it) }
                }
            }
        }

        // With an empty list playId is left unchanged, so a later update retries once a loader has
        // filled the list. The loaders also call refreshCover themselves.
        if (playId != mp3Info.play_id && HappyMusicApp.musicList.isNotEmpty()) {
            playId = mp3Info.play_id
            coverUrl = ""
            refreshCover()
        }

        progressBar?.setMax(mp3Info.mp3_full_sec)
        progressBar?.setProgress(mp3Info.mp3_current_sec)
        nameView?.text = mp3Info.mp3_name

        // A non-empty MusicState takes precedence: MusicState "0" means paused even when mp3_state
        // is 1. Only an empty or null MusicState falls back to mp3_state == 1.
        playing = if (mp3Info.MusicState.isNullOrEmpty()) {
            mp3Info.mp3_state == 1
        } else {
            mp3Info.MusicState == "1"
        }

        progressBar?.let { bar ->
            val iconRes = if (playing) {
                R.drawable.happy_music_small_play
            } else {
                R.drawable.happy_music_small_pause
            }

            // Density 0 asks the resources for their own configured density.
            bar.setBackgroundBitmap(
                activity?.resources?.getDrawableForDensity(iconRes, 0, null)
            )
        }
    }

    /**
     * Hides the list button when the update belongs to currentAlbumId. A null update compares its
     * null album with currentAlbumId, so the button shows, and bindMp3Info then hides the whole
     * bar.
     */
    fun bindPlayState(mp3Info: Mp3InfoData?, currentAlbumId: String) {
        if (mp3Info?.album_id == currentAlbumId) {
            if (listButton?.visibility == View.VISIBLE) {
                listButton?.visibility = View.GONE
            }
        } else {
            if (listButton?.visibility != View.VISIBLE) {
                listButton?.visibility = View.VISIBLE
            }
        }

        bindMp3Info(mp3Info)
    }

    fun attachTo(
        appCompatActivity: AppCompatActivity,
        activityLauncher: ActivityResultLauncher<Intent>?,
        container: ConstraintLayout
    ) {
        activity = appCompatActivity
        launcher = activityLauncher
        // Seeds permission with the current value, because the observer below may not deliver
        // before the first tap. The observer is tied to the activity's lifecycle.
        permission = VipApp.permissionLiveData.value

        VipApp.permissionLiveData.observe(appCompatActivity) { permission = it }

        // The bar is 60dp tall and full width, pinned to the container's bottom with 20dp margins
        // on every side.
        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ScreenUtils.dpToPx(appCompatActivity, 60f)
        ).apply {
            bottomToBottom = container.id
            leftMargin = ScreenUtils.dpToPx(appCompatActivity, 20f)
            rightMargin = ScreenUtils.dpToPx(appCompatActivity, 20f)
            topMargin = ScreenUtils.dpToPx(appCompatActivity, 20f)
            bottomMargin = ScreenUtils.dpToPx(appCompatActivity, 20f)
        }

        // The temporary FrameLayout only lets the inflater resolve layout attributes. The view is
        // not attached to it and is added to the container explicitly.
        rootView = LayoutInflater.from(appCompatActivity)
            .inflate(R.layout.happy_music_item_play, FrameLayout(appCompatActivity), false)
            .apply {
                layoutParams = params
                container.addView(this)
            }

        bindViews()
    }

    private fun bindViews() {
        coverView = rootView?.findViewById(R.id.songCoverView)
        nameView = rootView?.findViewById(R.id.songNameView)
        progressBar = rootView?.findViewById(R.id.songCircleBar)
        listButton = rootView?.findViewById(R.id.songListView)

        rootView?.setOnClickListener {
            ActivityNavigator.startActivity(activity, HappyMusicPlayActivity::class.java, null)
        }

        listButton?.setOnClickListener {
            val appCompatActivity = activity ?: return@setOnClickListener
            val playController = HappyMusicApp
            // With no posted index the picker opens at row 0.
            val currentIndex = playController.playIndexLiveData.value ?: 0

            MusicPickerDialog().show(
                appCompatActivity,
                currentIndex,
                playController.musicList,
                {
                    // Asks the play controller to start this album from the first track in the
                    // list.
                    playController.handlePlayRequest(
                        activity,
                        launcher,
                        albumId,
                        playController.musicList[0].pmId
                    )
                },
                { position, adapter ->
                    val song = playController.musicList[position]
                    // Songs without a pmId cannot be collected, so the tap is ignored.
                    val pmId = song.pmId ?: return@show

                    if (song.isCollect == true) {
                        CollectApi.cancelCollect(
                            appCompatActivity,
                            pmId,
                            CollectType.Song.type
                        ) {
                            song.isCollect = false
                            // The row is found again by identity, because a loader may replace the
                            // list while the request is in flight. An index of -1 means the song
                            // is gone, so no row is refreshed.
                            val index = playController.musicList.indexOfFirst { it === song }
                            if (index >= 0) adapter.notifyItemChanged(index)
                        }
                    } else {
                        CollectApi.addCollect(
                            appCompatActivity,
                            pmId,
                            CollectType.Song.type
                        ) {
                            song.isCollect = true
                            val index = playController.musicList.indexOfFirst { it === song }
                            if (index >= 0) adapter.notifyItemChanged(index)
                        }
                    }
                },
                { music ->
                    // Tracks with a cover need the VIP service once permissions are known
                    if (!music.coverUrl.isNullOrEmpty() && permission?.hasVipService == false) {
                        ActivityNavigator.startActivity(activity, VipMainActivity::class.java, null)
                        return@show
                    }

                    // For example, categoryIds "Music" and title "Rain" give
                    // "SET_LULLABY_PLAY,play,Rain". Any other category sends its category id and
                    // pmId.
                    val command = if ("Music" == music.categoryIds) {
                        "SET_LULLABY_PLAY,play," + music.title
                    } else {
                        "SET_FM_PLAY," + music.categoryIds + "," + music.pmId + ",play"
                    }

                    playController.sendCommand(command)
                }
            )
        }

        progressBar?.setOnClickListener {
            // A null permission means it is not known yet, and the tap goes through without the
            // VIP gate.
            if (coverUrl.isNotEmpty() && permission?.hasVipService == false) {
                ActivityNavigator.startActivity(activity, VipMainActivity::class.java, null)
                return@setOnClickListener
            }

            // Toggle: send pause while playing, play otherwise
            val command = if (playing) {
                if ("Music" == albumId) {
                    "SET_LULLABY_PLAY,pause," + nameView?.text
                } else {
                    "SET_FM_PLAY,$albumId,$playId,pause"
                }
            } else {
                if ("Music" == albumId) {
                    "SET_LULLABY_PLAY,play," + nameView?.text
                } else {
                    "SET_FM_PLAY,$albumId,$playId,play"
                }
            }

            HappyMusicApp.sendCommand(command)
        }
    }

    /**
     * Clears the list at once so stale tracks are not shown while the request runs. The album id
     * is captured so that a response for an older album is dropped.
     */
    private fun loadCollect(activity: AppCompatActivity) {
        if (albumId.isEmpty()) return
        val requestAlbumId = albumId

        HappyMusicApp.musicList.clear()

        CollectApi.getCollectList(
            activity,
            "1",
            CollectType.Song.type,
            albumId
        ) {
            if (requestAlbumId != albumId) return@getCollectList
            // Each record is converted with the current album id and the response's total, then
            // refreshCover matches the current playId against the new list.
            HappyMusicApp.musicList.clear()
            it.data.forEach { record ->
                val music = AlbumRepository.toMusicDataInfo(record, albumId, it.total)
                HappyMusicApp.musicList.add(music)
            }

            refreshCover()
        }
    }

    /**
     * Works like loadCollect: it clears the list now, drops a response that is no longer current,
     * and refills the list from the response data before refreshing the cover.
     */
    private fun loadSongList(activity: AppCompatActivity) {
        if (albumId.isEmpty()) return

        HappyMusicApp.musicList.clear()

        val requestAlbumId = albumId
        CollectApi.fetchSongData(activity, albumId) {
            if (requestAlbumId != albumId) return@fetchSongData
            HappyMusicApp.musicList.clear()
            HappyMusicApp.musicList.addAll(it.data)
            refreshCover()
        }
    }
}
