/*
 * Lists Wi-Fi scan results for a dialog, showing each SSID and a check icon on the entry whose
 * SSID equals connectedSsid. getView uses the view-holder pattern. A new row is inflated once, its
 * TextView and icon are stored in a ViewHolder kept in the row's tag, and recycled rows reuse that
 * holder.
 */
package com.bridarex.device.adapter

import android.content.Context
import android.net.wifi.ScanResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.device.R

class WifiAdapter(
    context: Context?,
    val results: List<ScanResult>?,
    val connectedSsid: String?) : BaseAdapter() {
    private val inflater = LayoutInflater.from(context)

    /**
     * A null list counts as empty, so the list asks getView and getItem only for positions below
     * results.size.
     */
    override fun getCount(): Int {
        return results?.size ?: 0
    }

    override fun getItem(position: Int): Any {
        return results!![position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so ids are not stable when the results list changes.
        return position.toLong()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var viewHolder : ViewHolder
        val view : View

        if (convertView == null) {
            viewHolder = ViewHolder()
            view = inflater.inflate(R.layout.dialog_wifi_item, parent, false)
            // 1. 设置 ssidView
            viewHolder.setSsidView(view.findViewById(R.id.tv_name))
            viewHolder.setCheckIcon(view.findViewById(R.id.wifi_choose))
            view.tag = viewHolder
        }else {
            viewHolder = convertView.tag as ViewHolder
            view = convertView
        }

        // 2. SSID 文本，空 SSID 时隐藏选中图标
        val ssid = results?.get(position)?.SSID
        // For an empty SSID the text is cleared and the icon is hidden.
        if (!ssid.isNullOrEmpty()) {
            viewHolder.getSsidView()?.text = results!![position].SSID
            // Exact, case-sensitive comparison; a null connectedSsid never matches a non-empty
            // SSID.
            if (results!![position].SSID == connectedSsid) {
                viewHolder.getCheckIcon()!!.visibility = View.VISIBLE
            }else {
                viewHolder.getCheckIcon()!!.visibility = View.GONE
            }
        }else {
            viewHolder.getSsidView()?.text = ""
            viewHolder.getCheckIcon()!!.visibility = View.GONE
        }
        viewHolder.apply {
            // Clears all compound drawables on every bind, so a recycled row never keeps an icon
            // beside its text.
            getSsidView()?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        return view
    }

    /**
     * Holds the two views found at inflation, so later binds of a recycled row skip findViewById.
     */
    class ViewHolder {
        private var ssidView: TextView? = null
        private var checkIcon: AppCompatImageView? = null

        /* ---------- getter ---------- */
        fun getSsidView(): TextView? = ssidView
        fun getCheckIcon(): AppCompatImageView? = checkIcon



        /* ---------- setter ---------- */
        fun setSsidView(v: TextView?) {
            ssidView = v
        }

        fun setCheckIcon(v: AppCompatImageView?) {
            checkIcon = v
        }
    }
}
