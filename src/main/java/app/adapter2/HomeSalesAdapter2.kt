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
import v5.b_2
import v5.c_2

class HomeSalesAdapter2(list: List<SalesBean?>?) :
    b_2<SalesBean, c_2>(R.layout.fragment_home_sales_item, list)  {


    private var platformJumpListener: ((Int) -> Unit)? = null
    override fun Q(helper: c_2, item: SalesBean) {
        val layoutPosition = helper.l()
        val imageView = helper.T<AppCompatImageView>(R.id.iv_thumb)
        // Values starting with "http" (this includes "https") are used as they are. Anything else
        // goes through OssUtils.
        val imgUrl = if (item.img.startsWith("http")) {
            item.img
        } else {
            OssUtils.getPresignedUrl(item.img)
        }
        // If GlideProvider returns null, the safe calls skip loading and the view keeps its
        // current image.
        val mGlideRequests = GlideProvider.getRequestManager(y)
        // ueId 1–3 pass the same drawable to both W and j. Any other value uses c() with no
        // drawable.
        when (item.ueId) {
            1 -> mGlideRequests?.load(imgUrl)
                ?.W(R.drawable.sale_ai_dining_chair)
                ?.j(R.drawable.sale_ai_dining_chair)
                ?.into(imageView)

            2 -> mGlideRequests?.load(imgUrl)
                ?.W(R.drawable.sale_ai_hei)
                ?.j(R.drawable.sale_ai_hei)
                ?.into(imageView)

            3 -> mGlideRequests?.load(imgUrl)
                ?.W(R.drawable.sale_ai_chair)
                ?.j(R.drawable.sale_ai_chair)
                ?.into(imageView)

            else -> mGlideRequests?.load(imgUrl)?.c()?.into(imageView)
        }
        ClickUtils.b(helper.T<View>(R.id.iv_thumb)) { v: View? ->
            notifyPlatformJump(
                layoutPosition
            )
        }
    }

    private fun notifyPlatformJump(position:Int) {
        // Positions outside the list are ignored. When offline, a toast is shown and the listener
        // is not called.
        if (position < U().size) {
            if (!ScreenUtils.isNetworkConnected(y)) {
                ToastUtil.showBottom2(y, y.resources.getString(R.string.no_net))
                return
            }
            this.platformJumpListener?.let { it(position) }
        }
    }
    fun setPlatformJumpListener(jumpToOtherPlatform: (Int) -> Unit) {
        platformJumpListener=jumpToOtherPlatform
    }
}
