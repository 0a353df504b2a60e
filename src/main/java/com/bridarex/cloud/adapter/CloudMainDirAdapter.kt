/*
 * Binds each directory entry to a card that shows its name, its combined image and video count and
 * a cover thumbnail. For each row, convert first sets the card's start margin and the visibility
 * of the "more" label, then fills in the text. If the entry has no first album, it shows a default
 * drawable. Otherwise it passes that album's fields to OssFileUtils.cacheImage and loads the path
 * it returns on the main dispatcher.
 */
package com.bridarex.cloud.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.cloud.R
import com.bridarex.cloud.data.DirAlbum
import com.bridarex.cloud.data.DirInfo
import com.bridarex.cloud.manager.OssFileUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CloudMainDirAdapter(data: MutableList<DirInfo>) :
    BaseQuickAdapter<DirInfo, BaseViewHolder>(R.layout.cloud_adapter_main_dir, data) {

    override fun convert(helper: BaseViewHolder, item: DirInfo) {
        val dirCard = helper.itemView.findViewById<CardView>(R.id.dirCard)
        val dirMore = helper.itemView.findViewById<AppCompatTextView>(R.id.dirMore)
        val layoutParams = dirCard.getLayoutParams() as ConstraintLayout.LayoutParams
        // The card's original start margin is stored in its tag on the first bind. A recycled view
        // can then get that value back after it was given the 12dp margin used at position 0.
        val defaultMarginStart = dirCard.getTag(R.id.dirCard) as? Int
            ?: layoutParams.getMarginStart().also { dirCard.setTag(R.id.dirCard, it) }
        if (helper.layoutPosition == 0) {
            layoutParams.setMarginStart(ScreenUtils.dpToPx(mContext, 12f))
        } else {
            layoutParams.setMarginStart(defaultMarginStart)
        }
        dirCard.setLayoutParams(layoutParams)
        // The "more" label consumes clicks without further action
        dirMore.setOnClickListener { }
        // The "more" label appears only on the row at position data.size - 1, and only when data
        // holds more than four entries.
        dirMore.setVisibility(if (data.size > 4 && helper.layoutPosition == (data.size - 1)) View.VISIBLE else View.GONE)

        val cover = helper.itemView.findViewById<AppCompatImageView>(R.id.cover)
        val dirName = helper.itemView.findViewById<AppCompatTextView>(R.id.dirName)
        val dirNum = helper.itemView.findViewById<AppCompatTextView>(R.id.dirNum)
        dirName.setText(item.name)
        // A null total counts as zero, so imgTotal 3 with a null videoTotal shows "3".
        dirNum.setText(((if (item.imgTotal != null) item.imgTotal else 0)!! + (if (item.videoTotal != null) item.videoTotal else 0)!!).toString())
        var cloudAlbum: DirAlbum? = null
        if (item.cloudAlbum != null) {
            val albums = item.cloudAlbum
            cloudAlbum = albums!!.firstOrNull()
        }
        // This branch is taken when cloudAlbum is null or empty. It returns early, so no thumbnail
        // lookup is started.
        if (cloudAlbum == null) {
            GlideProvider.getRequestManager(mContext)
                ?.load(R.drawable.cloud_default_media)
                ?.into(cover)
            return
        }
        // If the album's deviceId is null or empty, the entry's userId is used in its place.
        val deviceId = if (cloudAlbum.deviceId.isNullOrEmpty()) item.userId
        else cloudAlbum.deviceId
        // The last argument is the part of createTime before its first space, or the whole string
        // if it has no space.
        OssFileUtils.cacheImage(
            cloudAlbum.userId, cloudAlbum.thumbnail,
            cloudAlbum.secretName, deviceId, item.createTime.split(" ")[0]
        ) { path: String ->
            // Load the resolved thumbnail into the cover view
            MainScope().launch(Dispatchers.Main) {
                GlideProvider.getRequestManager(mContext)
                    ?.load(path)
                    ?.into(cover)
            }
        }
    }
}
