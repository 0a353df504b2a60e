/*
 * Shows one event from the camera's message list and plays its clip. The extras carry deviceId,
 * eventName, a time string and pageNum. The time string is shown at once and also used as the
 * query date when that page of events is fetched again. The entry whose eventName matches is kept
 * in event, which then feeds the labels, the clip start and the delete request. The back arrow,
 * the system back and a successful delete all leave through handleBack, and the stream stops in
 * onDestroy.
 */
package com.bridarex.baby2.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.config.ServerConfig
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.device.bean.MessageEventsBean
import com.bridarex.device.data.MessageType
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor
import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.Call
import java.io.IOException

/**
 * The event the message list opens (MessageFragment, request code 5): the page of events it came
 * from is read again, the event named by the list is shown with its time, and its clip, the
 * camera's recording from that time on, plays in the monitor (as the playback page plays a minute).
 * It can be deleted. A delete returns isNeedMessageFragmentFresh, so the list reloads.
 */
class Baby2MessagePlayerActivity : BaseActivity2() {
    private var nameView: TextView? = null
    private var timeView: TextView? = null
    private var deleteView: TextView? = null
    private var monitor: TencentMonitor? = null
    private var deviceId = ""
    private var eventName = ""
    private var event: MessageEventsBean.DataBean.DataBean1? = null
    private var needRefresh = false

    override fun getLayoutId(): Int = R.layout.baby2_activity_message_player

    override fun onLayoutInit() {
        super.onLayoutInit()
        nameView = findViewById(R.id.tv_event_name)
        timeView = findViewById(R.id.tv_event_time)
        deleteView = findViewById(R.id.tv_delete)
        monitor = findViewById(R.id.videoMonitor)
        findViewById<View>(R.id.iv_back).setOnClickListener { handleBack() }
        deleteView!!.setOnClickListener { deleteEvent() }
    }

    override fun onPostInit() {
        super.onPostInit()
        // With no extras nothing loads, event stays null and the delete button does nothing.
        val extras = intent.extras ?: return
        deviceId = extras.getString("deviceId", "")
        eventName = extras.getString("eventName", "")
        // Holds the incoming string, the list's day, until a loaded event replaces it with its own
        // time.
        timeView!!.text = extras.getString("eventTime", "")
        // The same eventTime string is the date sent to the server, and pageNum falls back to 1.
        loadPage(extras.getString("eventTime", ""), extras.getInt("pageNum", 1))
    }

    /** The list's page of ten events for the day; the one with the list's event name is kept. */
    private fun loadPage(date: String, pageNum: Int) {
        val url = ServerConfig.getServerPath("event/event/v2/getBabyEventsByDeviceId", 0)
        // Device type comes from the camera Baby2App holds, or 30 when it holds none.
        val params = DeviceRequestParams.signFindDate(
            deviceId, date, (Baby2App.camera?.deviceType ?: 30).toString(), pageNum.toString()
        )
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(params), object : JsonCallback<MessageEventsBean>() {
            // Network failures are ignored: the labels keep the extras' values and no clip plays.
            override fun onError(call: Call, e: IOException) {}

            override fun onSuccess(t: MessageEventsBean?) {
                if (t == null || t.is_success != 1) return
                // The first event on the page with the same eventName wins; if none matches, event
                // stays null, so nothing shows, plays or can be deleted.
                event = t.data?.data?.firstOrNull { it.eventName == eventName } ?: return
                // The label is the MessageType whose eventTypeValue equals the event's type; an
                // unknown type leaves the text null.
                nameView!!.text = MessageType.values().firstOrNull { it.eventTypeValue == event!!.eventType }?.getEventMessage(mContext)
                timeView!!.text = event!!.eventTime
                playClip(event!!.eventTime)
            }
        })
    }

    /** The camera's recording from the event's time ("yyyy-MM-dd HH:mm:ss") on. */
    private fun playClip(eventTime: String) {
        // A time that fails to parse or parses to null stops here, and no clip plays.
        val start = runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(eventTime)!!.time }
            .getOrNull() ?: return
        // The start is passed in whole seconds, for example 1,700,000,000,123 ms becomes
        // 1,700,000,000.
        TencentIOT.getInstance().playFile(monitor, 1, start / 1000, 2, false)
    }

    override fun onDestroy() {
        // Stops the monitor's stream before the base class tears the page down.
        TencentIOT.getInstance().stopStream()
        super.onDestroy()
    }

    private fun deleteEvent() {
        // Clicks before an event has loaded are ignored.
        val current = event ?: return
        showLoading()
        val params = DeviceRequestParams.signEventIds(deviceId, current.eventId)
        val url = ServerConfig.getServerPath("event/app/baby/delBabyEventByEventIds", 0)
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(params), object : JsonCallback<BaseBean>() {
            override fun onError(call: Call, e: IOException) {
                // A failed request only hides the loading indicator; the page stays open with no
                // message.
                dismissLoading()
            }

            override fun onSuccess(t: BaseBean?) {
                dismissLoading()
                if (t != null && t.is_success == 1) {
                    // The flag must be set before handleBack so the result tells the list to
                    // reload.
                    needRefresh = true
                    handleBack()
                } else {
                    // Shows the server's status code, or 0 when the reply had no body.
                    ToastUtil.showErrorCode(mContext, t?.is_success ?: 0)
                }
            }
        })
    }

    private fun handleBack() {
        // The result is always RESULT_OK, and the boolean alone tells the list whether anything
        // changed.
        setResult(Activity.RESULT_OK, Intent().putExtra("isNeedMessageFragmentFresh", needRefresh))
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // System back goes through the same path, so the list gets the same result as the back
        // arrow.
        handleBack()
    }
}
