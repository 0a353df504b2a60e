/*
 * Binds baby rows where the selected row gets the selected CheckBox state, the check shape and a
 * highlight text color. Every other row gets the uncheck shape and black text. Avatars are chosen
 * as in the home list: a remote image through OssUtils and Glide, otherwise a boy or girl
 * drawable. Unlike the home list, this list has no special last row and no views are hidden.
 * setSelectedPosition redraws every row.
 */
package app.heightweight

import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.view.CircleImageView
import com.bridarex.height_weight.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class BabyMemberAdapter(list: List<BabyInfoListRes.BabyInfoListResDetail>?) :
    BaseQuickAdapter<BabyInfoListRes.BabyInfoListResDetail, BaseViewHolder>(
        R.layout.adapter_baby_member,
        list
    ) {
    /**
     * Defaults to 0, so the first baby appears selected until setSelectedPosition is called.
     */
    private var selectedPosition = 0

    override fun convert(helper: BaseViewHolder, item: BabyInfoListRes.BabyInfoListResDetail) {
        val babyHead = helper.itemView.findViewById<CircleImageView>(R.id.babyHeadIv)
        val babyName = helper.itemView.findViewById<TextView>(R.id.babyName)
        val babyCheckBox = helper.itemView.findViewById<CheckBox>(R.id.babyCheckBox)
        val babyCheck = helper.itemView.findViewById<View>(R.id.babyCheck)
        babyName.isSelected = true
        if (helper.layoutPosition == selectedPosition) {
            // The selected state is set here, not the checked state, so the box's look follows
            // state_selected.
            babyCheckBox.isSelected = true
            babyCheck.background = mContext.resources.getDrawableForDensity(
                R.drawable.height_weight_baby_check_shape,
                0, null
            )
            babyName.setTextColor(mContext.resources.getColor(R.color.growth_bg4_color, null))
        } else {
            // Both branches reset the background and text color, because recycled holders carry
            // the last row's styling.
            babyCheckBox.isSelected = false
            babyCheck.background = mContext.resources.getDrawableForDensity(
                R.drawable.height_weight_baby_uncheck_shape,
                0, null
            )
            babyName.setTextColor(mContext.resources.getColor(R.color.basis_black, null))
        }
        babyName.text = item.nickname
        if (!TextUtils.isEmpty(item.img)) {
            OssUtils.downloadHeadCover(item.img) { url ->
                GlideProvider.getRequestManager(mContext)?.asDrawable()
                    ?.placeholder(R.drawable.default_head)
                    ?.error(R.drawable.default_head)
                    ?.load(url)
                    ?.into(babyHead)
                // Makes the callback's result Unit instead of the nullable Glide target returned
                // by into().
                Unit
            }
        } else {
            // sex == 1 picks the boy drawable; any other value gets the girl drawable.
            val img = if (item.sex == 1) {
                R.drawable.hei_wei_baby_boy
            } else {
                R.drawable.hei_wei_baby_girl
            }
            GlideProvider.getRequestManager(mContext)?.load(img)?.into(babyHead)
        }
    }

    fun setSelectedPosition(position: Int) {
        // notifyDataSetChanged rebinds all rows, so the previously selected row is cleared without
        // its index being tracked.
        selectedPosition = position
        notifyDataSetChanged()
    }
}
