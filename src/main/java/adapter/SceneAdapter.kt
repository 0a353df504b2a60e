package adapter

import android.widget.RelativeLayout
import android.widget.TextView
import com.bridarex.reminder.R
import com.bridarex.reminder.bean.UpdateNameSceneListResMsgBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * The scenes a reminder or scale can be placed in, three a row; the checked one is highlighted.
 * A tap hands its position to the listener, which moves the check.
 */
class SceneAdapter(scenes: List<UpdateNameSceneListResMsgBean>?) :
    BaseQuickAdapter<UpdateNameSceneListResMsgBean, BaseViewHolder>(R.layout.item_device_update_name_new, scenes) {

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        setOnItemClickListener { _, _, position -> listener(position) }
    }

    override fun convert(helper: BaseViewHolder, item: UpdateNameSceneListResMsgBean) {
        val tvName: TextView = helper.getView(R.id.tv_set_device_name)
        val rlScene: RelativeLayout = helper.getView(R.id.rl_scene)
        tvName.text = item.sceneName
        if (item.isChecked) {
            rlScene.setBackgroundResource(R.drawable.et_update_name_select_shape_new)
            tvName.setTextColor(mContext.resources.getColor(R.color.doorbell_login_btn_bg_start_color, null))
        } else {
            rlScene.setBackgroundResource(R.drawable.corners_shape_10)
            tvName.setTextColor(mContext.resources.getColor(R.color.basis_black, null))
        }
    }
}
