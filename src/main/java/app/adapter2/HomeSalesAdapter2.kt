/*
 * Binds sales items as clickable thumbnails. Each image reference is turned into a loadable URL
 * and loaded through the Glide request manager with a placeholder chosen by ueId. A debounced tap
 * passes the bind-time position to notifyPlatformJump. That method drops positions outside the
 * list, shows a toast when offline and otherwise hands the position to the listener registered
 * through setPlatformJumpListener.
 */
package app.adapter2

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.blankj.utilcode.util.ClickUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.SalesBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class HomeSalesAdapter2(list: List<SalesBean?>?) :
    BaseQuickAdapter<SalesBean, BaseViewHolder>(R.layout.fragment_home_sales_item, list)  {


    private var platformJumpListener: ((Int) -> Unit)? = null
    override fun convert(helper: BaseViewHolder, item: SalesBean) {
        // Captured at bind time, so the click reports this value even if rows move later.
        val layoutPosition = helper.layoutPosition
        val imageView = helper.getView<AppCompatImageView>(R.id.iv_thumb)
        // Values starting with "http" (this includes "https") are used as they are. Anything else
        // goes through OssUtils.getPresignedUrl.
        val imgUrl = if (item.img.startsWith("http")) {
            item.img
        } else {
            OssUtils.getPresignedUrl(item.img)
        }
        // If the provider yields null, every safe call below short-circuits and no load is started
        // for this row.
        val mGlideRequests = GlideProvider.getRequestManager(mContext)
        // ueId 1–3 use that drawable as placeholder and error image. Any other value is center-cropped with
        // none.
        when (item.ueId) {
            1 -> mGlideRequests?.load(imgUrl)
                ?.placeholder(R.drawable.sale_ai_dining_chair)
                ?.error(R.drawable.sale_ai_dining_chair)
                ?.into(imageView)

            2 -> mGlideRequests?.load(imgUrl)
                ?.placeholder(R.drawable.sale_ai_hei)
                ?.error(R.drawable.sale_ai_hei)
                ?.into(imageView)

            3 -> mGlideRequests?.load(imgUrl)
                ?.placeholder(R.drawable.sale_ai_chair)
                ?.error(R.drawable.sale_ai_chair)
                ?.into(imageView)

            else -> mGlideRequests?.load(imgUrl)?.centerCrop()?.into(imageView)
        }
        ClickUtils.applySingleDebouncing(helper.getView<View>(R.id.iv_thumb)) { v: View? ->
            notifyPlatformJump(
                layoutPosition
            )
        }
    }

    private fun notifyPlatformJump(position:Int) {
        // Positions at or beyond the current list size, for example after the list shrank, are
        // ignored without a toast.
        if (position < data.size) {
            if (!ScreenUtils.isNetworkConnected(mContext)) {
                ToastUtil.showBottom2(mContext, mContext.resources.getString(R.string.no_net))
                return
            }
            // With no listener set, the tap does nothing after the network check.
            this.platformJumpListener?.let { it(position) }
        }
    }
    fun setPlatformJumpListener(jumpToOtherPlatform: (Int) -> Unit) {
        platformJumpListener=jumpToOtherPlatform
    }
}
