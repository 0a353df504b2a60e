/*
 * Shows the camera's events for one day, held in date. loadEvents posts a signed request for
 * Baby4App's current camera. Its callback either sends the user to login or hands the rows to
 * showEvents, which refills events and the empty label. getContentView builds the view on its
 * first call and reloads on every call, and onHiddenChanged reloads each time the tab is shown
 * again. A tapped row goes through openEvent, which reads events by the adapter's position and
 * opens the message player for that event.
 */
package com.bridarex.baby4.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.MessageAdapter
import app.config.ServerConfig
import com.bridarex.baby2.activity.Baby2MessagePlayerActivity
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.device.bean.MessageEventsBean
import listener.OnItemClickListener
import okhttp3.Call
import java.io.IOException

/**
 * The main page's message tab (Baby4MainActivity adds it under the tag "Baby4MessageFragment"):
 * the camera's events of today from the event server, listed by the module's own adapter
 * (app.adapter.MessageAdapter on baby4_message_item); a row opens the message player that the
 * sibling Tencent modules use. Written from its caller; the module's own message tab is absent.
 */
class Baby4MessageFragment : BaseDialogFragment() {

    /**
     * The view is kept, so the layout is inflated and the list wired only on the first
     * getContentView call; later calls return the same view.
     */
    private var rootView: View? = null
    private var emptyView: TextView? = null
    private var adapter: MessageAdapter? = null
    /**
     * The rows as last loaded, in the order shown; openEvent indexes it with the adapter's
     * position, so the two must stay in step.
     */
    private val events = ArrayList<MessageEventsBean.DataBean.DataBean1>()
    /**
     * Set once when the fragment is made and not changed afterwards. It is shown in tv_date, sent
     * as the query date and passed to the player as eventTime.
     */
    private var date: String = DateTimeHelper.getTodayDate()

    override fun getContentView(): View {
        if (rootView == null) {
            rootView = View.inflate(context, R.layout.baby4_fragment_message, null)
            emptyView = rootView!!.findViewById(R.id.tv_empty)
            rootView!!.findViewById<TextView>(R.id.tv_date).text = date
            val list = rootView!!.findViewById<RecyclerView>(R.id.rv_message)
            list.layoutManager = LinearLayoutManager(context)
            adapter = MessageAdapter(activity, events, 0)
            adapter!!.itemClickListener = OnItemClickListener { _, position, _ -> openEvent(position) }
            list.adapter = adapter
        }
        // Runs even when the cached view is returned, so each call fetches the list afresh.
        loadEvents()
        return rootView!!
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) loadEvents()
    }

    /** The first page of the day's events, newest first. */
    private fun loadEvents() {
        // With no camera in Baby4App no request is sent and the current rows stay.
        val camera = Baby4App.camera ?: return
        val url = ServerConfig.getServerPath("event/event/v2/getBabyEventsByDeviceId", 0)
        // A null deviceId is sent as an empty string; the device type goes as its text form.
        val params = DeviceRequestParams.signFindDate(camera.deviceId ?: "", date, camera.deviceType.toString(), "1")
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(params), object : JsonCallback<MessageEventsBean>() {
            // A network failure empties the list and shows the empty label.
            override fun onError(call: Call, e: IOException) {
                showEvents(emptyList())
            }

            override fun onSuccess(t: MessageEventsBean?) {
                // A reply whose is_success is 500713 opens the login page and leaves the list as
                // it was.
                if (t != null && 500713 == t.is_success) {
                    Router.jumpToLogin(context, true, true)
                } else {
                    // Only is_success 1 with a data list yields rows. A null reply, any other code
                    // or a missing list shows the empty label; for example, is_success 0 ends with
                    // no rows.
                    showEvents(if (t != null && t.is_success == 1) t.data?.data ?: emptyList() else emptyList())
                }
            }
        })
    }

    /**
     * events is a val, so it is refilled in place: cleared first, then given the new rows, then
     * passed to the adapter.
     */
    private fun showEvents(list: List<MessageEventsBean.DataBean.DataBean1>) {
        events.clear()
        events.addAll(list)
        adapter?.updateMessages(events)
        emptyView?.visibility = if (events.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openEvent(position: Int) {
        // A position past the current rows does nothing, e.g. a tap that lands after a reload has
        // shortened the list.
        if (position >= events.size) return
        adapter?.selectPosition(position)
        val intent = Intent(context, Baby2MessagePlayerActivity::class.java)
        intent.putExtra("deviceId", events[position].deviceId)
        intent.putExtra("eventName", events[position].eventName)
        // eventTime carries the list's date, not the event's own time; the player is always asked
        // for page 1.
        intent.putExtra("eventTime", date)
        intent.putExtra("pageNum", 1)
        startActivity(intent)
    }
}
