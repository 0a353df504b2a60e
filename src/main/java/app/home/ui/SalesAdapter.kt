/*
 * Binds each home sales row. It resolves the item's image address, loads the image with a
 * placeholder chosen by ueId, and forwards taps to a listener set through
 * setOnOtherPlatformListener. The listener is called only while a network is connected.
 */
package app.home.ui

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.blankj.utilcode.util.f_2
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.SalesBean
import g5.b_2
import g5.c_2

/**
 * 描述：首页销售Adapter
 */
class SalesAdapter constructor(datas: List<SalesBean>?) :
    b_2<SalesBean, c_2>(R.layout.fragment_home_sales_item, datas) {
    /// 链接跳转回调
    private var otherPlatformListener: ((position:Int)->Unit)? = null

    /**
     * 重写基类的方法，实现 item 的绑定数据
     *
     * @param helper        ViewHolder
     * @param salesBean 内容
     */
    override fun S(helper: c_2, salesBean: SalesBean) {
        val layoutPosition = helper.l()
        val ivThumb = helper.T<AppCompatImageView>(R.id.iv_thumb)

        var imgUrl = ""
        // Values starting with "http" are loaded as given. Any other value is passed to
        // OssUtils.getPresignedUrl, and the result is loaded instead.
        imgUrl = if (salesBean.img.startsWith("http")) {
            salesBean.img
        } else {
            OssUtils.getPresignedUrl(salesBean.img)
        }

        // ueId 1, 2 and 3 each pass their own drawable to both W and j. Any other value, including
        // 0, takes the single c() call instead.
        when (salesBean.ueId) {
            1 -> GlideProvider.getRequestManager(y_3)
                ?.load(imgUrl)
                ?.W(R.drawable.sale_ai_dining_chair)
                ?.j(R.drawable.sale_ai_dining_chair)
                ?.into(ivThumb)

            2 -> GlideProvider.getRequestManager(y_3)
                ?.load(imgUrl)
                ?.W(R.drawable.sale_ai_hei)
                ?.j(R.drawable.sale_ai_hei)
                ?.into(ivThumb)

            3 -> GlideProvider.getRequestManager(y_3)
                ?.load(imgUrl)
                ?.W(R.drawable.sale_ai_chair)
                ?.j(R.drawable.sale_ai_chair)
                ?.into(ivThumb)

            else -> GlideProvider.getRequestManager(y_3)
                ?.load(imgUrl)
                ?.c()
                ?.into(ivThumb)
        }


        // 第三方平台跳转
        f_2.b(helper.T<View>(R.id.iv_thumb)) { v: View? ->
            // 跳转第三方平台
            if (layoutPosition < W().size) {
                // The tap goes on only while the position captured at bind time is below W().size.
                // With no network, a toast is shown and the listener is not called.
                if (!ScreenUtils.isNetworkConnected(y_3)) {
                    ToastUtil.showDefault(
                        y_3, y_3.resources.getString(R.string.no_net)
                    )
                    return@b
                }
                otherPlatformListener?.invoke(layoutPosition)
            }
        }
    }

    /**
     * 设置其他平台跳转
     */
    fun setOnOtherPlatformListener(otherPlatformListener: (position:Int)->Unit) {
        this.otherPlatformListener = otherPlatformListener
    }
}
