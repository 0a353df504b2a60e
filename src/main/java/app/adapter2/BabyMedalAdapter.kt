/*
 * Shows one medal cover image per row. convert asks OssUtils.downloadHeadCover for the cover and,
 * in its callback, loads the result into the row's image view with Glide.
 */
package app.adapter2

import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.BabyMedalData
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class BabyMedalAdapter(item: MutableList<BabyMedalData>) :
    BaseQuickAdapter<BabyMedalData, BaseViewHolder>(R.layout.item_baby_medal, item) {

    override fun convert(helper: BaseViewHolder, resMsgBean: BabyMedalData) {
        val ivCoverImg: AppCompatImageView = helper.getView(R.id.medalImageView)

        OssUtils.downloadHeadCover(resMsgBean.coverImg){
            GlideProvider.getRequestManager(mContext)?.load(it)
                ?.into(ivCoverImg)
            // Ending with Unit makes the lambda's value Unit instead of the target that into
            // returns.
            Unit
        }
    }

}
