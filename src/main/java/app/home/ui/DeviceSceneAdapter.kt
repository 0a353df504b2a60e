/*
 * Lists scenes in one row layout and highlights the row at selectedPosition with its own
 * background drawable and text color. The name shown is twSceneName when
 * ScreenUtils.isTraditionalChinese returns true, else sceneName. Calling setSelectedPosition moves
 * the highlight by rebinding every row.
 */
package app.home.ui

import android.annotation.SuppressLint
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.SceneDataInfo
import g5.b_2
import g5.c_2

class DeviceSceneAdapter (item: MutableList<SceneDataInfo>):
    b_2<SceneDataInfo, c_2>(R.layout.item_device_update_name_new, item) {

    /**
     * Both helpers call theme-taking resource overloads from newer API levels, with the lint check
     * suppressed rather than tested at runtime; density 0 means the current configuration's
     * density.
     */
    @SuppressLint("NewApi")
    private fun getColorValue(id: Int) =
        y_3.resources.getColor(id, null)

    @SuppressLint("NewApi")
    private fun getDrawableValue(@DrawableRes id: Int) =
        y_3.resources.getDrawableForDensity(id, 0, null)

    override fun S(helper: c_2, resMsgBean: SceneDataInfo) {
        val textView = helper.T(R.id.tv_set_device_name) as TextView
        val rlScene = helper.T(R.id.rl_scene) as RelativeLayout

        textView.text = if (ScreenUtils.isTraditionalChinese(y_3)) resMsgBean.twSceneName else resMsgBean.sceneName


        // selectedPosition starts at 0, so the first row shows as selected before any call to
        // setSelectedPosition.
        if (helper.l() == selectedPosition) {
            rlScene.background = getDrawableValue(R.drawable.et_update_name_select_shape_new)
            textView.setTextColor( getColorValue(R.color.doorbell_login_btn_bg_start_color))
        } else {
            rlScene.background = getDrawableValue(R.drawable.corners_shape_10)
            textView.setTextColor(getColorValue(R.color.basis_black))
        }

    }


    /**
     * A full refresh redraws both the row losing the highlight and the row gaining it.
     */
    private var selectedPosition: Int = 0
    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedPosition(position: Int) {
        this.selectedPosition = position
        this.notifyDataSetChanged()
    }
}
