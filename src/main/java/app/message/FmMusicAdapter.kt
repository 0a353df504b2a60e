/*
 * Lists plain track titles and gives the title at playingPosition the accent color, all others
 * black; setPlayingPosition moves the highlight and redraws every row.
 */
package app.message

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.babyprotencent.R

class FmMusicAdapter(list: List<String>?) : BaseQuickAdapter<String, BaseViewHolder>(
    R.layout.babyprotencent_item_fm_music, list
) {
    /**
     * 10000 leaves every row of a shorter list unhighlighted until setPlayingPosition is called.
     */
    private var playingPosition = 10000

    override fun convert(helper: BaseViewHolder, item: String?) {
        val tvMusicTitle = helper.getView<TextView>(R.id.tv_music_title)

        tvMusicTitle.text = (item)
        if (playingPosition == helper.layoutPosition) {
            tvMusicTitle.setTextColor(
                mContext.resources.getColor(R.color.app_color,null)
            )
        } else {
            tvMusicTitle.setTextColor(
                mContext.resources.getColor(R.color.basis_black, null)
            )
        }
    }

    fun setPlayingPosition(position: Int) {
        playingPosition = position
        notifyDataSetChanged()
    }
}
