/*
 * Plain RecyclerView adapter that lists device names from a list of strings. Exactly one position,
 * selectedPosition, shows the select icon and keeps the layout's own text colour. Tapping a row's
 * layout passes the view, its position and its name to the OnItemClickListener if one is set.
 * updateData replaces the list and the selection together and redraws all rows.
 */
package app.chair.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.chair.R;

import java.util.List;

import listener.OnItemClickListener;

public class DeviceNameAdapter extends RecyclerView.Adapter<DeviceNameAdapter.DeviceViewHolder> {


    public final Context context;
    /**
     * This is 0 by default, so the first row shows as selected until updateData sets another
     * value.
     */
    public int selectedPosition;
    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never asked to read
     * it.
     */
    public List<String> names;
    public OnItemClickListener itemClickListener;

    public DeviceNameAdapter(Context context, List<String> names) {
        this.context = context;
        this.names = names;
    }

    /**
     * A position outside the list's range leaves every row unselected.
     */
    public void updateData(List<String> names , int position) {
        this.names = names;
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.chair_fm_close_item, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        holder.deviceName.setText(names.get(position));
        // A new listener is set on each bind. It captures this bind's position and reads names
        // only when clicked, so it uses whatever list is current at that index.
        holder.nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemClickListener) {
                    itemClickListener.onItemClick(v , position , names.get(position));
                }
            }
        });
        // The selected row shows the icon and keeps the layout's text color. Unselected rows get
        // basis_black text.
        if (selectedPosition == position) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.deviceName.setTextColor(holder.defaultNameColors);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            holder.deviceName.setTextColor(context.getResources().getColor(R.color.basis_black));
        }

    }

    @Override
    public int getItemCount() {
        return names == null ? 0 : names.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView deviceName;
        public ImageView selectIcon;
        public RelativeLayout nameLayout;
        /**
         * Read in the constructor, before any bind changes the colour. A reused view that was
         * given basis_black can therefore get the layout's colours back when it becomes the
         * selected row.
         */
        private final ColorStateList defaultNameColors;

        public DeviceViewHolder(View view) {
            super(view);
            deviceName = view.findViewById(R.id.deviceName);
            defaultNameColors = deviceName.getTextColors();
            selectIcon = view.findViewById(R.id.iv_select);
            nameLayout = view.findViewById(R.id.devideNameLayout);
        }
    }
}
