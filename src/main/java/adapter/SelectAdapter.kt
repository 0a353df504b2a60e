package adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.smart_frame.R
import java.io.File

/** The picked pictures (their index in the page's list, their file) in picking order; each can be taken out. */
class SelectAdapter(
    data: MutableList<Pair<Int, String>>,
    private val onRemove: (Pair<Int, String>) -> Unit
) : BaseQuickAdapter<Pair<Int, String>, BaseViewHolder>(R.layout.smart_frame_item_picture, data) {

    fun updateData(data: List<Pair<Int, String>>) {
        setNewData(data.toMutableList())
    }

    override fun convert(helper: BaseViewHolder, item: Pair<Int, String>) {
        GlideProvider.getRequestManager(mContext)?.load(File(item.second))
            ?.into(helper.getView<ImageView>(R.id.pictureView))
        helper.setGone(R.id.removeView, true)
        helper.getView<ImageView>(R.id.removeView).setOnClickListener { onRemove(item) }
    }
}
