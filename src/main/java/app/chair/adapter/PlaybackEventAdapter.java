package app.chair.adapter;

import android.content.Context;

import com.bridarex.chair.R;
import com.bridarex.chair.widget.videoline.EventType;
import com.bridarex.chair.widget.videoline.VideoEvent;
import com.bridarex.chair.widget.videoline.VideoLineDateUtils;

import java.util.List;

import v5.b_2;
import v5.c_2;

/**
 * Rows are styled only from the event's EventType. Selection shows through the item view's
 * selected state.
 */
public class PlaybackEventAdapter extends b_2<VideoEvent, c_2> {

    /**
     * Defaults to 0, so the first row is selected before selectIndex is called.
     */
    public int selectedIndex;
    public Context context;

    public PlaybackEventAdapter(Context context, List<VideoEvent> videoEvents) {
        super(R.layout.chair_playback_event_item, videoEvents);
        this.context = context;
    }

    /**
     * Every index is passed with the "showEventPlay" payload, not only the old and new selection.
     */
    public void selectIndex(int index) {
        selectedIndex = index;
        for (int i = 0; i < B.size(); i++) {
            n(i, "showEventPlay");
        }
    }

    @Override
    public void Q(c_2 holder, VideoEvent item) {
        EventType eventType = item.getEventType();
        holder.itemView.setBackground(eventType.getEventDrawable(context));
        holder.Z(R.id.event_logo, eventType.getEventLogo(context));
        holder.a0(R.id.event_name, eventType.getEventTypeStr(context));
        holder.b0(R.id.event_name, eventType.getEventTextColor(context));
        holder.b0(R.id.event_time, eventType.getEventTextColor(context));
        // Only the start time is shown, as HH:mm.
        holder.a0(R.id.event_time, VideoLineDateUtils.long2StringTime(item.getStartTimeMillis() , "HH:mm"));
    }

    /**
     * The selected state is set after super.x on every call, whatever the payloads.
     */
    @Override
    public void x(c_2 helper, int position, List<Object> payloads) {
        super.x(helper, position, payloads);
        helper.itemView.setSelected(selectedIndex == position);
    }
}
