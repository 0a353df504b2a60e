package share

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.time_diary.R

/**
 * The share targets of a finished video, one label a row; the screen reads the tapped label back
 * from the adapter's data.
 */
class ShareOptionAdapter(options: List<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.view_share_item, options) {

    override fun convert(helper: BaseViewHolder, item: String) {
        helper.setText(R.id.tv_share, item)
    }
}
