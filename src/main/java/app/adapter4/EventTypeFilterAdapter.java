/*
 * Lists the currently active event-type filters as rows, each with a label and a cancel control.
 * Tapping cancel reports the row's position to the shared OnItemClickListener with a null item.
 * The caller can then pass a new list through setFilterTypes, which redraws every row.
 */
package app.adapter4;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babypro.R;
import com.bridarex.device.database.EventType;

import java.util.List;

import listener.OnItemClickListener;

public class EventTypeFilterAdapter extends RecyclerView.Adapter<EventTypeFilterAdapter.FilterViewHolder> {


    public Context context;

    public List<EventType> filterTypes;

    public OnItemClickListener itemClickListener;

    public EventTypeFilterAdapter(Context context, List<EventType> filterTypes) {
        this.context = context;
        this.filterTypes = filterTypes;
    }

    /**
     * Keeps the given list reference and redraws all rows. A null list is allowed and shows no
     * rows, through getItemCount.
     */
    public void setFilterTypes(List<EventType> filterTypes) {
        this.filterTypes = filterTypes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return filterTypes == null ? 0 : filterTypes.size();
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder filterViewHolder, int position) {
        // The label text comes from the EventType itself via getEventDescUseFilter, using the
        // adapter's context.
        filterViewHolder.typeText.setText(filterTypes.get(position).getEventDescUseFilter(context));

        // The listener captures the bind-time position. That position stays accurate when list
        // changes go through setFilterTypes, because it rebinds every row.
        filterViewHolder.cancelText.setOnClickListener(view ->
                onItemClicked(position, view));
    }

    private void onItemClicked(int position, View view) {
        if(itemClickListener != null) {
            // No item is passed, so the receiver must look the filter up by position in its own
            // list.
            itemClickListener.onItemClick(view, position, null);
        }
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view  = LayoutInflater.from(context).inflate(R.layout.babypro_playback_pro_fiter_item, viewGroup, false);
        return new FilterViewHolder(view);
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder{
        public TextView typeText;
        public TextView cancelText;

        public FilterViewHolder(View itemView) {
            super(itemView);
            typeText = itemView.findViewById(R.id.eventTypeTv);
            cancelText = itemView.findViewById(R.id.tv_event_cancel);

        }
    }

    public void setCommonOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
