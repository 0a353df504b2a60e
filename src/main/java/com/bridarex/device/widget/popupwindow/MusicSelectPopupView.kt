/*
 * Shows a horizontal bottom list of music covers with at most one item checked, starting with the
 * bean whose id equals the musicId passed in. A tap on a cover first flips that item inside the
 * adapter. Then the popup's result callback clears every other item, refreshes the list and passes
 * the listener either the chosen bean or null when the tap unchecked it. The list holds the
 * caller's bean references, so the isChecked changes made here also show on the caller's objects.
 */
package com.bridarex.device.widget.popupwindow

import com.blankj.utilcode.util.ColorUtils

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import listener.OnItemClickListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.xpopup.core.BottomPopupView
import com.bridarex.device.R
import com.bridarex.device.bean.MusicSelectBean
import org.greenrobot.eventbus.EventBus

/**
 * 选择宝宝歌曲---item被点击
 */
class MusicSelectPopupView : BottomPopupView {
    private val context: Context
    /**
     * Holds only the non-null beans, so positions can shift compared with the caller's list.
     */
    private var musicList = ArrayList<MusicSelectBean>()
    private var listener: OnItemClickListener? = null
    /**
     * Id to check first; if no bean has it, nothing starts checked and hasSelection stays false.
     */
    private var checkedId = 0
    private var selectedIndex = 0
    private var hasSelection = false

    constructor(context: Context) : this(context, null, 0, null)
    constructor(context: Context, musicList: List<MusicSelectBean?>?, musicId: Int, listener: OnItemClickListener?) : super(context) {
        this.context = context
        if (musicList != null) {
            for (bean in musicList) {
                if (bean == null) {
                    continue
                }
                this.musicList.add(bean)
            }
        }
        this.listener = listener
        checkedId = musicId
    }

    override fun onCreate() {
        super.onCreate()
        val prv = findViewById<RecyclerView>(R.id.recyclerView_title)
        // Clearing every flag first removes stale isChecked values left on the beans. The next
        // loop stops at the first matching id, so duplicate ids still give one checked item.
        for (i in musicList.indices) {
            musicList[i].isChecked = false
        }
        for (i in musicList.indices) {
            if (checkedId == musicList[i].id) {
                musicList[i].isChecked = true
                hasSelection = true
                break
            }
        }
        val adapter = MusicSelectAdapter()
        prv.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        prv.adapter = adapter
        // Runs after the adapter has already flipped isChecked on the tapped item, so a checked
        // item here was just selected. For example, tapping the unchecked cover at position 2 sets
        // it true, this branch clears all items, checks position 2 again and reports musicList[2];
        // tapping it again sets it false and the listener gets null.
        adapter.setOnResultListener { position: Int ->
            selectedIndex = position
            if (musicList[position].isChecked) {
                for (musicSelectBean in musicList) {
                    musicSelectBean.isChecked = false
                }
                musicList[position].isChecked = true
                hasSelection = true
            } else {
                musicList[position].isChecked = false
                for (musicSelectBean in musicList) {
                    musicSelectBean.isChecked = false
                }
                hasSelection = false
            }
            // A full refresh is needed to repaint the previously checked row, which the click
            // handler did not touch.
            adapter.notifyDataSetChanged()
            if (hasSelection) {
                if (listener != null) {
                    listener!!.onItemClick(null, position, musicList[position])
                }
            } else {
                if (listener != null) {
                    listener!!.onItemClick(null, position, null)
                }
            }
        }
    }

    override fun onDismiss() {
        EventBus.getDefault().unregister(this)
        super.onDismiss()
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_music_select
    }

    /**
     * Uses the outer musicList as its data, so flag changes made by the popup show on the next
     * bind.
     */
    internal inner class MusicSelectAdapter : BaseQuickAdapter<MusicSelectBean, BaseViewHolder>(
        R.layout.item_music_select, musicList
    ) {
        private var resultCallback: ((Int) -> Unit)? = null
        fun setOnResultListener(callback: (Int) -> Unit) {
            resultCallback = callback
        }

        override fun convert(helper: BaseViewHolder, item: MusicSelectBean) {
            //定义变量
            val coverBg = helper.getView<View>(R.id.select_cover_bg)
            val musicCover = helper.getView<ImageView>(R.id.iv_cover)
            val musicTitle = helper.getView<TextView>(R.id.tv_title)
            // A null or empty title leaves the view's current text unchanged.
            if (!TextUtils.isEmpty(item.title)) {
                musicTitle.text = item.title
            }
            musicCover.setBackgroundResource(item.drawableRes)
            if (item.isChecked) {
                musicTitle.setTextColor(ColorUtils.getColor(R.color.growth_tips_color))
                coverBg.setBackgroundColor(ColorUtils.getColor(R.color.growth_tips_color))
            } else {
                musicTitle.setTextColor(ColorUtils.getColor(R.color.white))
                coverBg.setBackgroundColor(ColorUtils.getColor(R.color.transparent))
            }
            // Each bind replaces the listener. It reads layoutPosition when the click happens, so
            // the position is current, and it recolors the row at once, before the popup's
            // refresh.
            musicCover.setOnClickListener { _: View? ->
                val position = helper.layoutPosition
                if (item.isChecked) {
                    musicTitle.setTextColor(ColorUtils.getColor(R.color.white))
                    coverBg.setBackgroundColor(ColorUtils.getColor(R.color.transparent))
                    item.isChecked = false
                } else {
                    musicTitle.setTextColor(ColorUtils.getColor(R.color.growth_tips_color))
                    coverBg.setBackgroundColor(ColorUtils.getColor(R.color.growth_tips_color))
                    item.isChecked = true
                }
                if (resultCallback != null) {
                    resultCallback!!.invoke(position)
                }
            }
        }
    }
}
