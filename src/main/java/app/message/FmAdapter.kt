/*
 * Binds FM entries into rows with title, details and a round cover, and marks the row that is
 * playing. setPlayingState stores the position and state, then requests payload redraws of the old
 * and new rows. onBindViewHolder sends those redraws down a light path that only recolors the
 * title and toggles the status icon, while a full bind through convert also reloads the text and
 * cover. Both paths highlight only the row at playingPosition, and only when playState is 1.
 */
package app.message

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.bean.FMBean
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils

class FmAdapter(list: List<FMBean?>?) : BaseQuickAdapter<FMBean, BaseViewHolder>(
    R.layout.babyprotencent_item_fm, list
) {
    /**
     * Starts at 10000 so that no row of a shorter list matches before the first setPlayingState
     * call.
     */
    var playingPosition = 10000
        private set
    /**
     * Only 1 gives the playing look; -1 and any other value render the row as idle.
     */
    private var playState = -1

    override fun convert(helper: BaseViewHolder, item: FMBean) {
        val tvMusicTitle = helper.getView<TextView>(R.id.tv_music_title)
        val tvMusicDetail = helper.getView<TextView>(R.id.tv_music_detail)
        val ivCover = helper.getView<ImageView>(R.id.iv_cover)
        val bgIcon = helper.getView<ImageView>(R.id.iv_play_status)

        // Null or empty details clear the field, so a recycled row never keeps another item's
        // text.
        if (!TextUtils.isEmpty(item.details)) {
            tvMusicDetail.text = (item.details)
        } else {
            tvMusicDetail.text = ""
        }
        tvMusicTitle.text = (item.title)

        // The callback supplies the cover, which Glide loads cropped to a circle, with one
        // fallback image as both placeholder and error.
        OssUtils.downloadHeadCover(item.imgPath) {
            GlideProvider.getRequestManager(mContext)?.load(it)?.placeholder(R.drawable.iv_fm_bg)?.error(R.drawable.iv_fm_bg)?.circleCrop()?.into(ivCover)
            Unit
        }

        if (playingPosition == helper.layoutPosition) {
            if (playState ==1) {
                bgIcon.visibility=View.VISIBLE
                tvMusicTitle.setTextColor(
                    mContext.resources.getColor(R.color.app_color, null)
                )
            } else {
                tvMusicTitle.setTextColor(
                    mContext.resources.getColor(R.color.basis_black, null)
                )
                bgIcon.visibility=View.GONE
            }
        } else {
            bgIcon.visibility=View.GONE
            tvMusicTitle.setTextColor(
                mContext.resources.getColor(R.color.basis_black, null)
            )
        }
        helper.addOnClickListener(R.id.iv_play_status)
    }

    override fun onBindViewHolder(
        helper: BaseViewHolder,
        position: Int,
        payloads: List<Any>
    ) {
        // An empty payload list means a full bind through convert; the payload sent by
        // setPlayingState skips the cover reload.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(helper, position, payloads)
        } else {
            val tvMusicTitle = helper.getView<TextView>(R.id.tv_music_title)
            val bgIcon = helper.getView<ImageView>(R.id.iv_play_status)

            if (playingPosition == helper.layoutPosition) {
                if (playState ==1) {
                    bgIcon.visibility=View.VISIBLE
                    tvMusicTitle.setTextColor(
                        mContext.resources.getColor(R.color.app_color,null)
                    )
                } else {
                    tvMusicTitle.setTextColor(
                        mContext.resources.getColor(R.color.basis_black,null)
                    )
                    bgIcon.visibility=View.GONE
                }
            } else {
                bgIcon.visibility=View.GONE
                tvMusicTitle.setTextColor(
                    mContext.resources.getColor(R.color.basis_black,null)
                )
            }
        }
    }

    fun setPlayingState(position: Int, playState: Int) {
        // RecyclerView rebinds on a later layout pass, so the rows already see the new fields;
        // moving from row 2 to row 5 clears 2 and highlights 5.
        notifyItemChanged(playingPosition, "payloads")
        notifyItemChanged(position, "payloads")
        playingPosition = position
        this.playState = playState
    }
}
