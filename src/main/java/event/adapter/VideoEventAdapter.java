/*
 * Lists recorded video events, one row per event, showing the start time to the second, the event
 * type's icon and description, and a download control. A single highlighted row is tracked by
 * selectedPosition and pushed to all rows through a payload, so only backgrounds repaint; a full
 * rebind happens when setEvents replaces the list. A row tap and a download tap both send the same
 * position and event to the listener, which tells them apart by the clicked view.
 */
package event.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babypro2.R;
import com.bridarex.device.database.VideoEvent;
import com.bridarex.device.widget.videoline.VideoLineDateUtils;

import java.util.List;

import listener.OnItemClickListener;

public class VideoEventAdapter extends RecyclerView.Adapter<VideoEventAdapter.VideoEventViewHolder> {

    public OnItemClickListener listener;
    public final Context context;
    public List<VideoEvent> events;
    /**
     * Starts at the int default of 0, so the first row is highlighted until another position is
     * set.
     */
    public int selectedPosition;

    public VideoEventAdapter(Context mContext, List<VideoEvent> mEvents) {
        context = mContext;
        events = mEvents;
    }

    @NonNull
    @Override
    public VideoEventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.playback_item, parent, false);
        return new VideoEventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoEventViewHolder holder, int position) {
        // A private event hides only the card view; the row itself stays, with its time, icon and
        // text.
        if (events.get(position).isPrivateEvent()) {
            holder.getCardView().setVisibility(View.GONE);
        } else {
            holder.getCardView().setVisibility(View.VISIBLE);
        }
        String time = VideoLineDateUtils.INSTANCE.long2StringTime(events.get(position).getStartTimeMillis(), "HH:mm:ss");
        holder.getTimeView().setText(time);
        holder.getLogoView().setImageResource(events.get(position).getEventType().getEventLogo(context));
        holder.getTypeView().setText(events.get(position).getEventType().getEventDescUseRecyclerView(context));
        // The selected row gets the rounded selection drawable and every other row a flat gray
        // background; the payload bind repeats this same choice.
        if (this.selectedPosition == position) {
            holder.getContentLayout().setBackground(context.getResources().getDrawableForDensity(R.drawable.corners_shape_playback_select_6, 0, null));
        } else {
            holder.getContentLayout().setBackgroundColor(context.getResources().getColor(R.color.simcam_gray_bg_color));
        }
        holder.itemView.setOnClickListener(view -> onItemClick(position, view));
        holder.getDownloadView().setOnClickListener(view -> onDescClick(position, view));
    }

    @Override
    public void onBindViewHolder(@NonNull VideoEventViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With no payload, the base Adapter forwards to the two-argument onBindViewHolder for a
        // full bind. Any payload, such as the one from setSelectedPosition, repaints only the
        // background.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else if (this.selectedPosition == position) {
            holder.getContentLayout().setBackground(context.getResources().getDrawableForDensity(R.drawable.corners_shape_playback_select_6, 0, null));
        } else {
            holder.getContentLayout().setBackgroundColor(context.getResources().getColor(R.color.simcam_gray_bg_color));
        }
    }

    @Override
    public int getItemCount() {
        if (null == events) {
            return 0;
        }
        return events.size();
    }

    public void setEvents(List<VideoEvent> events) {
        this.events = events;
        notifyDataSetChanged();
    }

    /**
     * Sends a payload to every row so the old and new selections repaint without reloading time,
     * icon or text; with an empty list, nothing is notified.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        for (int i = 0; i < events.size(); i++) {
            notifyItemChanged(i, "showEventDownload");
        }
    }

    /**
     * Passes the same arguments as onItemClick; only the view argument, the download image,
     * differs.
     */
    private void onDescClick(int position, View view) {
        if (listener != null) {
            listener.onItemClick(view, position, events.get(position));
        }
    }

    private void onItemClick(int position, View view) {
        if (listener != null) {
            listener.onItemClick(view, position, events.get(position));
        }
    }

    public void setCommonOnItemClickListener(OnItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }

    /**
     * Holds the row's views, found once at inflation.
     */
    public static class VideoEventViewHolder extends RecyclerView.ViewHolder {
        private final ImageView logoView;
        private final TextView timeView;
        private final TextView typeView;
        private final ImageView downloadView;
        private final RelativeLayout contentLayout;
        private final CardView cardView;

        public VideoEventViewHolder(@NonNull View itemView) {
            super(itemView);
            logoView = itemView.findViewById(R.id.eventLogo);
            timeView = itemView.findViewById(R.id.eventTime);
            typeView = itemView.findViewById(R.id.eventType);
            downloadView = itemView.findViewById(R.id.eventDownload);
            contentLayout = itemView.findViewById(R.id.rl_content);
            cardView = itemView.findViewById(R.id.cardView);
        }

        public ImageView getLogoView() {
            return logoView;
        }

        public TextView getTimeView() {
            return timeView;
        }

        public TextView getTypeView() {
            return typeView;
        }

        public RelativeLayout getContentLayout() {
            return contentLayout;
        }

        public ImageView getDownloadView() {
            return downloadView;
        }

        public CardView getCardView() {
            return cardView;
        }
    }
}
