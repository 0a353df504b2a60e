/*
 * Renders message events as a vertical timeline where each row shows the event's hour and minute,
 * a type icon on a connecting line and, in edit mode, a checkbox for multi-selection. Two kinds of
 * state live beside the item list: selectedPosition marks one highlighted point and is pushed with
 * a payload so only the point refreshes, while checkedItems records checked rows by adapter
 * position. Clicks go to the OnItemClickListener with the row's item, and checkbox changes update
 * checkedItems first and then reach the OnItemCheckedListener. setEditMode and selectAll change
 * the checks and rebind all rows.
 */
package event.adapter;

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
import com.bridarex.babypro2.R;
import com.bridarex.device.bean.MessageEventsBean;
import com.bridarex.device.data.MessageType;

import java.util.List;

import listener.OnItemClickListener;

public class MessageTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public OnItemClickListener listener;
    public OnItemCheckedListener checkedListener;
    public final Context context;
    public List<MessageEventsBean.DataBean.DataBean1> items;
    /**
     * Holds checked positions as true; an unchecked row has no entry, and get() then returns
     * false.
     */
    public final SparseBooleanArray checkedItems = new SparseBooleanArray();
    /**
     * -1 means no row is highlighted, since adapter positions start at 0.
     */
    public int selectedPosition = -1;
    /**
     * A value of 0 keeps the height given in the item layout.
     */
    public int itemHeight;
    public boolean editMode;

    public MessageTimelineAdapter(Context mContext, List<MessageEventsBean.DataBean.DataBean1> mItems, int height) {
        context = mContext;
        items = mItems;
        itemHeight = height;
    }

    /**
     * Returns the adapter's own array, so later checks and clears show through to the caller.
     */
    public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.babypro2_message_timeline_item, parent, false);
        return new TimelineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TimelineViewHolder timelineViewHolder = (TimelineViewHolder) holder;
        if (itemHeight != 0) {
            timelineViewHolder.itemView.getLayoutParams().height = itemHeight;
        }
        // Hiding the line above the first point and below the last one makes the timeline start
        // and end at a point, and with a single item both lines are hidden. INVISIBLE keeps their
        // space so the points stay aligned.
        if (position == 0) {
            timelineViewHolder.getTopLineView().setVisibility(View.INVISIBLE);
        } else {
            timelineViewHolder.getTopLineView().setVisibility(View.VISIBLE);
        }
        if (items.size() - 1 == position) {
            timelineViewHolder.getBottomLineView().setVisibility(View.INVISIBLE);
        } else {
            timelineViewHolder.getBottomLineView().setVisibility(View.VISIBLE);
        }
        timelineViewHolder.getPointView().setSelected(position == selectedPosition);
        // The event time string is parsed with TimeUtils' default pattern and reformatted, so an
        // event at 14:05:37 shows as 14:05.
        String formatTime =
                TimeUtils.millis2String(TimeUtils.string2Millis(items.get(position).getEventTime()), "HH:mm");
        timelineViewHolder.getDateView().setText(formatTime);
        String eventTypeValue = "";
        if(null != items && items.size() > 0){
            eventTypeValue = items.get(position).getEventType();
        }
        // Each known MessageType value picks that type's icon; a value that matches none leaves
        // the image the view already had.
        if (eventTypeValue.equals(MessageType.BABY_CRYING.getEventTypeValue())) {
            timelineViewHolder.getPointView().setImageResource(MessageType.BABY_CRYING.getEventLogo(context));
        } else if (eventTypeValue.equals(MessageType.OUT_OF_FENCE.getEventTypeValue())) {
            timelineViewHolder.getPointView().setImageResource(MessageType.OUT_OF_FENCE.getEventLogo(context));
        } else if (eventTypeValue.equals(MessageType.DEEP_SLEEP.getEventTypeValue())) {
            timelineViewHolder.getPointView().setImageResource(MessageType.DEEP_SLEEP.getEventLogo(context));
        } else if (eventTypeValue.equals(MessageType.LIGHT_SLEEP.getEventTypeValue())) {
            timelineViewHolder.getPointView().setImageResource(MessageType.LIGHT_SLEEP.getEventLogo(context));
        } else if (eventTypeValue.equals(MessageType.BABYAWAKEN.getEventTypeValue())) {
            timelineViewHolder.getPointView().setImageResource(MessageType.BABYAWAKEN.getEventLogo(context));
        } else if (eventTypeValue.equals(MessageType.FACE_BOLCK.getEventTypeValue())) {
            timelineViewHolder.getPointView().setImageResource(MessageType.FACE_BOLCK.getEventLogo(context));
        } else if (eventTypeValue.equals(MessageType.BABY_APPEARS.getEventTypeValue())) {
            timelineViewHolder.getPointView().setImageResource(MessageType.BABY_APPEARS.getEventLogo(context));
        } else if (eventTypeValue.equals(MessageType.IN_DANGER.getEventTypeValue())) {
            timelineViewHolder.getPointView().setImageResource(MessageType.IN_DANGER.getEventLogo(context));
        }
        timelineViewHolder.itemView.setOnClickListener((view) -> onItemClick(position, view));
        timelineViewHolder.getLeftLayout().setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The listener is attached before setChecked, so restoring the stored state on a recycled
        // box that showed the other state calls onItemChecked for this position. That call writes
        // back the same value and also reaches checkedListener.
        timelineViewHolder.getCheckBox().setOnCheckedChangeListener((view, isChecked) -> onItemChecked(position, view, isChecked));
        timelineViewHolder.getCheckBox().setChecked(checkedItems.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full bind, while the payload sent by setSelectedPosition
        // takes the cheaper path that touches only the point's selected state.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Partial update: only the selection state changes
            TimelineViewHolder timelineViewHolder = (TimelineViewHolder) holder;
            timelineViewHolder.getPointView().setSelected(position == selectedPosition);
        }
    }

    @Override
    public int getItemCount() {
        if (null == items) {
            return 0;
        }
        return items.size();
    }

    /**
     * Every mode switch drops all checks, so entering or leaving edit mode starts with no row
     * checked.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        checkedItems.clear();
        notifyDataSetChanged();
    }

    public void setItems(List<MessageEventsBean.DataBean.DataBean1> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Marks every row as changed with a payload so each takes the partial bind. For example,
     * moving from 1 to 3 deselects point 1, selects point 3 and leaves the other rows as they
     * were.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        for (int i = 0; i < items.size(); i++) {
            notifyItemChanged(i, "payload");
        }
    }

    public void setCommonOnItemClickListener(OnItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }

    public void setOnItemCheckedListener(OnItemCheckedListener listener) {
        this.checkedListener = listener;
    }

    /**
     * Checks positions 0 to size-1 or clears them all, then rebinds so the checkboxes show the new
     * state. Any call to checkedListener here comes only from boxes whose state the rebind
     * changes.
     */
    public void selectAll(boolean selectAll) {
        if (selectAll) {
            for (int i = 0; i < items.size(); i++) {
                checkedItems.put(i, true);
            }
        } else {
            checkedItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Checking records the row as true, and unchecking removes its entry, so get(position) returns
     * the default false. The listener runs after the array is updated, so it can read
     * getCheckedItems and see the new state.
     */
    public final void onItemChecked(int position, CompoundButton view, boolean isChecked) {
        if (isChecked) {
            checkedItems.put(position, true);
        } else {
            checkedItems.put(position, false);
            checkedItems.delete(position);
        }
        if (null != checkedListener) {
            checkedListener.onCheckedChanged(position, isChecked);
        }
    }

    /**
     * Hands the listener the bound item along with the position and the clicked view.
     */
    private void onItemClick(int position, View view) {
        if (listener != null) {
            listener.onItemClick(view, position, items.get(position));
        }
    }

    public static class TimelineViewHolder extends RecyclerView.ViewHolder {
        private final TextView dateView;
        private final ImageView pointView;
        private final View topLineView;
        private final View bottomLineView;
        private final CheckBox checkBox;
        private final RelativeLayout leftLayout;

        public TimelineViewHolder(@NonNull View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.date);
            pointView = itemView.findViewById(R.id.point);
            topLineView = itemView.findViewById(R.id.topLine);
            bottomLineView = itemView.findViewById(R.id.bottomLine);
            checkBox = itemView.findViewById(R.id.msgDeleteCb);
            leftLayout = itemView.findViewById(R.id.leftLayout);
        }

        public TextView getDateView() {
            return dateView;
        }

        public ImageView getPointView() {
            return pointView;
        }

        public View getTopLineView() {
            return topLineView;
        }

        public View getBottomLineView() {
            return bottomLineView;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public RelativeLayout getLeftLayout() {
            return leftLayout;
        }
    }

    /**
     * Callback for checkbox changes, called with the row position and the new state after
     * checkedItems is updated.
     */
    public interface OnItemCheckedListener {
        void onCheckedChanged(int position, boolean isChecked);
    }
}
