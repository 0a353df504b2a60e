package app.home.ui

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.x_2
import com.blankj.utilcode.util.y_2
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.R
import app.growth.GrowthData
import app.layout.LayoutProvider
import app.promotion.BlurUtils
import g5.b_2
import g5.c_2

class HomeBabyAdapter(data: List<BabyInfoListRes.BabyInfoListResDetail>) :
    b_2<BabyInfoListRes.BabyInfoListResDetail, c_2>(LayoutProvider.homeBabyItemLayout(), data) {

    /**
     * Stays null until setShowInfo. While it is null or empty, every row hides babyUseDays.
     */
    private var showInfo: String? = null

    override fun S(helper: c_2, item: BabyInfoListRes.BabyInfoListResDetail) {
        val layoutParams = helper.itemView.layoutParams as RecyclerView.LayoutParams
        val margin: Int = y_2.a(15f)
        // Card width is x_2.b() minus both margins, e.g. 1080 − 2 × 40 = 1000.
        layoutParams.width = x_2.b() - margin * 2
        // With several entries, only the first row gets a left margin and only the last a right
        // margin. A single card gets both.
        if (B.size > 1) {
            val layoutPosition: Int = helper.j()
            if (layoutPosition == 0) {
                layoutParams.leftMargin = margin
                layoutParams.rightMargin = 0
            } else if (layoutPosition == B.size - 1) {
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = margin
            }
        } else {
            layoutParams.leftMargin = margin
            layoutParams.rightMargin = margin
        }
        val headIv: AppCompatImageView =
            helper.T(R.id.home_baby_head_iv) as AppCompatImageView
        val infoTv: TextView = helper.T(R.id.home_baby_info_tv) as TextView
        val heightTv: TextView = helper.T(R.id.home_baby_height_tv) as TextView
        val weightTv: TextView = helper.T(R.id.home_baby_weight_tv) as TextView
        // These views are nullable because the item layout comes from LayoutProvider and may lack
        // them. Missing views are skipped.
        val babyUseDays: AppCompatTextView? = helper.T(R.id.babyUseDays) as AppCompatTextView?
        babyUseDays?.visibility = if (showInfo.isNullOrEmpty()) View.GONE else View.VISIBLE
        // An empty string hides the view but keeps its old text.
        if (showInfo != null) {
            babyUseDays?.text = showInfo
        }
        val background: AppCompatImageView? = helper.T(R.id.babyInfoBackground) as AppCompatImageView?
        val editIv: AppCompatImageView? = helper.T(R.id.babyInfoEdit) as AppCompatImageView?
        background?.let { BlurUtils.applyBlur(it, 0.9f) }
        editIv?.let { BlurUtils.applyBlur(it, 0.5f) }
        if (!item.getImg().isNullOrEmpty()) {
            OssUtils.downloadHeadCover(item.getImg()) {
                loadBabyHead(headIv, it)
            }
        } else {
            val drawable =
                if (item.sex == 1) R.drawable.home_boy_baby else R.drawable.home_girl_baby
            GlideProvider.getRequestManager(y_3)?.load(drawable)?.into(headIv)
        }

        when {
            // The info text is set only when both nickname and birth date exist. Otherwise it
            // keeps its previous value.
            !item.nickname.isNullOrEmpty() && !item.getDateBirth().isNullOrEmpty() -> {
                infoTv.text = item.nickname + ", " + ScreenUtils.getAge(item.getDateBirth())
            }
        }

        /**
         * 成长头像数据信息: 成长数据仅两个字段，身高，体重
         * 若监测数据获取不到数值，则显示示例数据
         */
        if (item.getBabyHeight() != null && item.getBabyHeight().isNotEmpty()) {
            // Stripping "cm" first keeps the unit from doubling: "170cm" and "170" both show as
            // "170cm".
            val result: String = item.getBabyHeight().replace("cm", "")
            heightTv.text = "${result}cm"
        } else {
            // Missing measurements show example values. Index 0 asks for height and 1 for weight.
            heightTv.text = GrowthData.getExampleValue(0, item.sex, item.getDateBirth())
        }

        if (item.getBabyWeight() != null && item.getBabyWeight().isNotEmpty()) {
            val result: String = item.getBabyWeight().replace("kg", "")
            weightTv.text = "${result}kg"
        } else {
            weightTv.text = GrowthData.getExampleValue(1, item.sex, item.getDateBirth())
        }

        // This must follow the text assignment above, which would overwrite it, e.g. "8.5kg >".
        weightTv.append(" >")

        helper.Q(R.id.home_baby_head_rl)
        helper.Q(R.id.home_baby_height_tv)
        helper.Q(R.id.home_baby_weight_tv)
        helper.Q(R.id.home_tips_tv)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setShowInfo(showInfo: String) {
        this.showInfo = showInfo
        // Every row shows the same showInfo, so all rows are redrawn.
        notifyDataSetChanged()
    }

    private fun loadBabyHead(view: AppCompatImageView, url: String) =
        GlideProvider.getRequestManager(y_3)?.i()?.W(R.drawable.home_boy_baby)
            ?.j(R.drawable.home_boy_baby)?.load(url)?.into(view)
}
