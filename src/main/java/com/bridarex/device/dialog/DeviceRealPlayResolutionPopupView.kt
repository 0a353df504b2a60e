/*
 * Shows a part-shadow popup listing three resolution rows (FHD, HD, SD) for live view, relabels
 * the top two rows by device type, marks the current choice in blue and reports a tapped row to a
 * ResolutionListener as 0, 1 or 2. All state comes in through the five-argument constructor and is
 * read only in onCreate, which builds the rows once the popup is created. Every row tap dismisses
 * the popup before the listener is told.
 */
package com.bridarex.device.dialog

import androidx.core.content.ContextCompat

import android.content.Context
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SpanUtils
import com.lxj.xpopup.impl.PartShadowPopupView
import com.bridarex.device.R
import listener.ResolutionListener

/**
 * 设备-实时画面分辨率弹窗
 */
class DeviceRealPlayResolutionPopupView : PartShadowPopupView {

    private var resolutionListener: ResolutionListener? = null
    /**
     * Row to highlight: for most types 0 is FHD, 1 is HD and 2 is SD; for "baby" 1 marks the SD
     * row, and any other value highlights nothing.
     */
    private var selectedIndex: Int = 0
    /**
     * Chooses both the row labels and the highlight scheme; null, as the one-argument constructor
     * leaves it, matches no label branch, so the layout's own texts stay.
     */
    private var deviceType: String? = null
    /**
     * Read only for type "37", where false adds a second, smaller line under the 4K label.
     */
    private var available: Boolean = true
    private val context: Context

    /**
     * Delegates to the one-argument constructor first so context is set, then stores the values
     * onCreate reads later.
     */
    constructor(
        context: Context,
        selectedIndex: Int,
        deviceType: String,
        available: Boolean,
        resolutionListener: ResolutionListener?
    ) : this(context) {
        this.selectedIndex = selectedIndex
        this.deviceType = deviceType
        this.available = available
        this.resolutionListener = resolutionListener
    }

    constructor(context: Context) : super(context) {
        this.context = context
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_device_realplay_resolution
    }

    override fun onCreate() {
        super.onCreate()

        val empty: View = findViewById<View>(R.id.empty)
        val tvFhd: TextView = findViewById<TextView>(R.id.FHD_item_resolution)
        val tvHd: TextView = findViewById<TextView>(R.id.HD_item_resolution)
        val tvSd: TextView = findViewById<TextView>(R.id.SD_item_resolution)

        // 按设备类型设置分辨率文案
        when (deviceType) {
            "5",
            "9", -> {
                tvFhd.text = getStringRes(R.string.baby_monitor_resolution_2k)
                tvHd.text = getStringRes(R.string.baby_monitor_resolution_1080)
            }

            "30" -> {
                tvFhd.text = getStringRes(R.string.baby_monitor_resolution_2k)
                tvHd.text = getStringRes(R.string.baby_monitor_resolution_1080)
            }

            "31" -> {
                tvFhd.text = getStringRes(R.string.baby_monitor_resolution_4k)
                tvHd.text = getStringRes(R.string.baby_monitor_resolution_1080)
            }

            "32" -> {
                tvFhd.text = getStringRes(R.string.baby_monitor_resolution_2k)
                tvHd.text = getStringRes(R.string.baby_monitor_resolution_1080)
            }
            "33",
            "34",-> {
                tvFhd.text = getStringRes(R.string.baby_monitor_resolution_3k)
                tvHd.text = getStringRes(R.string.baby_monitor_resolution_1080)
            }
            "37" -> {
                if(available) {
                    tvFhd.text = getStringRes(R.string.baby_monitor_resolution_4k)
                } else {
                    // SpanUtils replaces the row text with two lines: the 4K label in white at 13
                    // and the unavailable note in white30 at 10, where the true flag makes both
                    // sizes dp rather than px.
                    SpanUtils.with(tvFhd)
                        .append(getStringRes(R.string.baby_monitor_resolution_4k))
                        .setForegroundColor(getColor(R.color.white)).setFontSize(13, true)
                        .appendLine()
                        .append(getStringRes(R.string.baby_resolution_unavailable))
                        .setForegroundColor(getColor(R.color.white30)).setFontSize(10, true)
                        .create()
                }
                tvHd.text = getStringRes(R.string.baby_monitor_resolution_1080)
            }
        }

        // "baby" matches none of the label branches above, so its FHD and SD texts come from the
        // layout; hiding HD leaves two rows, and index 1 then marks the SD row.
        if(deviceType == "baby") {
            tvHd.visibility = View.GONE
            when (selectedIndex) {
                0 -> tvFhd.setTextColor(getColor(R.color.activity_myhb_tv_blue))
                1 -> tvSd.setTextColor(getColor(R.color.activity_myhb_tv_blue))
            }
        } else {
            // Here the index maps straight onto the three rows, the same numbers the click
            // handlers send: selectedIndex 2 turns the SD row blue.
            when (selectedIndex) {
                0 -> tvFhd.setTextColor(getColor(R.color.activity_myhb_tv_blue))
                1 -> tvHd.setTextColor(getColor(R.color.activity_myhb_tv_blue))
                2 -> tvSd.setTextColor(getColor(R.color.activity_myhb_tv_blue))
            }
        }

        // A tap on the empty view calls dismiss() without notifying the listener.
        empty.setOnClickListener(::onCloseClick)
        // Row taps send fixed codes 0, 1 and 2 whatever labels the device type set.
        tvFhd.setOnClickListener(::onFhdClick)
        tvHd.setOnClickListener(::onHdClick)
        tvSd.setOnClickListener(::onSdClick)
    }

    //关闭弹窗
    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onFhdClick(view: View) {
        // dismiss() runs before the listener; with a null listener the tap only calls dismiss().
        dismiss()
        resolutionListener?.onResolutionSelected(0)
    }

    private fun onHdClick(view: View) {
        dismiss()
        resolutionListener?.onResolutionSelected(1)
    }

    private fun onSdClick(view: View) {
        dismiss()
        resolutionListener?.onResolutionSelected(2)
    }

    /**
     * ContextCompat resolves the color the same way on every API level, including those without
     * Context.getColor(int).
     */
    private fun getColor(colorRes: Int): Int {
        return ContextCompat.getColor(context, colorRes)
    }

    private fun getStringRes(resId: Int): String {
        return context.resources.getString(resId)
    }

}
