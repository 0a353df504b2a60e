/*
 * Lists recorded video events for playback as cards showing start time, event-type logo and
 * description, with the selected card on a highlighted background. Row taps and download-icon taps
 * both go to the shared OnItemClickListener with the position and the VideoEvent, so the listener
 * tells them apart by the clicked view. setSelectedPosition stores the new selection and sends a
 * payload change to every row. The three-argument onBindViewHolder handles that payload by
 * redrawing only the background.
 */
package app.adapter4;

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

import com.bridarex.babypro.R;
import com.bridarex.device.database.VideoEvent;
import com.bridarex.device.widget.videoline.VideoLineDateUtils;

import java.util.List;

import listener.OnItemClickListener;

public class VideoEventAdapter extends RecyclerView.Adapter<VideoEventAdapter.EventViewHolder> {


    public Context context;

    public List<VideoEvent> events;

    public OnItemClickListener itemClickListener;

    /**
     * Starts at 0, so the first event is highlighted until setSelectedPosition is called.
     */
    public int selectedPosition;

    public void setCommonOnItemClickListener(OnItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    public VideoEventAdapter(Context context, List<VideoEvent> events) {
        this.context = context;
        this.events = events;
    }

    public void setEvents(List<VideoEvent> events) {
        this.events = events;
        notifyDataSetChanged();
    }

    /**
     * Each row gets a partial rebind rather than a full one, so only backgrounds change and text,
     * logos and listeners stay as bound.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        for (int i = 0; i < events.size(); i++) {
            notifyItemChanged(i,"showEventDownload");
        }
    }

    @Override
    public int getItemCount() {
        return events == null ? 0 : events.size();
    }

    @Override
    public void onBindViewHolder(EventViewHolder viewHolder, final int position) {
        // Only the card is hidden; the rest of the bind still runs, so the row's text and
        // listeners are still set.
        if (events.get(position).isPrivateEvent()) {  //私有事件不展示出来
            viewHolder.cardView.setVisibility(View.GONE);
        } else {
            viewHolder.cardView.setVisibility(View.VISIBLE);
        }
        // The start time is shown as 24-hour HH:mm:ss via VideoLineDateUtils.
        viewHolder.eventTime.setText(VideoLineDateUtils.INSTANCE.long2StringTime(events.get(position).getStartTimeMillis(), "HH:mm:ss"));
        viewHolder.eventLogo.setImageResource(events.get(position).getEventType().getEventLogo(context));
        viewHolder.eventType.setText(events.get(position).getEventType().getEventDescUseRecyclerView(context));

        // Both branches set a background on every bind, so a recycled view never keeps another
        // row's highlight.
        if (selectedPosition == position) {
            viewHolder.contentLayout.setBackground(context.getResources().getDrawable(R.drawable.corners_shape_playback_select_6));
        } else {
            viewHolder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.simcam_gray_bg_color));
        }
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position, events.get(position));
                }
            }
        });
        // Uses the same listener and arguments as the row tap, but passes the download icon as the
        // view.
        viewHolder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position, events.get(position));
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder viewHolder, int position, List<Object> payloads) {
        // Empty payloads go through the base class, which calls the two-argument bind for a full
        // rebind. Any payload only redraws the background.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(viewHolder, position, payloads);
        } else {
            if (selectedPosition == position) {
                viewHolder.contentLayout.setBackground(context.getResources().getDrawable(R.drawable.corners_shape_playback_select_6));
            } else {
                viewHolder.contentLayout.setBackgroundColor(context.getResources().getColor(R.color.simcam_gray_bg_color));
            }
        }
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view  = LayoutInflater.from(context).inflate(R.layout.playback_item, viewGroup, false);
        return new EventViewHolder(view);
    }


    public class EventViewHolder extends RecyclerView.ViewHolder{

        public ImageView eventLogo;
        public TextView eventTime;
        public TextView eventType;
        public ImageView downloadIcon;
        public RelativeLayout contentLayout;
        public CardView cardView;

        public EventViewHolder(View itemView) {
            super(itemView);
            eventLogo = itemView.findViewById(R.id.eventLogo);
            eventTime = itemView.findViewById(R.id.eventTime);
            eventType = itemView.findViewById(R.id.eventType);
            downloadIcon = itemView.findViewById(R.id.eventDownload);
            contentLayout = itemView.findViewById(R.id.rl_content);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }
}
