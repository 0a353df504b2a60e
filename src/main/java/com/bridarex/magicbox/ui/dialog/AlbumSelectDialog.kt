/*
 * Shows the phone's albums in a list dropped below an anchor view, each row with its name, photo
 * count and cover, and the row at selectedIndex marked. A tap passes the row's position and the
 * matching album to onSelected; the tap handler does nothing else.
 */
package com.bridarex.magicbox.ui.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.magicbox.R
import com.bridarex.magicbox.utils.GlideHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.PartShadowPopupView
import model.Album

/** The phone's albums under the title bar; choosing one hands it on with its position. */
class AlbumSelectDialog(
    context: Context,
    private val albums: List<Album>,
    private val selectedIndex: Int,
    private val onSelected: (Int, Album) -> Unit
) : PartShadowPopupView(context) {

    override fun getImplLayoutId(): Int = R.layout.magic_box_album_select_dialog

    override fun onCreate() {
        super.onCreate()
        val list = findViewById<RecyclerView>(R.id.albumRv)
        list.layoutManager = LinearLayoutManager(context)
        // The adapter holds a copy of albums in the same order, so a tapped position indexes
        // albums directly.
        list.adapter = object : BaseQuickAdapter<Album, BaseViewHolder>(R.layout.magic_box_album_select_item, albums.toMutableList()) {
            override fun convert(helper: BaseViewHolder, item: Album) {
                helper.setText(R.id.albumNameTv, item.name)
                helper.setText(R.id.albumCountTv, item.count.toString())
                // Each row's position is compared with selectedIndex to set the check mark's
                // visibility.
                helper.setGone(R.id.albumCheckIv, helper.layoutPosition == selectedIndex)
                // Rows whose album has no cover path load no cover.
                item.coverPath?.let { val cover = helper.getView<ImageView>(R.id.albumCoverIv); GlideHelper.glideWithView(cover).load(it).into(cover) }
            }
        }.apply { setOnItemClickListener { _, _, position -> onSelected(position, albums[position]) } }
    }

    companion object {
        /**
         * atView anchors the part-shadow popup, and the shown popup view is returned to the
         * caller.
         */
        fun show(context: Context, atView: View?, albums: List<Album>, selectedIndex: Int, onSelected: (Int, Album) -> Unit): BasePopupView =
            XPopup.Builder(context).atView(atView).asCustom(AlbumSelectDialog(context, albums, selectedIndex, onSelected)).show()
    }
}
