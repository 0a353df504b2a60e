/*
 * Binds a list of filter names to rows of the image_beauty_filter layout and highlights one row by
 * position. The selection is kept in selectedPosition. It starts at 0, so the first row is
 * highlighted until setSelectedPosition picks another row and redraws every row.
 */
package app.adapter3;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridarex.baselib.R;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class FilterAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public final Context context;
    /**
     * Compared with each holder's adapter position in convert; a value outside the list highlights
     * no row.
     */
    public int selectedPosition;

    public FilterAdapter (Context context, List<String> filterList) {
        super(R.layout.image_beauty_filter, filterList);
        this.context = context;
    }

    @Override
    public void convert(BaseViewHolder holder, String item) {
        TextView name = (TextView) holder.getView(R.id.filterName);
        ImageView selectIcon = (ImageView) holder.getView(R.id.choose);
        name.setText(item);
        if (holder.getAdapterPosition()== selectedPosition){
            name.setTextColor(context.getResources().getColor(R.color.doorbell_login_btn_bg_start_color));
            selectIcon.setVisibility(View.VISIBLE);
        }else{
            name.setTextColor(context.getResources().getColor(R.color.white));
            selectIcon.setVisibility(View.INVISIBLE);
        }
        // Taps on parentLayout go to the base adapter's child-click listener and are not handled
        // here.
        holder.addOnClickListener(R.id.parentLayout);


    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // A full refresh rebinds both the old and the new selected row.
        notifyDataSetChanged();
    }
}
