/*
 * Shows a device's FM items in a dialog fragment and marks the one that is playing. initData reads
 * the device id from the arguments set by newInstance and the user id from SpUtils, then posts a
 * signed request. On success the returned list goes into fmList and is bound to an FmAdapter. The
 * playing item is marked once after setup and again whenever selectFm is called. Tapping a row
 * opens the song list screen. fmList is the state shared by the adapter, the selection logic and
 * the click handler.
 */
package com.bridarex.babyprotencent.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.activity.BabyProTencentSongListActivity
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.babyprotencent.bean.FMBean
import com.bridarex.babyprotencent.bean.FMDateBean
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.ToastUtil
import app.config.ServerConfig
import app.message.FmAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import okhttp3.Call
import java.io.IOException

class FmFragment : BaseDialogFragment() {

    private var recyclerView: RecyclerView? = null
    private var adapter: FmAdapter? = null
    private var permissionStatus = 0
    /**
     * Starts empty and is replaced with the server's data on success. Later code dereferences it
     * with !!, so it must never be set to null.
     */
    private var fmList:List<FMBean?>? = ArrayList()
    private val mContext get() = requireActivity()

    override fun getContentView(): View {
        val view = View.inflate(mContext, R.layout.babyprotencent_fragment_fm, null)
        recyclerView = view.findViewById(R.id.recyclerView)
        return view
    }

    override fun initData() {
        super.initData()
        // Without arguments no request is made and the list stays empty.
        val arguments = arguments ?: return
        val deviceId = arguments.getString("deviceId")
        permissionStatus = arguments.getInt("permissionStatus")
        val user_uid = SpUtils.get(mContext, "USERUID").toString()
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(user_uid)) {
            requestFmInfos(deviceId, user_uid)
        }
    }

    private fun requestFmInfos(deviceId: String?, user_uid: String) {
        val api = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmInfos", 260)
        val build= OkHttp3Utils.getInstance()

        val param = DeviceRequestParams.signNumberPage(deviceId!!, "100", "0", user_uid)
        val params = UrlParamUtil.toDataMap(param)

        // is_success decides the outcome: 1 binds the data, 500713 sends the user to login, and
        // any other value is shown as an error code.
        build.postAsync(api,params,object :BaseCallback<FMDateBean>(){
            override fun onError(call: Call, e: IOException) {
                ToastUtil.showCenter(mContext, mContext.getResources().getString(R.string.failed_to_get_data))
            }
            override fun onSuccess(bean: FMDateBean?) {
                when {
                    bean == null -> {
                        ToastUtil.showCenter(mContext, mContext.getResources().getString(R.string.failed_to_get_data))
                    }
                    // This code routes through Router.jumpToLogin instead of showing an error code.
                    500713 == bean.is_success -> {
                        Router.jumpToLogin(mContext,true,true)
                    }
                    1 == bean.is_success -> {
                        fmList = bean.data
                        setupRecyclerView()
                    }
                    else -> {
                        ToastUtil.showErrorCode(mContext, bean.is_success)
                    }
                }
            }
        })


    }

    /**
     * Builds a new adapter each time it is called, so every successful response rebinds the whole
     * list.
     */
    private fun setupRecyclerView() {
        adapter = FmAdapter(fmList)

        recyclerView!!.layoutManager =
            LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        recyclerView!!.adapter = adapter
        adapter!!.setOnItemClickListener { adapter1: BaseQuickAdapter<*, *>, view: View?, position: Int ->
            openSongList(
                adapter1,
                view,
                position
            )
        }
        // The current album is marked with type 1, but only when CUR_ALBUM is not "Music" and
        // CUR_PLAYID is not "0".
        if ("Music" != BabyProTencentApp.data?.CUR_ALBUM && "0" != BabyProTencentApp.data?.CUR_PLAYID) {
            selectFm(BabyProTencentApp.data?.album_id, 1)
        }
    }

    /**
     * The row whose fmId equals fm gets the playing state. For example, fm "b" with ids [a, b, c]
     * marks index 1. The return inside the inline forEachIndexed exits the whole method, so only
     * the first match is used. An empty fm never matches.
     */
    private fun selectFmItem(fm: String?, type: Int) {
        // With no items, the playing state is cleared with -1 and the method stops.
        if (fmList!!.isEmpty()) {
            adapter?.setPlayingState(-1, type)
            return
        }

        fmList?.forEachIndexed { index, fmBean ->
            if (!TextUtils.isEmpty(fm)) {
                if (fm == fmBean!!.fmId) {
                    adapter?.setPlayingState(index, type)
                    return
                }
            }
        }
        // When nothing matches, the state is reset only if a row is currently marked, which avoids
        // a redundant adapter update. If adapter is null, the safe call does nothing.
        if (adapter == null || adapter!!.playingPosition != -1) {
            adapter?.setPlayingState(-1, type)
        }
    }

    /**
     * Public entry point for updating the playing row from outside this fragment.
     */
    fun selectFm(fm: String?, type: Int) {
        selectFmItem(fm, type)
    }

    private fun openSongList(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
        val bundle = Bundle()
        // position indexes fmList directly, which is the same list the adapter displays.
        bundle.putString("fmId", fmList!![position]!!.fmId)
        bundle.putString("name", fmList!![position]!!.title)
        ActivityNavigator.startActivity(mContext, BabyProTencentSongListActivity::class.java, bundle)
    }

    companion object {
        /**
         * These bundle keys must match the ones initData reads.
         */
        fun newInstance(deviceId: String?, permission: Int): FmFragment {
            val Bundle = Bundle()
            val fragment = FmFragment()
            Bundle.putString("deviceId", deviceId)
            Bundle.putInt("permissionStatus", permission)
            fragment.arguments = Bundle
            return fragment
        }
    }
}
