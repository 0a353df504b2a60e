/*
 * Lists video events as rows styled by their EventType, with the start time shown as HH:mm.
 * selectIndex records the chosen row and rebinds every row with a payload. The onBindViewHolder
 * override then sets the selected state of each row's view, so exactly one position,
 * selectedIndex, is selected.
 */
package app.chair.adapter;

import android.content.Context;

import com.bridarex.chair.R;
import com.bridarex.chair.widget.videoline.EventType;
import com.bridarex.chair.widget.videoline.VideoEvent;
import com.bridarex.chair.widget.videoline.VideoLineDateUtils;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class PlaybackEventAdapter extends BaseQuickAdapter<VideoEvent, BaseViewHolder> {

    /**
     * This is 0 by default, so the first event shows as selected before any call to selectIndex.
     */
    public int selectedIndex;
    public Context context;

    public PlaybackEventAdapter(Context context, List<VideoEvent> videoEvents) {
        super(R.layout.chair_playback_event_item, videoEvents);
        this.context = context;
    }

    public void selectIndex(int index) {
        selectedIndex = index;
        // Every row is notified, not only the old and new ones, so any previous selection is
        // cleared without being tracked.
        for (int i = 0; i < mData.size(); i++) {
            notifyItemChanged(i, "showEventPlay");
        }
    }

    @Override
    public void convert(BaseViewHolder holder, VideoEvent item) {
        EventType eventType = item.getEventType();
        holder.itemView.setBackground(eventType.getEventDrawable(context));
        holder.setImageResource(R.id.event_logo, eventType.getEventLogo(context));
        holder.setText(R.id.event_name, eventType.getEventTypeStr(context));
        holder.setTextColor(R.id.event_name, eventType.getEventTextColor(context));
        holder.setTextColor(R.id.event_time, eventType.getEventTextColor(context));
        // getStartTimeMillis is passed as a millisecond value and shown as hours and minutes only.
        holder.setText(R.id.event_time, VideoLineDateUtils.long2StringTime(item.getStartTimeMillis() , "HH:mm"));
    }

    /**
     * The selected state is set after super.onBindViewHolder on every call, whatever the payloads.
     */
    @Override
    public void onBindViewHolder(BaseViewHolder helper, int position, List<Object> payloads) {
        super.onBindViewHolder(helper, position, payloads);
        helper.itemView.setSelected(selectedIndex == position);
    }
}
