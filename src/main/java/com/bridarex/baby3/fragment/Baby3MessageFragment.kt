/*
 * Lists today's events for the camera Baby3App holds and opens a tapped one in baby2's message
 * player. The day is fixed when the view is created. The first page is loaded then and again each
 * time the fragment is shown. Every reply replaces the shared events list, which the adapter also
 * displays. A tap passes the device, event name, day and page number to the player, which finds
 * the event again by name.
 */
package com.bridarex.baby3.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ServerConfig
import app.ui.adapter.MessageListAdapter
import com.blankj.utilcode.util.TimeUtils
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseFragment2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.device.bean.MessageEventsBean
import listener.OnItemClickListener
import okhttp3.Call
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The main page's message tab: the camera's events of the day, newest first as the server lists
 * them; a tap plays the event's clip in baby2's message player on this camera.
 */
class Baby3MessageFragment : BaseFragment2(), OnItemClickListener {

    private val events: MutableList<MessageEventsBean.DataBean.DataBean1> = ArrayList()
    private var adapter: MessageListAdapter? = null
    private var emptyView: TextView? = null
    private var eventDate: String = ""

    override fun onCreateContentView(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.baby3_fragment_message, null)
        emptyView = view.findViewById(R.id.emptyView)
        // The adapter gets the same list object, and showEvents hands it over again after each
        // change.
        adapter = MessageListAdapter(activity, events, 0).also { it.setCommonOnItemClickListener(this) }
        view.findViewById<RecyclerView>(R.id.messageList).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@Baby3MessageFragment.adapter
        }
        // The date is set once, so a view kept open past midnight still shows the day it was
        // created on.
        eventDate = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
        loadEvents()
        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reloads each time the tab is shown again.
        if (!hidden) loadEvents()
    }

    /** The first page of the day's events of the camera the main page was opened with. */
    private fun loadEvents() {
        // With no camera held, the current list is shown (empty at first) and no request is sent.
        val camera = Baby3App.camera ?: return showEvents()
        val url = ServerConfig.getServerPath("event/event/v2/getBabyEventsByDeviceId", 0)
        // Only page 1 is requested, so at most one server page of the day is listed.
        val params = DeviceRequestParams.signFindDate(camera.deviceId ?: "", eventDate, camera.deviceType.toString(), "1")
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(params), object : JsonCallback<MessageEventsBean>() {
            override fun onError(call: Call, e: IOException) {
                // On a network error the previous events stay in the list.
                showEvents()
            }

            override fun onSuccess(t: MessageEventsBean?) {
                // Status 500713 leads to login, and the list is left as it was.
                if (t != null && 500713 == t.is_success) {
                    Router.jumpToLogin(context, true, true)
                    return
                }
                events.clear()
                // Any other failing status leaves the list empty after the clear.
                if (t != null && 1 == t.is_success) t.data?.data?.let { events.addAll(it) }
                showEvents()
            }
        })
    }

    private fun showEvents() {
        adapter?.setMessages(events)
        emptyView?.visibility = if (events.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onItemClick(view: View?, position: Int, item: Any?) {
        // Ignores positions that no longer exist after a reload.
        if (position !in events.indices) return
        val bundle = Bundle()
        bundle.putString("deviceId", Baby3App.deviceId)
        bundle.putString("eventType", events[position].eventType)
        bundle.putString("eventName", events[position].eventName)
        // The day, not the event's own time, goes in eventTime; the player uses it as its query
        // date.
        bundle.putString("eventTime", eventDate)
        // Pages hold ten events: position 13 gives 13 / 10 + 1 = 2, and positions 0 to 9 give 1.
        bundle.putInt("pageNum", position / 10 + 1)
        // messagePlayerPage calls lendTo(Baby2App) before returning baby2's player class.
        ActivityNavigator.startActivity(activity, Baby3App.messagePlayerPage(), bundle)
    }
}
