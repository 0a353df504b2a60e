/*
 * Shows baby cards each as wide as the screen minus two margins, with outer margins only on the
 * first and last card. A card shows a head image, nickname with age, and height and weight,
 * falling back to GrowthStandardUtil range text when a value is missing. An optional showInfo
 * string set through setShowInfo appears on every card. Clicks on the head area, height, weight
 * and tips views are registered with addOnClickListener for the BaseQuickAdapter child click
 * listener.
 */
package app.home.ui

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils as UtilScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import app.promotion.applyBlur
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import growth.GrowthStandardUtil

class HomeBabyAdapter(data: List<BabyInfoListRes.BabyInfoListResDetail>) :
    BaseQuickAdapter<BabyInfoListRes.BabyInfoListResDetail, BaseViewHolder>(R.layout.item_home_baby, data) {

    private var showInfo: String? = null

    override fun convert(helper: BaseViewHolder, item: BabyInfoListRes.BabyInfoListResDetail) {
        // The cast needs the item to sit directly in a RecyclerView; the params are changed in
        // place on every bind.
        val layoutParams = helper.itemView.layoutParams as RecyclerView.LayoutParams
        val margin: Int = SizeUtils.dp2px(15f)
        // Card width is the screen width minus both margins, e.g. 1080 − 2 × 40 = 1000.
        layoutParams.width = UtilScreenUtils.getScreenWidth() - margin * 2
        // With three cards, position 0 gets only a left margin, 2 only a right margin and 1 none;
        // a single card gets both.
        if (mData.size > 1) {
            val layoutPosition: Int = helper.layoutPosition
            if (layoutPosition == 0) {
                layoutParams.leftMargin = margin
                layoutParams.rightMargin = 0
            } else if (layoutPosition == mData.size - 1) {
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = margin
            } else {
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = 0
            }
        } else {
            layoutParams.leftMargin = margin
            layoutParams.rightMargin = margin
        }
        val headIv: AppCompatImageView =
            helper.getView<View>(R.id.home_baby_head_iv) as AppCompatImageView
        val infoTv: TextView = helper.getView<View>(R.id.home_baby_info_tv) as TextView
        val heightTv: TextView = helper.getView<View>(R.id.home_baby_height_tv) as TextView
        val weightTv: TextView = helper.getView<View>(R.id.home_baby_weight_tv) as TextView
        // These views are nullable so that a layout without them skips them.
        val babyUseDays: AppCompatTextView? = helper.getView<View>(R.id.babyUseDays) as AppCompatTextView?
        babyUseDays?.visibility = if (showInfo.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (showInfo != null) {
            babyUseDays?.text = showInfo
        }
        val background: AppCompatImageView? = helper.getView<View>(R.id.babyInfoBackground) as AppCompatImageView?
        val editIv: AppCompatImageView? = helper.getView<View>(R.id.babyInfoEdit) as AppCompatImageView?
        background?.let { it.applyBlur(0.9f) }
        editIv?.let { it.applyBlur(0.5f) }
        // A downloaded head uses the boy drawable as placeholder and error image whatever the sex;
        // without img the drawable follows sex, with 1 choosing the boy.
        if (!item.getImg().isNullOrEmpty()) {
            OssUtils.downloadHeadCover(item.getImg()) {
                loadBabyHead(headIv, it)
                Unit
            }
        } else {
            val drawable =
                if (item.sex == 1) R.drawable.home_boy_baby else R.drawable.home_girl_baby
            GlideProvider.getRequestManager(mContext)?.load(drawable)?.into(headIv)
        }

        when {
            // The info text is set only when both nickname and birth date exist. Otherwise it
            // is cleared.
            !item.nickname.isNullOrEmpty() && !item.getDateBirth().isNullOrEmpty() -> {
                // The text is the nickname, a comma and a space, then whatever ScreenUtils.getAge
                // returns for the birth date.
                infoTv.text = item.nickname + ", " + ScreenUtils.getAge(item.getDateBirth())
            }
            else -> {
                infoTv.text = ""
            }
        }

        /**
         * 成长头像数据信息: 成长数据仅两个字段，身高，体重
         * 若监测数据获取不到数值，则显示示例数据
         */
        if (item.getBabyHeight() != null && item.getBabyHeight().isNotEmpty()) {
            // Any "cm" already present is removed before one is added, so "72cm" and "72" both
            // show as "72cm".
            val result: String = item.getBabyHeight().replace("cm", "")
            heightTv.text = "${result}cm"
        } else {
            // The first argument, 0 here and 1 for weight below, selects which range text
            // GrowthStandardUtil returns.
            heightTv.text = GrowthStandardUtil.getRangeText(0, item.sex, item.getDateBirth())
        }

        if (item.getBabyWeight() != null && item.getBabyWeight().isNotEmpty()) {
            val result: String = item.getBabyWeight().replace("kg", "")
            weightTv.text = "${result}kg"
        } else {
            weightTv.text = GrowthStandardUtil.getRangeText(1, item.sex, item.getDateBirth())
        }

        // The " >" suffix follows either the measured weight or the range text.
        weightTv.append(" >")

        helper.addOnClickListener(R.id.home_baby_head_rl)
        helper.addOnClickListener(R.id.home_baby_height_tv)
        helper.addOnClickListener(R.id.home_baby_weight_tv)
        helper.addOnClickListener(R.id.home_tips_tv)
    }

    /**
     * Every card shows the same text, so all of them are rebound.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setShowInfo(showInfo: String) {
        this.showInfo = showInfo
        notifyDataSetChanged()
    }

    private fun loadBabyHead(view: AppCompatImageView, url: String) =
        GlideProvider.getRequestManager(mContext)?.load(url)?.placeholder(R.drawable.home_boy_baby)
            ?.error(R.drawable.home_boy_baby)?.into(view)
}
