/*
 * Shows a partial-shadow popup listing message-type strings in a ListView, with a flag image
 * beside the row at selectedIndex. The second constructor copies the array into messageTypes and
 * stores the index and listener. onCreate() hands the list and index to the nested adapter, which
 * fills each row through a view holder kept in the row's tag. Tapping a row passes its position to
 * itemSelectedListener.
 */
package com.bridarex.device.widget.popupwindow

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.lxj.xpopup.impl.PartShadowPopupView
import com.bridarex.device.R

class BabyMessagePopupView: PartShadowPopupView {
    /**
     * Kept so the adapter has a context for inflating rows.
     */
    private val context: Context
    val messageTypes = ArrayList<String>()
    /**
     * Passed to the adapter by value in onCreate(). Later changes do not move the check mark.
     */
    var selectedIndex: Int = 0
    /**
     * Gets the tapped row position only. The click handler neither dismisses the popup nor moves
     * the flag.
     */
    var itemSelectedListener: ((Int)->Unit)? = null

    constructor(context: Context) : super(context){
        this.context = context
    }

    constructor(context: Context,
                itemMsgTypes: Array<String>, selectedIndex: Int, listener: (Int)->Unit ):
            this(context){
        messageTypes.clear()
        // addAll() copies the array's items, so later writes to the caller's array do not reach
        // messageTypes.
        messageTypes.addAll( itemMsgTypes.asList())
        this.selectedIndex = selectedIndex
        itemSelectedListener = listener
    }

    /**
     * implement this method to override the layout resource id
     */
    override fun getImplLayoutId(): Int {
        return R.layout.popup_baby_message
    }

    override fun onCreate() {
        super.onCreate()
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = VisitorsMsgListAdapter(context, messageTypes, selectedIndex)
        // The position indexes messageTypes, because the adapter builds one row per list entry in
        // order.
        listView.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            itemSelectedListener?.invoke(position)
        }
    }

    /**
     * Holds the popup's own messageTypes list rather than a copy. selectedIndex is fixed once the
     * adapter is built.
     */
    class VisitorsMsgListAdapter(val context: Context?, val itemMsgTypes: ArrayList<String>, val selectedIndex: Int): BaseAdapter() {

        override fun getCount(): Int {
            return itemMsgTypes.size
        }

        override fun getItem(position: Int): Any {
            return itemMsgTypes[position]
        }

        override fun getItemId(position: Int): Long {
            // Row ids are just positions, so they say nothing about which string is shown.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val viewHolder: ViewHolder
            // A row is inflated only when the ListView has no recycled view to reuse. The holder
            // rides in the view's tag so a reused row can find it again.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.popup_baby_message_item, parent, false)
                viewHolder = ViewHolder()
                convertView!!.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ViewHolder
            }
            // Both child views are looked up again on every call, for new and recycled rows alike,
            // before the holder is used.
            viewHolder.setMsgTypeView(convertView.findViewById(R.id.msgType))
            viewHolder.setImageView(convertView.findViewById(R.id.imageView))

            viewHolder.getMsgTypeView()?.text = itemMsgTypes[position]

            // For example, with selectedIndex 2 only the third row gets the flag drawable. Every
            // other row gets a transparent color, which also clears a flag left on a recycled row.
            // An index outside 0 until size, such as -1, flags no row.
            if (selectedIndex == position) {
                viewHolder.getImageView()?.setImageResource(R.drawable.ic_message_type_selected_flag)
            } else {
                viewHolder.getImageView()?.setImageResource(R.color.black_transparent_100)
            }
            return convertView
        }

        /**
         * Nullable slots that getView() fills with the row's text and image views.
         */
        inner class ViewHolder {
            private var msgTypeView: TextView? = null
            private var imageView: ImageView? = null

            fun getImageView(): ImageView? {
                return imageView
            }

            fun getMsgTypeView(): TextView? {
                return msgTypeView
            }

            fun setImageView(imageView: ImageView?) {
                this.imageView = imageView
            }

            fun setMsgTypeView(msgTypeView: TextView?) {
                this.msgTypeView = msgTypeView
            }
        }
    }
}
