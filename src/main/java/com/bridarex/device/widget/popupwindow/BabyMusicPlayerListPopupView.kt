/*
 * Shows a bottom popup listing song names, with the current song highlighted and marked as playing
 * or paused. The constructor copies the names into musicList, and the inner adapter uses that same
 * list as its data, so popup, adapter and listener positions all index one list. A tap on a row's
 * clickable child moves the highlight and reports the position and name to the caller's
 * OnItemClickListener. Between onCreate and onDismiss the popup is registered on EventBus, and
 * sticky LullabyMusicEvent updates move the highlight to the song named in the event.
 */
package com.bridarex.device.widget.popupwindow

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import listener.OnItemClickListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.xpopup.core.BottomPopupView
import com.bridarex.device.R
import event.LullabyMusicEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BabyMusicPlayerListPopupView : BottomPopupView {
    private val context: Context
    /**
     * Holds only non-null, non-empty names, so positions can differ from the caller's list; for
     * example ["a", "", "b"] becomes ["a", "b"], and a tap on "b" is reported as position 1.
     */
    private var musicList = ArrayList<String>()
    /**
     * Index into musicList of the highlighted song, taken from the constructor without a range
     * check.
     */
    private var currentIndex = 0
    private var isPlaying = false
    private var adapter: BabyMusicListAdapter? = null
    private var listener: OnItemClickListener? = null

    /**
     * Passes a null list, so the popup shows the empty tips and the listener is never called.
     */
    constructor(context: Context) : this(context, null, 0, false, null)
    constructor(
        context: Context,
        musicList: List<String?>?, currentIndex: Int,
        isPlaying: Boolean, listener: OnItemClickListener?
    ) : super(context) {
        this.context = context
        if (musicList != null) {
            for (s in musicList) {
                if (s == null || s.isEmpty()) {
                    continue
                }
                this.musicList.add(s)
            }
        }
        this.currentIndex = currentIndex
        this.isPlaying = isPlaying
        this.listener = listener
    }

    override fun onCreate() {
        super.onCreate()
        // The subscriber is sticky, so an event posted before the popup opened can arrive during
        // this call; adapter is still null then, so it only changes currentIndex, which the
        // adapter created below starts from.
        EventBus.getDefault().register(this)
        val tv = findViewById<TextView>(R.id.music_list_empty_tips)
        val prv = findViewById<RecyclerView>(R.id.music_list)
        // With an empty list the tips view replaces the RecyclerView, but the adapter is still
        // attached.
        if (musicList.isEmpty()) {
            tv.visibility = View.VISIBLE
            prv.visibility = View.GONE
        } else {
            tv.visibility = View.GONE
            prv.visibility = View.VISIBLE
        }
        adapter = BabyMusicListAdapter(currentIndex, isPlaying)
        //禁用动画实现
        val animator = prv.itemAnimator
        // updateSelection rebinds every row on each tap and each event, and change animations
        // would make all rows flash.
        if (animator is SimpleItemAnimator) {
            (animator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        }
        prv.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        prv.adapter = adapter
        // The click comes from the rl_content child registered in convert. The row is marked as
        // playing at once, before the caller reacts to the click.
        adapter?.setOnItemChildClickListener { _: BaseQuickAdapter<*, *>?, view: View?, position: Int ->
            adapter?.updateSelection(position, true)
            if (musicList.isNotEmpty()) {
                listener?.onItemClick(view, position, musicList[position])
            }
        }
    }

    override fun onDismiss() {
        EventBus.getDefault().unregister(this)
        super.onDismiss()
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_baby_music_list
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun receiveCameraObject(eventBus: LullabyMusicEvent) {
        // The scan does not stop at the first match, so with duplicate names the last match wins;
        // if no name matches, currentIndex keeps its old value and only the play state changes.
        for ((index, value) in musicList.withIndex()) {
            if (eventBus.songName() == value) {
                currentIndex = index
            }
        }
        // The play state is true only when playState() returns exactly "1".
        adapter?.updateSelection(currentIndex, "1" == eventBus.playState())
        // Removing the sticky event stops it from being delivered again to the next popup that
        // registers.
        EventBus.getDefault().removeStickyEvent(eventBus)
    }

    /**
     * selectedPosition picks the highlighted row and isPlaying picks that row's icon; the data is
     * the outer musicList itself.
     */
    internal inner class BabyMusicListAdapter(var selectedPosition: Int, var isPlaying: Boolean) :
        BaseQuickAdapter<String, BaseViewHolder>(
            R.layout.popup_baby_music_list_item,
            musicList
        ) {

        override fun convert(helper: BaseViewHolder, item: String) {
            val songName = helper.getView<TextView>(R.id.song_name)
            val albumName = helper.getView<TextView>(R.id.album_name)
            val garbageItemPlayingStatus = helper.getView<ImageView>(R.id.item_playing_status)
            if (musicList.isNotEmpty()) {
                songName.text = musicList[helper.layoutPosition]
            }
            //先处理item的选中/未选中样式
            if (selectedPosition == helper.layoutPosition) {
                songName.setTextColor(Color.parseColor("#4DD0D2"))
                albumName.setTextColor(Color.parseColor("#4DD0D2"))
                // Only the selected row can show the playing icon, and only while isPlaying is
                // true.
                garbageItemPlayingStatus
                    .setImageResource(
                        if (isPlaying) R.drawable.music_list_item_playing
                        else R.drawable.music_list_item_pause
                    )
            } else {
                // Rows that are not selected always show the paused icon, whatever the play state.
                songName.setTextColor(Color.parseColor("#333333"))
                albumName.setTextColor(Color.parseColor("#909090"))
                garbageItemPlayingStatus
                    .setImageResource(R.drawable.music_list_item_pause)
            }
            //给item的rl_content添加点击
            helper.addOnClickListener(R.id.rl_content)
        }

        /**
         * Rebinds all rows because both the old and the new highlighted row need repainting.
         */
        fun updateSelection(position: Int, isPlaying: Boolean) {
            selectedPosition = position
            this.isPlaying = isPlaying
            notifyDataSetChanged()
        }

        /**
         * 以歌曲名的hashCode作为item id
         */
        override fun getItemId(position: Int): Long {
            // Two songs with equal names get equal ids.
            return musicList[position].hashCode().toLong()
        }
    }
}
