/*
 * Binds baby profile rows into a list whose final row is always an "add" entry. One row, tracked
 * by selectedPosition, shows a check shape and an arrow. Each other row gets its avatar either
 * from a remote image, whose URL comes through OssUtils and is then loaded by Glide, or from a boy
 * or girl drawable chosen by sex. setSelectedPosition marks only the old and new rows as changed,
 * so only those two are rebound.
 */
package app.heightweight

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bridarex.baselib.bean.BabyInfoListRes
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.view.CircleImageView
import com.bridarex.height_weight.R
import com.chad.library.adapter.base.BaseQuickAdapter as BaseRecyclerAdapter
import com.chad.library.adapter.base.BaseViewHolder
import z4.c_2

class BabyHomeAdapter(list: List<BabyInfoListRes.BabyInfoListResDetail>?) :
    BaseRecyclerAdapter<BabyInfoListRes.BabyInfoListResDetail, BaseViewHolder>(
        R.layout.adapter_baby_home,
        list
    ) {
    /**
     * Starts at 0, so the first row shows as selected before any call to setSelectedPosition.
     */
    private var selectedPosition = 0

    override fun convert(helper: BaseViewHolder, item: BabyInfoListRes.BabyInfoListResDetail) {
        val babyHead = helper.itemView.findViewById<CircleImageView>(R.id.babyHeadIv)
        val babyName = helper.itemView.findViewById<TextView>(R.id.babyName)
        val selectArrow = helper.itemView.findViewById<ImageView>(R.id.selectArrow)
        val babyCheck = helper.itemView.findViewById<View>(R.id.babyCheck)
        babyName.isSelected = true
        // The last item is the "add baby" entry
        if (helper.layoutPosition == data.size - 1) {
            babyName.visibility = View.INVISIBLE
            selectArrow.visibility = View.INVISIBLE
            babyCheck.visibility = View.INVISIBLE
            GlideProvider.getRequestManager(mContext)?.load(R.drawable.hei_wei_baby_add)?.l()?.into(babyHead)
            return
        }
        // If the list holds only the "add" row, the branch above has already returned, so no row
        // is ever shown as selected.
        if (helper.layoutPosition == selectedPosition) {
            babyCheck.visibility = View.VISIBLE
            selectArrow.visibility = View.VISIBLE
            babyName.visibility = View.VISIBLE
            // A density of 0 tells getDrawableForDensity to use the current configuration's
            // density.
            babyCheck.background = mContext.resources.getDrawableForDensity(
                R.drawable.height_weight_baby_check_shape,
                0, null
            )
        } else {
            // Every branch sets all three views' visibility, because a recycled holder keeps
            // whatever state it had last.
            babyCheck.visibility = View.INVISIBLE
            selectArrow.visibility = View.INVISIBLE
            babyName.visibility = View.VISIBLE
        }
        babyName.text = item.nickname
        if (!TextUtils.isEmpty(item.img)) {
            // Glide starts only when OssUtils hands the URL to this callback; until then the view
            // keeps its previous image.
            OssUtils.downloadHeadCover(item.img) { url ->
                GlideProvider.getRequestManager(mContext)?.i()?.g(c_2.a)
                    ?.g0(false)?.h()
                    ?.W(R.drawable.default_head)
                    ?.j(R.drawable.default_head)
                    ?.load(url)
                    ?.into(babyHead)
            }
        } else {
            // Only sex == 1 picks the boy drawable; every other value, including an unset one,
            // falls to the girl drawable.
            val img = if (item.sex == 1) {
                R.drawable.hei_wei_baby_boy
            } else {
                R.drawable.hei_wei_baby_girl
            }
            GlideProvider.getRequestManager(mContext)?.load(img)?.into(babyHead)
        }
    }

    /**
     * Both notifications only schedule rebinds, and those run after the assignment below, so both
     * rows see the new value; for example, moving from 0 to 2 clears the check on row 0 and draws
     * it on row 2.
     */
    fun setSelectedPosition(position: Int) {
        notifyItemChanged(selectedPosition)
        notifyItemChanged(position)
        selectedPosition = position
    }
}
