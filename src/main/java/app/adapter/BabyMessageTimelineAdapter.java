/*
 * Shows baby event messages as a vertical timeline. Each row has a time, an event icon on a
 * connecting line, and a checkbox that appears in edit mode. setSelectedPosition sets the
 * selection, which is drawn through the icon's selected state and refreshed by the payload bind.
 * Deletion choices live in checkedItems, keyed by position: checkbox changes or selectAll fill it,
 * and setData and setEditMode clear it. Row clicks and check changes go to listeners set by the
 * owner, and getCheckedItems exposes the live checked set.
 */
package app.adapter;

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
import com.landador.obvera.R;
import com.bridarex.device.data.MessageType;
import com.landador.obvera.bean.MessageEventsBean;

import java.util.List;
import listener.OnItemClickListener;

public class BabyMessageTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the position and the new state for each checkbox change, including changes caused
     * by setChecked during bind.
     */
    public interface OnItemCheckedListener{
        void onItemChecked(int position, boolean isChecked);
    }
    private final Context context;
    private List<MessageEventsBean.DataBean> messages;
    private int selectedPosition = -1;
    private int itemHeight;
    private OnItemCheckedListener checkedListener;
    private OnItemClickListener itemClickListener;
    private boolean editMode;
    /**
     * Holds only checked positions. Unchecking deletes the key, and get returns false for a
     * missing key.
     */
    private final SparseBooleanArray checkedItems = new SparseBooleanArray();

    public BabyMessageTimelineAdapter(Context context, List<MessageEventsBean.DataBean> messages, int itemHeight) {
        this.context = context;
        this.messages = messages;
        this.itemHeight = itemHeight;
    }

    /**
     * Returns the adapter's own array, so the caller's reference reflects every later change the
     * adapter makes.
     */
    public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }

    /**
     * Marks positions 0 through size-1; with 4 messages, keys 0 to 3 become true. The full rebind
     * then sets each checkbox from checkedItems.
     */
    public void selectAll(boolean selectAll){
        if(selectAll){
            for (int i = 0; i < messages.size(); i++) {
                checkedItems.put(i,true);
            }
        }else{
            checkedItems.clear();
        }
        notifyDataSetChanged();
    }

    public void setOnItemCheckedListener(OnItemCheckedListener checkedListener){
        this.checkedListener = checkedListener;
    }

    /**
     * buttonView is not used. Putting false before delete gives the same result as delete alone:
     * the key ends up absent.
     */
    private void onItemCheckChanged(int position, CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            checkedItems.put(position,true);
        }else {
            checkedItems.put(position,false);
            checkedItems.delete(position);
        }
        if(checkedListener != null)
            checkedListener.onItemChecked(position,isChecked);
    }

    /**
     * Rebinds every row with a payload, so each icon's selected state is recomputed without
     * redoing the time, icon or listeners.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        for (int i = 0; i < messages.size(); i++) {
            notifyItemChanged(i,"payload");
        }
    }

    /**
     * Positions from the old list mean nothing in the new one, so both the checks and the
     * selection are reset.
     */
    public void setData(List<MessageEventsBean.DataBean> messages) {
        this.messages = messages;
        checkedItems.clear();
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Each entry to or exit from edit mode starts with no checks. The full rebind shows or hides
     * each row's checkbox area.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        checkedItems.clear();
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    public static class TimelineViewHolder extends RecyclerView.ViewHolder {

        private final TextView dateText;
        private final ImageView pointView;
        private final View topLine;
        private final View bottomLine;
        private final CheckBox deleteCheckBox;
        private final RelativeLayout leftLayout;

        public TimelineViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.date);
            pointView = itemView.findViewById(R.id.point);
            topLine = itemView.findViewById(R.id.topLine);
            bottomLine = itemView.findViewById(R.id.bottomLine);
            deleteCheckBox = itemView.findViewById(R.id.msgDeleteCb);
            leftLayout = itemView.findViewById(R.id.leftLayout);
        }
    }

    /**
     * Partial bind: for any payload, only the icon's selected state is refreshed.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            TimelineViewHolder timelineHolder = (TimelineViewHolder) holder;
            String op = (String) payloads.get(0);
            timelineHolder.pointView.setSelected(position == selectedPosition);
        }
    }

    public void setCommonOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Passes the bind-time position and the message at that index to the listener.
     */
    private void dispatchItemClick(int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(view, position, messages.get(position));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        TimelineViewHolder timelineHolder = (TimelineViewHolder) holder;
        if (itemHeight != 0)
            timelineHolder.itemView.getLayoutParams().height = itemHeight;

        // The first row hides its upper connector and the last row hides its lower one. With 3
        // rows, row 0 lacks the top line, row 2 lacks the bottom line, and row 1 has both.
        // INVISIBLE keeps the space, so the icons stay aligned.
        if (position == 0) {
            timelineHolder.topLine.setVisibility(View.INVISIBLE);
        } else {
            timelineHolder.topLine.setVisibility(View.VISIBLE);
        }
        if (messages.size() - 1 == position) {
            timelineHolder.bottomLine.setVisibility(View.INVISIBLE);
        } else {
            timelineHolder.bottomLine.setVisibility(View.VISIBLE);
        }
        timelineHolder.pointView.setSelected(position == selectedPosition);

        // The event time string is parsed with TimeUtils' default pattern and shown as hours and
        // minutes only.
        String outputDateStr = TimeUtils.millis2String(TimeUtils.string2Millis(messages.get(position).getEventTime()), "HH:mm");
        timelineHolder.dateText.setText(outputDateStr);

        String eventType = "";
        if(messages != null && messages.size() > 0){
            eventType = messages.get(position).getEventType();
        }
        // Each event type sets its own icon, so a recycled view never keeps a previous row's icon.
        if (eventType.equals(MessageType.BABY_CRYING.getEventTypeValue())) {
            timelineHolder.pointView.setImageResource(MessageType.BABY_CRYING.getEventLogo(context));
        } else if (eventType.equals(MessageType.OUT_OF_FENCE.getEventTypeValue())) {
            timelineHolder.pointView.setImageResource(MessageType.OUT_OF_FENCE.getEventLogo(context));
        } else if (eventType.equals(MessageType.DEEP_SLEEP.getEventTypeValue())) {
            timelineHolder.pointView.setImageResource(MessageType.DEEP_SLEEP.getEventLogo(context));
        } else if (eventType.equals(MessageType.LIGHT_SLEEP.getEventTypeValue())) {
            timelineHolder.pointView.setImageResource(MessageType.LIGHT_SLEEP.getEventLogo(context));
        } else if (eventType.equals(MessageType.BABYAWAKEN.getEventTypeValue())) {
            timelineHolder.pointView.setImageResource(MessageType.BABYAWAKEN.getEventLogo(context));
        } else if (eventType.equals(MessageType.IN_DANGER.getEventTypeValue())) {
            timelineHolder.pointView.setImageResource(MessageType.IN_DANGER.getEventLogo(context));
        } else if (eventType.equals(MessageType.FACE_BOLCK.getEventTypeValue())) {
            timelineHolder.pointView.setImageResource(MessageType.FACE_BOLCK.getEventLogo(context));
        }
        timelineHolder.itemView.setOnClickListener((v)->{
            dispatchItemClick(position,v);
        });

        // In edit mode the left area holding the checkbox is shown. Otherwise GONE removes it from
        // the layout.
        timelineHolder.leftLayout.setVisibility(editMode ?View.VISIBLE:View.GONE);
        // The listener is attached before the setChecked call below. Restoring the state from
        // checkedItems therefore also runs onItemCheckChanged whenever the recycled box's previous
        // state differs.
        timelineHolder.deleteCheckBox.setOnCheckedChangeListener((buttonView, isChecked)->{
            onItemCheckChanged(position,buttonView,isChecked);
        });
        timelineHolder.deleteCheckBox.setChecked(checkedItems.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.baby_message_timeline_item, parent, false);
        return new TimelineViewHolder(view);
    }

}
