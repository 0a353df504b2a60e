/*
 * Lists device groups by title for a sort dialog, and moves a row by swapping two entries in its
 * list and notifying the adapter.
 */
package app.adapter2

import android.view.View
import android.widget.TextView
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.DeviceGroupBean
import java.util.Collections
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class DeviceSortAdapter(private val sortedDataList: List<DeviceGroupBean.DataBean>) :
    BaseQuickAdapter<DeviceGroupBean.DataBean, BaseViewHolder>(
        R.layout.dialog_home_sort_item, sortedDataList
    ) {

    override fun convert(helper: BaseViewHolder, item: DeviceGroupBean.DataBean) {
        (helper.getView<View>(R.id.deviceTypeTv) as TextView).text =
            item.deviceGroupTitle
    }

   fun moveItem(fromPosition:Int, toPosition: Int){
        // The list must support set at runtime, or Collections.swap throws
        // UnsupportedOperationException.
        Collections.swap(sortedDataList, fromPosition, toPosition)
        // notifyItemMoved updates only the moved rows rather than rebinding the whole list.
        notifyItemMoved(fromPosition, toPosition)
   }

}
