package com.bridarex.happy_music.adapter

import android.widget.CheckBox
import android.widget.TextView
import com.bridarex.happy_music.R
import com.bridarex.happy_music.data.CollectDetail
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * The collected songs: each row its title, ticked as collected (a tap on the tick is the row's
 * child click, which uncollects it); the song the device plays is shown in the app colour.
 */
class SongCollectAdapter(songs: MutableList<CollectDetail>) :
    BaseQuickAdapter<CollectDetail, BaseViewHolder>(R.layout.happy_music_adapter_collect_song, songs) {

    private var playingId = ""

    override fun convert(helper: BaseViewHolder, item: CollectDetail) {
        val name = helper.getView<TextView>(R.id.songName)
        name.text = item.title
        name.setTextColor(mContext.getColor(if (item.pmId == playingId) R.color.app_color else R.color.basis_black))
        helper.getView<CheckBox>(R.id.collectStatus).isChecked = true
        helper.addOnClickListener(R.id.collectStatus)
    }

    fun setPlayingId(playId: String) {
        playingId = playId
        notifyDataSetChanged()
    }
}
