/*
 * Binds baby records to rows of a member list in which at most one row, the one whose helper.l()
 * equals selectedPosition, is drawn as checked. Every row here is a baby, with no reserved add
 * tile. The checked row gets a selected check box, the check shape and growth_bg4 text. Every
 * other row gets the uncheck shape and black text. Avatars come from an OSS-resolved URL when img
 * is set and from a gender drawable otherwise. setSelectedPosition stores the new index before it
 * calls l().
 */
package app.growth

import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.bridarex.baselib.bean.BabyInfoListRes.BabyInfoListResDetail
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CircleImageView
import com.bridarex.height_weight.R
import g5.BaseQuickAdapter
import g5.BaseViewHolder

class BabyMemberAdapter(data: List<BabyInfoListResDetail>) : BaseQuickAdapter<BabyInfoListResDetail, BaseViewHolder>(R.layout.adapter_baby_member, data) {
    @JvmField
    var selectedPosition = 0
    override fun S(helper: BaseViewHolder, item: BabyInfoListResDetail) {
        val babyHeadIv: CircleImageView = helper.itemView.findViewById(R.id.babyHeadIv)
        val babyName: TextView = helper.itemView.findViewById(R.id.babyName)
        val babyCheckBox:View = helper.itemView.findViewById<CheckBox>(R.id.babyCheckBox)
        val babyCheck:View = helper.itemView.findViewById(R.id.babyCheck)
        babyName.isSelected = true
        // Both branches set the check box, the background and the text color, so a recycled row
        // never keeps another row's checked look.
        if (helper.l() == selectedPosition) {
            babyCheckBox.setSelected(true)
            babyCheck.background = y_3.resources.getDrawableForDensity(R.drawable.height_weight_baby_check_shape,0,null)
            babyName.setTextColor(y_3.resources.getColor(R.color.growth_bg4_color,null))
        } else {
            babyCheckBox.setSelected(false)
            babyCheck.background = y_3.resources.getDrawableForDensity(R.drawable.height_weight_baby_uncheck_shape,0,null)
            babyName.setTextColor(y_3.resources.getColor(R.color.basis_black,null))
        }
        babyName.setText(item.nickname)
        if (!TextUtils.isEmpty(item.img)) {
            OssUtils.downloadHeadCover(item.img) { url ->
                GlideProvider.getRequestManager(y_3)
                        ?.i()
                        ?.W(R.drawable.default_head)
                        ?.j(R.drawable.default_head)
                        ?.G0(url)
                        ?.z0(babyHeadIv)
            }
        } else {
            // A sex of 1 gives the boy drawable; any other value gives the girl drawable.
            GlideProvider.getRequestManager(y_3)
                    ?.u(if (item.sex == 1) R.drawable.hei_wei_baby_boy else R.drawable.hei_wei_baby_girl)
                    ?.z0(babyHeadIv)
        }
    }

    /**
     * The field is written first, so any later call to S compares rows against the new index.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        l()
    }
}
