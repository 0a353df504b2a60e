/*
 * Lists the server's FM albums for a camera and plays a tapped one on it. The list view is built
 * with an empty adapter. initData then fetches the albums if both a deviceId argument and a stored
 * user id exist. The titles are added to the adapter in the same order as albums, so a row
 * position indexes albums directly. updatePlayState records the album playing, and markPlaying
 * runs both then and after a load, so the mark is right whichever arrives first.
 */
package com.bridarex.baby2.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import app.config.ServerConfig
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.tencent_iot.BabyCameraApp
import com.bridarex.baby2.bean.FMBean
import com.bridarex.baby2.bean.FMDateBean
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.tencent_iot.TencentIOT
import java.io.IOException
import okhttp3.Call

/**
 * The nursery-rhyme page's FM tab: the server's FM albums for this camera; a tap plays an album on
 * the camera. The album playing (by its id) is marked.
 */
class LullabyFragment : BaseDialogFragment() {
    /** The camera module whose link and state the tab uses: baby2's, or the module whose page shows it. */
    var camera: BabyCameraApp<*> = Baby2App
    private var listView: ListView? = null
    private val albums = ArrayList<FMBean>()
    private var adapter: ArrayAdapter<String>? = null
    private var playingAlbum = ""

    override fun getContentView(): View {
        val list = ListView(activity)
        list.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        // The adapter starts empty, and rows appear only after a successful load.
        adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_list_item_single_choice, ArrayList<String>())
        list.adapter = adapter
        // The position is valid in albums because the adapter rows are built one per album, in the
        // same order.
        list.setOnItemClickListener { _, _, position, _ -> play(albums[position]) }
        listView = list
        return list
    }

    override fun initData() {
        super.initData()
        val deviceId = arguments?.getString("deviceId")
        val userId = SpUtils.getString(activity, "USERUID")
        // Without either id no request is made, and the list stays empty.
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(userId)) loadAlbums(deviceId!!, userId!!)
    }

    private fun loadAlbums(deviceId: String, userId: String) {
        val url = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmInfos", 260)
        val params = UrlParamUtil.toDataMap(DeviceRequestParams.signNumberPage(deviceId, "100", "0", userId))
        OkHttp3Utils.getInstance().postAsync(url, params, object : JsonCallback<FMDateBean>() {
            override fun onError(call: Call, e: IOException) {
                ToastUtil.showCenter(activity, getString(R.string.failed_to_get_data))
            }

            override fun onSuccess(bean: FMDateBean?) {
                when {
                    bean == null -> ToastUtil.showCenter(activity, getString(R.string.failed_to_get_data))
                    // Status 500713 sends the user to the login page instead of showing the list.
                    500713 == bean.is_success -> Router.jumpToLogin(activity, true, true)
                    1 == bean.is_success -> {
                        albums.clear()
                        bean.data?.let { albums.addAll(it) }
                        adapter?.clear()
                        // A null title becomes an empty row, so rows stay aligned with albums.
                        adapter?.addAll(albums.map { it.title ?: "" })
                        // Reapplies a mark that updatePlayState may have set before the albums
                        // arrived.
                        markPlaying()
                    }
                    else -> ToastUtil.showErrorCode(activity, bean.is_success)
                }
            }
        })
    }

    private fun play(album: FMBean) {
        // Uses the same SET_FM_PLAY album,programme,action form the song player sends, here always
        // starting from programme 0.
        TencentIOT.getInstance().sendCmdSync(camera.productId, camera.deviceName, "SET_FM_PLAY,${album.fmId},0,play", 0)
    }

    /** mark is the album the camera plays ("Music" for a lullaby); playStatus 1 while it plays. */
    fun updatePlayState(mark: String, playStatus: Int) {
        // When nothing is playing, the mark becomes empty, which clears the checked row.
        playingAlbum = if (playStatus == 1) mark else ""
        markPlaying()
    }

    private fun markPlaying() {
        val list = listView ?: return
        // Checks the first album whose fmId equals the mark; the lullaby mark "Music" checks a row
        // only if an album has that id.
        val index = albums.indexOfFirst { it.fmId == playingAlbum }
        if (index >= 0) list.setItemChecked(index, true) else list.clearChoices()
    }

    companion object {
        /**
         * Arguments are packed into a Bundle; camera is set on the instance and is not kept in the
         * arguments.
         */
        fun create(deviceId: String?, permissionStatus: Int, camera: BabyCameraApp<*> = Baby2App): LullabyFragment = LullabyFragment().apply {
            this.camera = camera
            arguments = Bundle().apply {
                putString("deviceId", deviceId)
                putInt("permissionStatus", permissionStatus)
            }
        }
    }
}
