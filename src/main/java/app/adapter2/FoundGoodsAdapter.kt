/*
 * Binds shop item rows: image, description, sale price, discount price, and a click target on the
 * buy button. The image path goes through OssUtils.downloadHeadCover and is loaded as a bitmap by
 * Glide. A solid color serves as the placeholder, the error image and the fallback when there is
 * no image.
 */
package app.adapter2

import android.widget.ImageView
import android.widget.TextView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.FoundGoodsBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class FoundGoodsAdapter(data: List<FoundGoodsBean>) : BaseQuickAdapter<FoundGoodsBean, BaseViewHolder>(R.layout.found_goods_item, data) {

    override fun convert(helper: BaseViewHolder, item: FoundGoodsBean) {
        // 获取视图引用
        val goodsIv: ImageView = helper.getView(R.id.goodsIv)
        val goodsTitle: TextView = helper.getView(R.id.goodsTitle)
        val goodsPrice: TextView = helper.getView(R.id.goodsPrice)
        val goodsPreferentialPrice: TextView = helper.getView(R.id.goodsPreferentialPrice)
        // 设置商品图片
        val goodsImg = item.goodsImg
        if (!goodsImg.isNullOrEmpty()) {
            // Glide shows the color placeholder while loading and the same color if the load
            // fails.
            OssUtils.downloadHeadCover(item.goodsImg) {
                GlideProvider.getRequestManager(mContext)
                    ?.asBitmap()
                    ?.load(it)
                    ?.placeholder(R.color.doorbell_dialog_bottom_color)
                    ?.error(R.color.doorbell_dialog_bottom_color)
                    ?.into(goodsIv)
                Unit
            }
        } else {
            // 如果没有图片，使用默认颜色
            goodsIv.setImageResource(R.color.doorbell_dialog_bottom_color)
        }
        // 设置商品名称
        val goodsContent = item.goodsContent
        // An empty description clears the title view's text.
        if (!goodsContent.isNullOrEmpty()) {
            goodsTitle.text = item.goodsContent
        } else {
            goodsTitle.text = ""
        }
        // 设置价格
        if (item.salePrice != null) {
            // Prices get the yuan sign in front, so a salePrice of 99.9 displays as ￥99.9.
            goodsPrice.text = "￥" + item.salePrice
        }

        // 设置优惠价格，如果有的话
        if (item.discountPrice != null) {
            // Cleared when discountPrice is null.
            goodsPreferentialPrice.text = "￥" + item.discountPrice
        } else {
            goodsPreferentialPrice.text = ""
        }

        // 设置点击事件
        helper.addOnClickListener(R.id.goBuyGoods)
    }
}
