/*
 * Shows the lullaby list in a dialog fragment and opens the song player when a song is tapped.
 * getContentView inflates the layout, binds recyclerView and calls setupList, which builds
 * FmMusicAdapter from BabyProTencentApp.getLullabyList and highlights the current song. Callers
 * can move the highlight later with selectMusic or selectAlbum, and setLocked decides whether a
 * tap sends a play command. permissionStatus is passed in through newInstance, read back in
 * initData and forwarded to the player.
 */
package com.bridarex.babyprotencent.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.message.FmMusicAdapter

import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.activity.BabyProTencentSongPlayerActivity
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.R.string
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ToastUtil

class BabyProTencentMusicFragment : BaseDialogFragment() {
    lateinit var recyclerView: RecyclerView
    var adapter: FmMusicAdapter? = null

    private var permissionStatus:Int = 0


    companion object {
        /**
         * Stores permissionStatus in the arguments Bundle so that initData can read it back under
         * the same key.
         */
        fun newInstance(permissionStatus: Int): BabyProTencentMusicFragment {
            val fragment = BabyProTencentMusicFragment()
            val bundle = Bundle()
            bundle.putInt("permissionStatus", permissionStatus)
            fragment.arguments = bundle
            return fragment
        }
    }


    private fun setupList() {
        val data = BabyProTencentApp.data
        val list = BabyProTencentApp.getLullabyList()
        adapter = FmMusicAdapter(list)
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // A tap fills the command only when the list is unlocked and SPEAKER is not "1", which
        // also holds when data is null; in every other case setOrder stays empty, but the player
        // still opens. Example: unlocked, SPEAKER "0", item 2 gives "SET_LULLABY_PLAY,play,"
        // followed by list[2].
        adapter!!.setOnItemClickListener { _, _, i ->
            var SET_LULLABY_PLAY_MUSIC = ""
            if (!locked) {
                if ("1" != data?.SPEAKER) {
                    SET_LULLABY_PLAY_MUSIC = "SET_LULLABY_PLAY,play," + list[i]
                } else {
                    ToastUtil.showBottom2(activity, activity.resources.getString(string.baby_voice_music_tips))
                }
            }

            val bundle = Bundle()
            bundle.putInt("position", i)
            bundle.putString("setOrder", SET_LULLABY_PLAY_MUSIC)
            bundle.putString("musicName", list[i])
            bundle.putInt("permissionStatus",permissionStatus)
            ActivityNavigator.startActivity(activity, BabyProTencentSongPlayerActivity::class.java, bundle)
        }
        if (data != null) {
            selectMusic(data.CUR_MUSIC)
        }
    }

    private var locked = false

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }


    fun selectAlbum(albumId: String) {
        selectMusic(albumId)
    }

    /**
     * Clears the highlight first, then marks the first song equal to s, so a null or empty s
     * leaves nothing highlighted.
     */
    fun selectMusic(s: String?) {
        adapter?.setPlayingPosition(-1)
        for ((i, song) in BabyProTencentApp.getLullabyList().withIndex()) {
            if (!TextUtils.isEmpty(s) && s == song) {
                adapter?.setPlayingPosition(i)
                break
            }
        }
    }
    override fun initData() {
        super.initData()
        val args = arguments ?: return
        permissionStatus = args.getInt("permissionStatus")
    }

    override fun getContentView(): View =  View.inflate(activity,
            R.layout.babyprotencent_fragment_fm_music, null)
        .also {
            recyclerView = it.findViewById(R.id.recyclerView)
            setupList()
        }


}
