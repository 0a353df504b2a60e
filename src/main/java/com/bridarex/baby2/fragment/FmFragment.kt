package com.bridarex.baby2.fragment

import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.tencent_iot.BabyCameraApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.tencent_iot.TencentIOT

/**
 * The nursery-rhyme page's lullaby tab: the lullabies the camera holds; a tap plays one on the
 * camera, unless it sleeps. The row of the one playing is marked.
 */
class FmFragment : BaseDialogFragment() {
    /** The camera module whose link and state the tab uses: baby2's, or the module whose page shows it. */
    var camera: BabyCameraApp<*> = Baby2App
    private var listView: ListView? = null
    private val songs = ArrayList<String>()
    private var sleeping = false

    override fun getContentView(): View {
        val list = ListView(activity)
        list.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        songs.clear()
        songs.addAll(camera.getLullabyList())
        list.adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_list_item_single_choice, songs)
        list.setOnItemClickListener { _, _, position, _ -> play(songs[position]) }
        listView = list
        updateMusicName(camera.data?.CUR_MUSIC ?: "")
        return list
    }

    private fun play(song: String) {
        if (sleeping) {
            ToastUtil.showCenter(activity, getString(R.string.baby_sleeping))
            return
        }
        TencentIOT.getInstance().sendCmdSync(camera.productId, camera.deviceName, "SET_LULLABY_PLAY,play,$song", 0)
    }

    fun setSleeping(sleeping: Boolean) {
        this.sleeping = sleeping
    }

    /** Marks the lullaby playing; a name not in the list clears the mark. */
    fun updateMusicName(name: String) {
        val list = listView ?: return
        val index = songs.indexOf(name)
        if (index >= 0) list.setItemChecked(index, true) else list.clearChoices()
    }

    companion object {
        fun create(permissionStatus: Int, camera: BabyCameraApp<*> = Baby2App): FmFragment = FmFragment().apply {
            this.camera = camera
            arguments = Bundle().apply { putInt("permissionStatus", permissionStatus) }
        }
    }
}
