/*
 * Shows a full-width, white, focusable popup listing albums just below a given view, and reports
 * which row was tapped. showAlbumPopup inflates the layout, fills a vertical RecyclerView through
 * AlbumAdapter, and places the popup using the anchor's on-screen position. A row tap passes its
 * index in albumList to onSelect and then dismisses. Every dismissal, whether by tap, outside
 * touch or back, reaches onDismiss through the dismiss listener.
 */
package com.bridarex.smart_frame.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.utils.Album
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

object AlbumPickerPopup {

    fun showAlbumPopup(
        activity: AppCompatActivity,
        targetView: View,
        albumList: List<Album>,
        onSelect: (Int) -> Unit,  // 选择后的回调
        onDismiss: () -> Unit       // 弹窗关闭回调
    ) {
        // A temporary FrameLayout is passed as the parent only so the root's layout params are
        // resolved; attachToRoot is false, so nothing is added to it.
        val contentView = activity.layoutInflater
            .inflate(R.layout.smart_frame_view_album, FrameLayout(activity), false)

        // Focusable true lets the popup take focus, and with the background set, outside touches
        // close it.
        val popupWindow = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
            isOutsideTouchable = true
            elevation = 10f
        }

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = AlbumAdapter(albumList)
        recyclerView.layoutManager = LinearLayoutManager(activity).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter

        // The index is the adapter position, which matches albumList order because the adapter is
        // built directly from that list.
        adapter.setOnItemClickListener { adapter, _, index ->
            onSelect(index)
            popupWindow.dismiss()
        }

        val loc = IntArray(2)
        targetView.getLocationOnScreen(loc)

        // With TOP gravity the y offset is measured from the top of the window, so the popup
        // starts 20dp below the anchor's vertical centre. For example, an anchor at y=300 with
        // height 100 gives 350 plus 20dp in pixels.
        popupWindow.showAtLocation(
            targetView,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            0,
            loc[1] + targetView.height / 2 + ScreenUtils.dpToPx(activity, 20f)
        )

        popupWindow.setOnDismissListener {
            onDismiss()
        }
    }

    // Adapter 只做展示，不处理业务逻辑
    class AlbumAdapter(data: List<Album>) :
        BaseQuickAdapter<Album, BaseViewHolder>(R.layout.smart_frame_view_album_adapter, data) {

        /**
         * Binds one album row: the name, the image count as text, and the cover from coverUri. If
         * no request manager is returned, the cover is left unloaded.
         */
        override fun convert(helper: BaseViewHolder, item: Album) {
            val albumImage = helper.getView<AppCompatImageView>(R.id.albumImage)
            val albumName = helper.getView<AppCompatTextView>(R.id.albumName)
            val albumNum = helper.getView<AppCompatTextView>(R.id.albumNum)

            albumName.text = item.albumName
            albumNum.text = "${item.imageCount}"

            val requestManager = GlideProvider.getRequestManager(mContext)
            requestManager?.load(item.coverUri)?.into(albumImage)
        }
    }
}
