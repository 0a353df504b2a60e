/*
 * Shows a list of EventType filters as rows, each with a description text and a cancel control,
 * all inflated from one item layout. The list is held by reference and replaced through
 * setEventTypes, which redraws every row; a null list shows no rows. Tapping a row's cancel
 * control reports only the row position to the listener set by setCommonOnItemClickListener, so
 * the caller maps it back to eventTypes itself.
 */
package event.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babypro2.R;
import com.bridarex.device.database.EventType;

import java.util.List;

import listener.OnItemClickListener;

public class EventTypeFilterAdapter extends RecyclerView.Adapter<EventTypeFilterAdapter.EventTypeViewHolder> {

    public OnItemClickListener listener;
    public final Context context;
    public List<EventType> eventTypes;

    public EventTypeFilterAdapter(Context mContext, List<EventType> mEventTypes) {
        context = mContext;
        eventTypes = mEventTypes;
    }

    @Override
    public EventTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.babypro2_playback_pro_fiter_item, parent, false);
        return new EventTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventTypeViewHolder holder, int position) {
        // The click lambda captures the position bound here, and each rebind replaces the listener
        // on the recycled cancel view.
        holder.getTypeView().setText(eventTypes.get(position).getEventDescUseFilter(context));
        holder.getCancelView().setOnClickListener(view -> onFilterClick(position, view));
    }

    @Override
    public int getItemCount() {
        if (null == eventTypes) {
            return 0;
        }
        return eventTypes.size();
    }

    public void setEventTypes(List<EventType> eventTypes) {
        this.eventTypes = eventTypes;
        notifyDataSetChanged();
    }

    /**
     * Passes null as the item argument; with no listener set, the tap is ignored.
     */
    private void onFilterClick(int position, View view) {
        if (listener != null) {
            listener.onItemClick(view, position, null);
        }
    }

    public void setCommonOnItemClickListener(OnItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }

    /**
     * Looks up the description and cancel TextViews once per inflated row, so binding does not
     * search the view tree again.
     */
    public static class EventTypeViewHolder extends RecyclerView.ViewHolder {
        private final TextView typeView;
        private final TextView cancelView;

        public EventTypeViewHolder(@NonNull View itemView) {
            super(itemView);
            typeView = itemView.findViewById(R.id.eventTypeTv);
            cancelView = itemView.findViewById(R.id.tv_event_cancel);
        }

        public TextView getTypeView() {
            return typeView;
        }

        public TextView getCancelView() {
            return cancelView;
        }
    }
}
