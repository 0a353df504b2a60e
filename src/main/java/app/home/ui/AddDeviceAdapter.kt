/*
 * Binds each add-device list row: it sizes the row's background image from the screen width and
 * loads a drawable picked by the row's product id. The base b_2 class receives the row layout and
 * the data list, and S is called for each row with its holder and bean.
 */
package app.home.ui

import androidx.appcompat.widget.AppCompatImageView
import com.blankj.utilcode.util.x_2
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.AddDeviceResMsgBean
import g5.b_2
import g5.c_2

/**
 * 描述：添加设备Adapter
 */
class AddDeviceAdapter constructor(datas: MutableList<AddDeviceResMsgBean>?) :
    b_2<AddDeviceResMsgBean, c_2>(
        R.layout.item_main_add_device,
        datas
    ) {
    /**
     * 重写基类的方法，实现 item 的绑定数据
     *
     * @param helper        ViewHolder
     * @param resMsgBean 内容
     */
    override fun S(
        helper: c_2,
        resMsgBean: AddDeviceResMsgBean
    ) {
        val ivBg = helper.T<AppCompatImageView>(R.id.iv_bg)
        // The height in dp is five sixteenths of the screen width in dp. For example, 400 gives
        // 125, and dpToPx then turns that into pixels.
        val mTopHeight =
            ScreenUtils.getScreenWidthDp(y_3) * 5 / 16
        val mLayoutParams = ivBg.layoutParams
        mLayoutParams.width = x_2.e()
        mLayoutParams.height = ScreenUtils.dpToPx(y_3, mTopHeight)
        // resId stays 0 when productId is empty or matches none of the ids below. That 0 is then
        // passed to load and to both following calls.
        var resId = 0
        if (resMsgBean.productId.isNotEmpty()) {
            // Leading and trailing spaces and control characters are trimmed before the exact
            // match.
            when (resMsgBean.productId.trim { it <= ' ' }) {
                "5d9da380777bcf8ea45444" -> resId = R.drawable.add_height
                "5d9da380dabbcf81130925" -> resId = R.drawable.add_baby2plus
                "5d9da380dabbcf8ea36115" -> resId = R.drawable.add_baby4
                "5d9da380dabbcf8ea2hf3" -> resId = R.drawable.add_baby3
                "5d9da380dabbcf8e000000" -> resId = R.drawable.add_chair
                "5d9da380d69bcf8ea45333" -> resId = R.drawable.add_weight
                "5d9da380dabbcf2ea450a99" -> resId = R.drawable.add_reminder
                "5d9da380dabbcf2ea450a666" -> resId = R.drawable.add_baby
                "5d9da380dabbcf8ea452222" -> resId = R.drawable.add_screen_device
                "5d9da380dabbcf8ea34343" -> resId = R.drawable.add_baby2_new
                "5d9da380dabbcf8ea999" -> resId = R.drawable.add_baby2
                "5d9da380dabbcf2ea451111" -> resId = R.drawable.add_babypro
            }
        }

        GlideProvider.getRequestManager(y_3)
            ?.load(resId)
            ?.W(resId)
            ?.j(resId)
            ?.h()
            ?.into(ivBg)

        helper.Q(R.id.iv_bg)
    }
}
