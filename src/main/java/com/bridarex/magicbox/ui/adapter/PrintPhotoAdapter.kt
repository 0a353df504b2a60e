package com.bridarex.magicbox.ui.adapter

import android.widget.ImageView
import com.bridarex.magicbox.R
import com.bridarex.magicbox.utils.GlideHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import model.MediaItem

/** The photos of an album to print; the first cell (null) takes a photo with the camera. */
class PrintPhotoAdapter(list: MutableList<MediaItem?>) :
    BaseQuickAdapter<MediaItem?, BaseViewHolder>(R.layout.magic_box_print_photo_item, list) {

    override fun convert(holder: BaseViewHolder, item: MediaItem?) {
        val image = holder.getView<ImageView>(R.id.photoIv)
        if (item == null) {
            image.setImageResource(R.drawable.ic_print_photo_camera)
        } else {
            GlideHelper.glideWithView(image).load(item.path).centerCrop().into(image)
        }
    }
}
