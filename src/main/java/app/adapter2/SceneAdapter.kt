/*
 * Shows a list of scenes with one row highlighted as selected. Each row shows the
 * traditional-Chinese name when the device is set to traditional Chinese, otherwise the default
 * name. The row at selectedPosition gets the selected background and accent text color, and every
 * other row gets the plain style. setSelectedPosition stores a new index and rebinds every row so
 * the old highlight is cleared.
 */
package app.adapter2

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.widget.RelativeLayout
import android.widget.TextView
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.SceneDataInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 场景适配器
 */
class SceneAdapter(item: MutableList<SceneDataInfo>) :
    BaseQuickAdapter<SceneDataInfo, BaseViewHolder>(R.layout.item_device_update_name_new, item) {

    /**
     * An index outside the list highlights no row.
     */
    private var selectedPosition = 0 // 默认选中第一个
    override fun convert(helper: BaseViewHolder, resMsgBean: SceneDataInfo){
        val tvName: TextView = helper.getView(R.id.tv_set_device_name)
        val rlScene: RelativeLayout = helper.getView(R.id.rl_scene)
        //根据手机语言设置
        val name = if (ScreenUtils.isTraditionalChinese(mContext)) {
            resMsgBean.twSceneName
        } else {
            resMsgBean.sceneName
        }
        tvName.text = name

        if (helper.layoutPosition == selectedPosition) {
            rlScene.background = getDrawableById( R.drawable.et_update_name_select_shape_new)
            tvName.setTextColor(getColorById(   R.color.doorbell_login_btn_bg_start_color))
        } else {
            rlScene.background = getDrawableById( R.drawable.corners_shape_10)
            tvName.setTextColor(getColorById(   R.color.basis_black))
        }
    }

    private fun getColorById(id: Int): Int {
        return mContext.resources.getColor(id, null)
    }

    private fun getDrawableById(id: Int): Drawable? {
        // Density 0 loads the drawable at the display's own density.
        return mContext.resources.getDrawableForDensity(id, 0, null)
    }

    /** Shows the scenes the server sent. */
    fun setList(list: MutableList<SceneDataInfo>) = setNewData(list)

    // 提供方法来更新选中项
    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // A full refresh is needed because both the old and the new selected rows must be rebound.
        notifyDataSetChanged()
    }
}
