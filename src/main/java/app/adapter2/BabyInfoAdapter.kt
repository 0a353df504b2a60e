/*
 * Binds each baby record into a card laid out in a horizontal list. convert sizes the card and
 * sets its margins by its place in the list, loads either a photo or a default picture chosen by
 * sex, and fills the name, height and weight text. The showInfo string is shared by every card,
 * and setShowInfo replaces it and rebinds all rows at once. Clicks are not handled here; four
 * child views are registered so that the adapter's item-child click listener receives them.
 */
package app.adapter2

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
import hf.BabyInfoLayout
import oe.ViewAlphaUtils
import v5.BaseRecyclerAdapter
import v5.BaseViewHolder
import xd.GrowthReference

class BabyInfoAdapter(data: List<BabyInfoListRes.BabyInfoListResDetail>) : BaseRecyclerAdapter<BabyInfoListRes.BabyInfoListResDetail, BaseViewHolder>(BabyInfoLayout.getLayoutId(),data){

    /**
     * Text shown in the babyUseDays view of every card; a null or empty value hides that view.
     */
    @JvmField
    var showInfo: String? = null

    override fun convert(helper: BaseViewHolder, item: BabyInfoListRes.BabyInfoListResDetail) {
        val layoutParams = helper.itemView.layoutParams as RecyclerView.LayoutParams
        val sp15 = y_2.a(15f)
        // Every card gets the same width, x_2.b() minus two sp15 gaps, whatever its position.
        layoutParams.width = x_2.b() - sp15 * 2
        // With several cards only the outer edges get sp15. For three items, position 0 gets a
        // left sp15, position 2 gets a right sp15 and position 1 gets none. A single card gets
        // sp15 on both sides.
        if (mData.size > 1) {
            val adapterPosition = helper.adapterPosition
            if (adapterPosition == 0) {
                // First item: left margin only
                layoutParams.leftMargin = sp15
                layoutParams.rightMargin = 0
            } else if (adapterPosition == mData.size - 1) {
                // Last item: right margin only
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = sp15
            } else {
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = 0
            }
        } else {
            layoutParams.leftMargin = sp15
            layoutParams.rightMargin = sp15
        }


        val headIv = helper.getView<AppCompatImageView>(R.id.home_baby_head_iv)
        val nameTv = helper.getView<TextView>(R.id.home_baby_info_tv)
        val heightTv = helper.getView<TextView>(R.id.home_baby_height_tv)
        val weightTv = helper.getView<TextView>(R.id.home_baby_weight_tv)
        val babyNewUseTime = helper.getView<AppCompatTextView>(R.id.babyUseDays)
        babyNewUseTime?.apply {
            // Visibility is decided before the text is set, so an empty string hides the view even
            // though it is still assigned as the text.
            visibility = if (showInfo.isNullOrEmpty()) View.GONE else View.VISIBLE
            showInfo?.let {
                text = it
            }
        }
        val ivBabyInfoBackground = helper.getView<AppCompatImageView>(R.id.babyInfoBackground)
        val ivEdit = helper.getView<AppCompatImageView>(R.id.babyInfoEdit)
        ivBabyInfoBackground?.let { ViewAlphaUtils.applyAlpha(it, 0.9f) }
        ivEdit?.let { ViewAlphaUtils.applyAlpha(it, 0.5f) }

        // Without an image the default drawable follows sex: 1 picks the boy picture and any other
        // value the girl picture.
        if(item.img.isNullOrEmpty()){
            GlideProvider.getRequestManager(mContext)?.load(if(item.sex == 1) R.drawable.home_boy_baby else R.drawable.home_girl_baby)?.into(headIv)
        } else {
            // The image goes through OssUtils, and the value its callback delivers is what Glide
            // loads; the boy drawable is passed to both W and j.
            OssUtils.downloadHeadCover(item.img) {
                GlideProvider.getRequestManager(mContext)
                    ?.i()
                    ?.W(R.drawable.home_boy_baby)
                    ?.j(R.drawable.home_boy_baby)
                    ?.load(it)
                    ?.into(headIv)
            }
        }
        // The name line is set only when both nickname and birth date exist. Otherwise it is
        // cleared.
        if(!item.nickname.isNullOrEmpty() && !item.dateBirth.isNullOrEmpty()){
            nameTv.text = item.nickname + ", " + ScreenUtils.getAge(item.dateBirth)
        } else {
            nameTv.text = ""
        }
        if(!item.babyHeight.isNullOrEmpty()){
            val text = item.babyHeight
                .replace("cm","")
            heightTv.text = "${text}cm"
        } else {
            // A missing height falls back to GrowthReference with selector 0, the sex and the
            // birth date; weight below uses selector 1 in the same way.
            heightTv.text = GrowthReference.getReferenceValue(
                0,
                item.sex,
                item.dateBirth
            )
        }

        if(!item.babyWeight.isNullOrEmpty()){
            val text = item.babyWeight
                .replace("kg","")
            weightTv.text = "${text}kg"
        } else {
            weightTv.text = GrowthReference.getReferenceValue(
                1,
                item.sex,
                item.dateBirth
            )
        }
        // The " >" suffix is appended after either branch, so it also follows a reference value.
        weightTv.append(" >")
        helper.addOnClickListener(R.id.home_baby_head_rl)
        helper.addOnClickListener(R.id.home_baby_height_tv)
        helper.addOnClickListener(R.id.home_baby_weight_tv)
        helper.addOnClickListener(R.id.home_tips_tv)
    }

    /**
     * notifyDataSetChanged rebinds every card, because each convert call reads showInfo.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setShowInfo(showInfo: String){
        this.showInfo = showInfo
        notifyDataSetChanged()
    }

}
