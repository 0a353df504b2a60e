/*
 * Shows the active event-type filters as rows, each with its filter label and a cancel view.
 * Tapping cancel removes that type from the held list and reports the remaining list to the
 * listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landador.obvera.R;
import com.bridarex.device.database.EventType;

import java.util.List;
import listener.OnItemClickListener;

public class PlaybackFilterAdapter extends RecyclerView.Adapter<PlaybackFilterAdapter.FilterViewHolder> {
    private List<EventType> filterTypes;
    private Context context;
    private OnItemClickListener itemClickListener;

    public PlaybackFilterAdapter(Context context, List<EventType> filterTypes) {
        this.context = context;
        this.filterTypes = filterTypes;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.baby_playback_fiter_item, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        holder.filterName.setText(filterTypes.get(position).getEventDescUseFilter(context));
        // The cancel handler captures the position from this bind.
        holder.cancelView.setOnClickListener((v)->{
            removeFilter(position,v);
        });
    }

    /**
     * Removes only when a listener is set. Removing by element drops the first equal entry: with
     * [A, B, C] and position 1, B is removed and the listener gets position 1 and [A, C]. The list
     * changed is the one given to the constructor or setFilterTypes, and this method calls no
     * notify method itself.
     */
    private void removeFilter(int position, View view){
        if (itemClickListener != null) {
            filterTypes.remove(filterTypes.get(position));
            itemClickListener.onItemClick(view, position, filterTypes);
        }
    }

    @Override
    public int getItemCount() {
        return filterTypes == null ? 0 : filterTypes.size();
    }

    public void setFilterTypes(List<EventType> filterTypes) {
        // Keeps the given list itself, not a copy, so later removals by removeFilter change that
        // list.
        this.filterTypes = filterTypes;
        notifyDataSetChanged();
    }

    public void setCommonOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {

        private TextView filterName;
        private TextView cancelView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            filterName = itemView.findViewById(R.id.eventTypeTv);
            cancelView = itemView.findViewById(R.id.tv_event_cancel);
        }
    }
}
