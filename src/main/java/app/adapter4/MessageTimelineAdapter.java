/*
 * Draws message events as a vertical timeline of time-stamped icons joined by connector lines,
 * with one highlighted entry and an optional multi-select mode for deletion. The highlight is
 * tracked in selectedPosition and pushed to views by a partial rebind that only toggles the icon's
 * selected state. In select mode, checked rows are tracked by position in checkedItems, which the
 * checkbox listener updates and getCheckedItems exposes. Row taps go to the shared
 * OnItemClickListener with the event bean, and checkbox changes go to OnItemCheckedListener.
 */
package app.adapter4;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.TimeUtils;
import com.bridarex.babypro.R;
import com.bridarex.device.bean.MessageEventsBean;
import com.bridarex.device.data.MessageType;

import java.util.List;

import listener.OnItemClickListener;

//消息记录
public class MessageTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public OnItemClickListener itemClickListener;
    public List<MessageEventsBean.DataBean.DataBean1> items;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedPosition is called.
     */
    public int selectedPosition = -1;
    /**
     * Row height in pixels applied to each bound row; 0 keeps the layout's own height.
     */
    public int itemHeight;
    public boolean selectMode;
    /**
     * Holds only checked positions as true, because unchecking deletes the key. Keys are list
     * positions, so they do not follow items when the list changes.
     */
    public SparseBooleanArray checkedItems = new SparseBooleanArray();
    public OnItemCheckedListener checkedListener;

    public MessageTimelineAdapter(Context context, List<MessageEventsBean.DataBean.DataBean1> items, int itemHeight) {
        this.context = context;
        this.items = items;
        this.itemHeight = itemHeight;
    }

    public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }

    /**
     * Marks every current position checked, or clears all of them. Then it rebinds all rows so
     * each checkbox reads its state from checkedItems.
     */
    public void selectAll(boolean select) {
        if (select) {
            for (int i = 0; i < items.size(); i ++) {
                checkedItems.put(i, true);
            }
        } else {
            checkedItems.clear();
        }
        notifyDataSetChanged();
    }

    public void setCheckedListener(OnItemCheckedListener listener) {
        this.checkedListener = listener;
    }

    /**
     * Sends a payload change for each row instead of one full refresh. Rows then take the payload
     * branch of onBindViewHolder and only flip the icon's selected state, with no rebinding of
     * text or listeners.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        for (int i = 0; i < items.size(); i++) {
            notifyItemChanged(i,"payload");
        }
    }

    public void setItems(List<MessageEventsBean.DataBean.DataBean1> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Entering or leaving select mode always starts with nothing checked.
     */
    public void setSelectMode(boolean mode) {
        selectMode = mode;
        checkedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setCommonOnItemClickListener(OnItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        TimelineViewHolder timelineViewHolder = (TimelineViewHolder) holder;
        // The height is written into the view's existing LayoutParams object.
        if (itemHeight != 0) {
            timelineViewHolder.itemView.getLayoutParams().height = itemHeight;
        }
        // The first row hides the line above its dot and the last row hides the line below, so the
        // timeline starts and ends at a dot.
        if (position == 0){
            timelineViewHolder.topLine.setVisibility(View.INVISIBLE);
        }else {
            timelineViewHolder.topLine.setVisibility(View.VISIBLE);
        }

        if ((items.size() - 1) == position) {
            timelineViewHolder.bottomLine.setVisibility(View.INVISIBLE);
        }else {
            timelineViewHolder.bottomLine.setVisibility(View.VISIBLE);
        }
        //选中调整
        if (position == selectedPosition) {
            timelineViewHolder.pointIcon.setSelected(true);
        } else {
            timelineViewHolder.pointIcon.setSelected(false);
        }

        // Parses the event time string with TimeUtils' default pattern and shows only the 24-hour
        // HH:mm part.
        String time = TimeUtils.millis2String(TimeUtils.string2Millis(items.get(position).getEventTime()),"HH:mm");
        timelineViewHolder.dateText.setText(time);
        String eventType = "";
        if ( items != null && items.size() > 0){
            eventType = items.get(position).getEventType();
        }
        // An event type matching none of these leaves the icon as it was on this view's previous
        // bind.
        if (eventType.equals(MessageType.BABY_CRYING.getEventTypeValue())){
            timelineViewHolder.pointIcon.setImageResource(MessageType.BABY_CRYING.getEventLogo(context));
        }else if (eventType.equals(MessageType.OUT_OF_FENCE.getEventTypeValue())){
            timelineViewHolder.pointIcon.setImageResource(MessageType.OUT_OF_FENCE.getEventLogo(context));
        }else if (eventType.equals(MessageType.DEEP_SLEEP.getEventTypeValue())){
            timelineViewHolder.pointIcon.setImageResource(MessageType.DEEP_SLEEP.getEventLogo(context));
        }else if (eventType.equals(MessageType.LIGHT_SLEEP.getEventTypeValue())){
            timelineViewHolder.pointIcon.setImageResource(MessageType.LIGHT_SLEEP.getEventLogo(context));
        }else if (eventType.equals(MessageType.BABYAWAKEN.getEventTypeValue())){
            timelineViewHolder.pointIcon.setImageResource(MessageType.BABYAWAKEN.getEventLogo(context));
        }else if (eventType.equals(MessageType.IN_DANGER.getEventTypeValue())){
            timelineViewHolder.pointIcon.setImageResource(MessageType.IN_DANGER.getEventLogo(context));
        }else if (eventType.equals(MessageType.FACE_BOLCK.getEventTypeValue())){
            timelineViewHolder.pointIcon.setImageResource(MessageType.FACE_BOLCK.getEventLogo(context));
        }

        timelineViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // The position is the value captured at bind time.
                    itemClickListener.onItemClick(view, position, items.get(position));
                }
            }
        });

        // The layout holding the checkbox is shown only in select mode.
        timelineViewHolder.leftLayout.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // Attached before setChecked below, so a state change caused by binding reaches this row's
        // listener, not a recycled view's old one that would write under its former position.
        // setChecked fires it only when the stored state differs from the view's current state.
        timelineViewHolder.deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkedItems.put(position, true);
                } else {
                    // The key ends up deleted, and get(position) then defaults to false.
                    checkedItems.put(position, false);
                    checkedItems.delete(position);
                }
                if (checkedListener != null) {
                    checkedListener.onItemChecked(position, isChecked);
                }
            }
        });
        timelineViewHolder.deleteCheckBox.setChecked(checkedItems.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            String payload = (String)payloads.get(0);
            TimelineViewHolder timelineViewHolder = (TimelineViewHolder) holder;
            if (position == selectedPosition) {
                timelineViewHolder.pointIcon.setSelected(true);
            } else {
                timelineViewHolder.pointIcon.setSelected(false);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(context).inflate(R.layout.babypro_message_timeline_item, parent, false);
        return new TimelineViewHolder(view);
    }

    public class TimelineViewHolder extends RecyclerView.ViewHolder {
        public View bottomLine;
        public TextView dateText;
        public ImageView pointIcon;
        public View topLine;
        public CheckBox deleteCheckBox;
        public RelativeLayout leftLayout;
        public TimelineViewHolder(@NonNull View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.date);
            pointIcon = itemView.findViewById(R.id.point);
            topLine = itemView.findViewById(R.id.topLine);
            bottomLine = itemView.findViewById(R.id.bottomLine);
            deleteCheckBox = itemView.findViewById(R.id.msgDeleteCb);
            leftLayout = itemView.findViewById(R.id.leftLayout);
        }
    }


    /**
     * Also called when setChecked during binding changes a recycled checkbox's state.
     */
    public interface OnItemCheckedListener {
        void onItemChecked(int position, boolean isChecked);
    }
}
