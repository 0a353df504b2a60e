/*
 * A BaseQuickAdapter that shows LiveBean items as rows with a thumbnail, a title and a tips line,
 * and turns a thumbnail tap into a jump request. convert stores each holder in viewHolders by
 * layout position and fills both texts. It then resolves the image through
 * OssUtils.downloadHeadCover, loads it with Glide and attaches a debounced click handler.
 * jumpToOtherPlatform checks the position and network before calling the listener registered with
 * setJumpListener.
 */
package app.adapter2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ClickUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.LiveBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class HomeSalesAdapter(list: List<LiveBean>?) : BaseQuickAdapter<LiveBean, BaseViewHolder>(R.layout.fragment_home_sales_item,
    list
) {
    /**
     * Null until setJumpListener is called; it receives only the row position, not the item.
     */
    private var jumpListener: ((Int) -> Unit)? = null
    /**
     * Keyed by helper.layoutPosition. A later bind with the same key replaces the stored holder.
     */
    val viewHolders = HashMap<Int, BaseViewHolder>()

    override fun convert(helper: BaseViewHolder, item: LiveBean) {
        viewHolders[helper.layoutPosition] = helper

        val thumbView = helper.getView<View>(R.id.iv_thumb) as ImageView
        val titleView = helper.getView<View>(R.id.tv_title) as TextView
        val tipsView = helper.getView<View>(R.id.tv_tips) as TextView
        // The click handler below uses this bind-time position, not a position read at tap time.
        val pos = helper.layoutPosition

        if (!item.title.isNullOrEmpty()) {
            titleView.text = item.title
        } else {
            titleView.text = ""
        }
        if(!item.content.isNullOrEmpty()) {
            tipsView.text = item.content
        } else {
            tipsView.text = ""
        }
        // The image goes into the thumbView captured at this bind; sale_ai_chair shows while
        // loading and on error.
        OssUtils.downloadHeadCover(item.img) {
            GlideProvider.getRequestManager(mContext)?.load(it)
                ?.placeholder(R.drawable.sale_ai_chair)
                ?.error(R.drawable.sale_ai_chair)
                ?.into(thumbView)
            Unit
        }
        // applySingleDebouncing drops repeated taps that arrive within its debounce window, so a
        // double tap sends one jump.
        ClickUtils.applySingleDebouncing(helper.getView<View>(R.id.iv_thumb)) {
            jumpToOtherPlatform(pos)
        }
    }

    fun jumpToOtherPlatform(position: Int) {
        // A position at or beyond data.size is ignored without any message.
        if (position < data.size) {
            if (!ScreenUtils.isNetworkConnected(mContext)) {
                // When offline, a toast is shown and the listener is not called.
                ToastUtil.showBottom2(mContext, mContext.resources.getString(R.string.no_net))
                return
            }
            jumpListener?.invoke(position)
        }
    }

    fun setJumpListener(jumpToOtherPlatform: (Int) -> Unit) {
        jumpListener = jumpToOtherPlatform
    }

}
