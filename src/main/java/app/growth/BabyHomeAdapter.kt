/*
 * Binds baby records to home-screen rows and treats the final list entry as an add-baby tile
 * rather than a baby. selectedPosition decides which baby row shows the check background, arrow
 * and name together. setSelectedPosition asks for the old and new rows to be redrawn, and convert
 * reads the field each time a row is bound. Avatars come from an OSS-resolved image URL loaded
 * with Glide, or from a gender drawable when no image is stored.
 */
package app.growth

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bridarex.baselib.bean.BabyInfoListRes.BabyInfoListResDetail
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CircleImageView
import com.bridarex.height_weight.R
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class BabyHomeAdapter(data: List<BabyInfoListResDetail>) : BaseQuickAdapter<BabyInfoListResDetail, BaseViewHolder>(R.layout.adapter_baby_home, data) {
    /**
     * Index of the highlighted row, starting at the first baby, and exposed to Java as a plain
     * field.
     */
    @JvmField
    var selectedPosition = 0
    override fun convert(helper: BaseViewHolder, item: BabyInfoListResDetail) {
        val mBabyHeadIv: CircleImageView = helper.itemView.findViewById(R.id.babyHeadIv)
        val mBabyName: TextView = helper.itemView.findViewById(R.id.babyName)
        val mArrowIv: ImageView = helper.itemView.findViewById(R.id.selectArrow)
        val babyCheck:View = helper.itemView.findViewById(R.id.babyCheck)
        // TextView needs the selected state for marquee scrolling; it has nothing to do with
        // selectedPosition.
        mBabyName.isSelected = true
        val layoutPosition = helper.layoutPosition
        // The last row is the add tile whatever its data: with three entries, position 2 shows the
        // add drawable and positions 0 and 1 show babies.
        if (layoutPosition == data.size - 1) {
            mBabyName.visibility = View.INVISIBLE
            mArrowIv.visibility = View.INVISIBLE
            babyCheck.visibility = View.INVISIBLE
            GlideProvider.getRequestManager(mContext)?.load(R.drawable.hei_wei_baby_add)?.into(mBabyHeadIv)
        } else {
            // Each branch sets all three visibilities because a recycled row keeps whatever its
            // previous binding left.
            if (layoutPosition == selectedPosition) {
                babyCheck.visibility = View.VISIBLE
                mArrowIv.visibility = View.VISIBLE
                mBabyName.visibility = View.VISIBLE
                // Density 0 loads the drawable at the density from the current configuration.
                babyCheck.background = mContext.resources.getDrawableForDensity(R.drawable.height_weight_baby_check_shape,0,null)
            } else {
                babyCheck.visibility = View.INVISIBLE
                mArrowIv.visibility = View.INVISIBLE
                mBabyName.visibility = View.VISIBLE
            }
            mBabyName.setText(item.nickname)
            if (!TextUtils.isEmpty(item.img)) {
                // The URL arrives through a callback, so the head image is set after convert has
                // returned.
                OssUtils.downloadHeadCover(item.img) { url ->
                    GlideProvider.getRequestManager(mContext)?.asBitmap()?.diskCacheStrategy(DiskCacheStrategy.ALL)?.skipMemoryCache(false)?.placeholder(R.drawable.default_head)?.error(R.drawable.default_head)?.load(url)?.into(mBabyHeadIv)
                    // The callback's lambda ends in Unit, so the value of the Glide chain is
                    // discarded.
                    Unit
                }
            } else {
                // A sex of 1 picks the boy drawable; any other value, including 0, picks the girl
                // drawable.
                GlideProvider.getRequestManager(mContext)
                        ?.load(if (item.sex == 1) R.drawable.hei_wei_baby_boy else R.drawable.hei_wei_baby_girl)
                        ?.into(mBabyHeadIv)
            }
        }
    }

    fun setSelectedPosition(position: Int) {
        // The old row is redrawn before selectedPosition is overwritten, then the new one.
        notifyItemChanged(selectedPosition)
        notifyItemChanged(position)
        selectedPosition = position
    }
}
