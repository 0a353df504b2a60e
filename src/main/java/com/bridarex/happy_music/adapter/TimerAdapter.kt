/*
 * Lists countdown choices for stopping playback and marks one selected row. Two items that match
 * string resources get their own title and tip, and all other items show their text as it is. The
 * selected row gets a check icon and, while HappyMusicApp.playIndex is above zero, a countdown
 * label that startCountdown refreshes on timer ticks. selectPosition stops the timer before
 * rebinding, and the rebind starts it again for the new row.
 */
package com.bridarex.happy_music.adapter

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.happy_music.R
import com.bridarex.happy_music.app.HappyMusicApp
import ui.miniplayer.AlbumRepository
import com.bridarex.tencent_iot.utils.TencentTimer
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/*
 * 播放倒计时时间选择适配器
 */
class TimerAdapter(list: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.happy_music_adapter_timer, list) {

    /**
     * Starts at 0, so the first row shows as selected before selectPosition is called.
     */
    private var selectedPosition = 0
    private val timer = TencentTimer()

    override fun convert(helper: BaseViewHolder, item: String) {
        val mTvTime = helper.itemView.findViewById<TextView>(R.id.endTime)
        val mTvName = helper.itemView.findViewById<TextView>(R.id.endTimeTips)
        val mTvCountdown = helper.itemView.findViewById<TextView>(R.id.close_time_end)
        val mSelectImg = helper.itemView.findViewById<AppCompatImageView>(R.id.selectIv)

        // 特殊处理
        if (item ==  mContext.resources.getString(R.string.fm_timer_close_not_open)) {
                mTvTime.text = mContext.resources.getString(R.string.fm_timer_close_not_open)
                mTvName.text = mContext.resources.getString(R.string.fm_timer_close_not_open_tips)
                mTvName.visibility = View.VISIBLE
        } else if (item ==  mContext.resources.getString(R.string.fm_timer_close_play_complete_music)){
                mTvTime.text = mContext.resources.getString(R.string.fm_timer_close_play_complete_music)
                mTvName.text = mContext.resources.getString(R.string.fm_timer_close_play_complete_music_tips)
                mTvName.visibility = View.VISIBLE
            } else {
                mTvTime.text = item
                mTvName.visibility = View.GONE
            }

        if (selectedPosition == helper.layoutPosition) {
            mSelectImg.visibility = View.VISIBLE
            // 样式变化
            mTvTime.setTextColor(mContext.getColor(R.color.growth_tips_color))
            // 倒计时开启
            if (HappyMusicApp.playIndex > 0) {
                // Clearing the text first hides any old value until the first tick writes a new
                // one.
                mTvCountdown.text = ""
                startCountdown(mTvCountdown)
                mTvCountdown.visibility = View.VISIBLE
            } else {
                mTvCountdown.visibility = View.GONE
            }
        } else {
            mSelectImg.visibility = View.GONE
            mTvCountdown.visibility = View.GONE
            mTvCountdown.text = ""
            // 样式变化
            mTvTime.setTextColor(mContext.resources.getColor(R.color.basis_black, null))
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun selectPosition(selectPosition: Int) {
        // The timer is stopped before rebinding, and convert starts it again only when playIndex
        // is above zero.
        timer.stop()
        this@TimerAdapter.selectedPosition = selectPosition
        notifyDataSetChanged()
    }

    /*
     * 倒计时开始
     */
    fun startCountdown(textView: TextView) {
        timer.start(500, 1000) {
            Handler(Looper.getMainLooper()).post {
                // 更新播放索引值
                val con = HappyMusicApp
                // Each tick lowers playIndex by one before showing it. Starting from 2, the label
                // reads formatDuration(1), then formatDuration(0), and the next tick takes it to
                // -1, sends "CHECK_ONLINE" and stops the timer without changing the label.
                con.playIndex = con.playIndex - 1
                if (con.playIndex < 0) {
                    con.sendCommand("CHECK_ONLINE")
                    stopCountdown()
                    return@post
                }
                val text = "(" + AlbumRepository.formatDuration(con.playIndex) + ")"
                textView.text = text
            }
        }
    }

    /*
     * 倒计时结束
     */
    fun stopCountdown() {
        timer.stop()
    }
}
