package app.adapter2

import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ClickUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.LiveBean
import v5.b_2
import v5.c_2

class HomeSalesAdapter(list: List<LiveBean>?) : b_2<LiveBean, c_2>(R.layout.fragment_home_sales_item,
    list
) {
    private var jumpListener: ((Int) -> Unit)? = null
    /**
     * Keyed by helper.l(). A later bind with the same key replaces the stored holder.
     */
    val viewHolders = HashMap<Int, c_2>()

    override fun Q(helper: c_2, item: LiveBean) {
        viewHolders[helper.l()] = helper

        val thumbView = helper.T(R.id.iv_thumb) as ImageView
        val titleView = helper.T(R.id.tv_title) as TextView
        val tipsView = helper.T(R.id.tv_tips) as TextView
        // Captured at bind time and used by the click handler below.
        val pos = helper.l()

        if (!item.title.isNullOrEmpty()) {
            titleView.text = item.title
        }
        if(!item.content.isNullOrEmpty()) {
            tipsView.text = item.content
        }
        OssUtils.downloadHeadCover(item.img) {
            GlideProvider.getRequestManager(y)?.load(it)
                ?.W(R.drawable.sale_ai_chair)
                ?.j(R.drawable.sale_ai_chair)
                ?.into(thumbView)
        }
        ClickUtils.b(helper.T(R.id.iv_thumb)) {
            jumpToOtherPlatform(pos)
        }
    }

    fun jumpToOtherPlatform(position: Int) {
        // Positions past the end of U() are ignored. Without a network a toast is shown and the
        // listener is not called.
        if (position < U().size) {
            if (!ScreenUtils.isNetworkConnected(y)) {
                ToastUtil.showBottom2(y, y.resources.getString(R.string.no_net))
                return
            }
            jumpListener?.invoke(position)
        }
    }

    /**
     * Replaces any earlier listener.
     */
    fun setJumpListener(jumpToOtherPlatform: (Int) -> Unit) {
        jumpListener = jumpToOtherPlatform
    }

}
