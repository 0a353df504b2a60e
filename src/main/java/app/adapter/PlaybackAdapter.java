/*
 * Lists recorded video events with their start time, type icon and description, and highlights one
 * selected row. The owner sets the events and the selection. setSelectedPosition notifies every
 * row with a payload, and the payload overload of onBindViewHolder then redraws only the
 * background. Taps on a row and taps on its download icon go to the same listener, together with
 * the tapped view and the event.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landador.obvera.R;
import com.landador.obvera.view.videoline.VideoEvent;
import com.landador.obvera.view.videoline.VideoLineDateUtils;

import java.util.List;
import listener.OnItemClickListener;

public class PlaybackAdapter extends RecyclerView.Adapter<PlaybackAdapter.PlaybackViewHolder> {
    private List<VideoEvent> events;
    private Context context;
    private OnItemClickListener itemClickListener;
    /**
     * Defaults to 0, so the first row is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition;

    public PlaybackAdapter(Context context, List<VideoEvent> events) {
        this.context = context;
        this.events = events;
    }

    @Override
    public PlaybackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.playback_item, parent, false);
        return new PlaybackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlaybackViewHolder holder, final int position) {
        // The start time is formatted as HH:mm:ss. The icon and the text both come from the
        // event's type.
        holder.eventTime.setText(VideoLineDateUtils.long2StringTime(events.get(position).getStartTimeMillis(), "HH:mm:ss"));
        holder.eventLogo.setImageResource(events.get(position).getEventType().getEventLogo(context));
        holder.eventType.setText(events.get(position).getEventType().getEventDescUseRecyclerView(context));
        // The selected row gets a drawable background and the others get a plain color. Both
        // branches set the background, so a recycled row never keeps the highlight.
        if (selectedPosition == position) {
            holder.contentLayout.setBackground(context.getResources().getDrawable(R.drawable.corners_shape_playback_select_6));
        } else {
            holder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.simcam_gray_bg_color));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, events.get(position));
                }
            }
        });
        // Fires the same callback as a row tap. The listener tells the two apart by the view
        // passed in.
        holder.eventDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, events.get(position));
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(PlaybackViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            if (selectedPosition == position) {
                holder.contentLayout.setBackground(context.getResources().getDrawable(R.drawable.corners_shape_playback_select_6));
            } else {
                holder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.simcam_gray_bg_color));
            }
        }
    }

    @Override
    public int getItemCount() {
        return events == null ? 0 : events.size();
    }

    public void setEvents(List<VideoEvent> events) {
        this.events = events;
        notifyDataSetChanged();
    }

    /**
     * Every row is notified because the previously selected row is not stored.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        for (int i = 0; i < events.size(); i++) {
                notifyItemChanged(i, "showEventDownload");
        }
    }

    public void setCommonOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public class PlaybackViewHolder extends RecyclerView.ViewHolder {

        private ImageView eventLogo;
        private TextView eventTime;
        private TextView eventType;
        private ImageView eventDownload;
        private final RelativeLayout contentLayout;

        public PlaybackViewHolder(View itemView) {
            super(itemView);
            eventLogo = (ImageView) itemView.findViewById(R.id.eventLogo);
            eventTime = (TextView) itemView.findViewById(R.id.eventTime);
            eventType = (TextView) itemView.findViewById(R.id.eventType);
            eventDownload = (ImageView) itemView.findViewById(R.id.eventDownload);
            contentLayout = itemView.findViewById(R.id.rl_content);
        }
    }
}
