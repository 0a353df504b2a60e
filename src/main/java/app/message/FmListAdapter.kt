/*
 * Binds FM list entries into rows with a name, a round cover and a status icon that is always
 * visible. setPlayingState stores the playing position and state, then redraws every row. convert
 * gives the matching row the accent title color, plus the play icon when playState is 1. All other
 * rows get black text and the pause icon.
 */
package app.message

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.bean.FMListBean
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils

class FmListAdapter(list: List<FMListBean.FMListDetailBean>?) : BaseQuickAdapter<FMListBean.FMListDetailBean, BaseViewHolder>(
    R.layout.babyprotencent_item_fm_list, list
) {
    /**
     * 100000 matches no row of a shorter list, so nothing is highlighted until setPlayingState
     * runs.
     */
    private var playingPosition = 100000
    private var playState = 0

    override fun convert(holder: BaseViewHolder, item: FMListBean.FMListDetailBean) {
        val tvMusicTitle = holder.getView<TextView>(R.id.tv_music_title)
        val ivCover = holder.getView<ImageView>(R.id.iv_cover)
        val bgIcon = holder.getView<ImageView>(R.id.item_play_status_pro)
        bgIcon.visibility = View.VISIBLE

        tvMusicTitle.text = item.voiceName
        val path = item.voiceImgPath
        OssUtils.downloadHeadCover(path) {
            GlideProvider.getRequestManager(mContext)?.load(it)?.placeholder(R.drawable.iv_fm_bg)?.error(R.drawable.iv_fm_bg)?.circleCrop()?.into(ivCover)
            Unit
        }

        // The current row keeps the accent color whatever playState is; only its icon depends on
        // playState.
        if (playingPosition == holder.layoutPosition) {
            if (playState == 1) {
                bgIcon.setImageResource(R.drawable.iv_fm_item_play)
            } else {
                bgIcon.setImageResource(R.drawable.iv_fm_item_pause)
            }
            tvMusicTitle.setTextColor(
                mContext.resources.getColor(R.color.app_color,null)
            )
        } else {
            tvMusicTitle.setTextColor(
                mContext.resources.getColor(R.color.basis_black,null)
            )
            bgIcon.setImageResource(R.drawable.iv_fm_item_pause)
        }

        // Both the whole row and its icon report child clicks, so the host tells them apart by
        // view id.
        holder.addOnClickListener(R.id.parentLayout)
        holder.addOnClickListener(R.id.item_play_status_pro)
    }

    fun setPlayingState(position: Int, playState: Int) {
        playingPosition = position
        this.playState = playState
        notifyDataSetChanged()
    }
}
