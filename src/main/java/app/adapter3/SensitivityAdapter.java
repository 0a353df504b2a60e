/*
 * Renders choice rows with a title, an optional subtitle and a check mark on the row whose layout
 * position equals selectedIndex. The index is set in the constructor and changed through
 * setSelectedIndex, which rebinds all rows so only one check stays visible.
 */
package app.adapter3;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridarex.baselib.R;
import com.bridarex.baselib.bean.SensitivityBean;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class SensitivityAdapter extends BaseQuickAdapter<SensitivityBean, BaseViewHolder>{
    public int selectedIndex;
    public SensitivityAdapter(int selectedIndex, List<SensitivityBean> data){
        super(R.layout.setting_choice_list_adapter,data);
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void convert(BaseViewHolder holder, SensitivityBean data) {
        TextView item=holder.itemView.findViewById(R.id.item);
        TextView item_text=holder.itemView.findViewById(R.id.item_text);
        ImageView item_check=holder.itemView.findViewById(R.id.item_check);
        item.setText(data.getTitle());
        // TextUtils.isEmpty treats null and "" alike; GONE removes the subtitle's space, so the
        // row shrinks to just the title.
        if(TextUtils.isEmpty(data.getContent())){
            item_text.setVisibility(View.GONE);
        }else{
            item_text.setVisibility(View.VISIBLE);
            item_text.setText(data.getContent());
        }

        if(holder.getLayoutPosition() == selectedIndex){
            item_check.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE, unlike GONE, keeps the icon's space, so titles line up whether a row is
            // checked or not.
            item_check.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An index outside the list, such as -1, hides every check mark.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }
}
