/*
 * Shows timed-close options as rows, with a check icon and accent color on the chosen row. Two
 * entries are recognized by matching their text against string resources, and they get an extra
 * explanatory line; other entries show only their text. selectWithTip moves the selection and uses
 * a payload rebind to show tipText under the chosen row.
 */
package app.adapter4;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babypro.R;

import java.util.List;

import listener.OnItemClickListener;

public class TimerCloseAdapter extends RecyclerView.Adapter<TimerCloseAdapter.TimerViewHolder> {
    public Context context;
    public OnItemClickListener itemClickListener;
    public List<String> items;
    /**
     * Defaults to 0, so the first row shows as selected until updateItems or selectWithTip sets
     * it.
     */
    public int selectedIndex;
    /**
     * Shown only on rows rebound through the payload path. A full bind hides it again.
     */
    public String tipText;

    public TimerCloseAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public void updateItems(List<String> items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull TimerViewHolder holder, int position) {
        // Matching is by string, so the two special rows are found only when the list holds
        // exactly these resource strings in the current locale.
        if (items.get(position).equals(context.getResources().getString(R.string.fm_timer_close_not_open))) {
            holder.titleText.setText(context.getResources().getString(R.string.fm_timer_close_not_open));
            holder.subtitleText.setText(context.getResources().getString(R.string.fm_timer_close_not_open_tips));
            holder.subtitleText.setVisibility(View.VISIBLE);
        } else if(items.get(position).equals(context.getResources().getString(R.string.fm_timer_close_play_complete_music))){
            holder.titleText.setText(context.getResources().getString(R.string.fm_timer_close_play_complete_music));
            holder.subtitleText.setText(context.getResources().getString(R.string.fm_timer_close_play_complete_music_tips));
            holder.subtitleText.setVisibility(View.VISIBLE);
        } else {
            holder.titleText.setText(items.get(position));
            holder.subtitleText.setText("");
            holder.subtitleText.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, items.get(position));
                }
            }
        });

        if (selectedIndex == position) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.titleText.setTextColor(Color.parseColor("#00BCC6"));
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.basis_black));
        }

        // A full bind always hides the tip line; only the payload branch shows it.
        holder.endTimeText.setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(@NonNull TimerViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        if(payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.endTimeText.setText(tipText);
            holder.endTimeText.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    @Override
    public TimerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.babypro_reminder_timer_item, parent, false);
        return new TimerViewHolder(view);
    }

    /**
     * Example: with row 2 selected, selectWithTip(4, tip) fully redraws row 2, removing its check
     * and tip, then payload-rebinds row 4 so it gets the check and shows tip. Selecting the same
     * row again only refreshes its tip.
     */
    public void selectWithTip(int position, String tip) {
        int previousIndex = selectedIndex;
        selectedIndex = position;
        tipText = tip;
        if (previousIndex != position) {
            notifyItemChanged(previousIndex);
        }
        notifyItemChanged(position,"payload");
    }

    public static class TimerViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView subtitleText;
        public TextView endTimeText;
        public ImageView selectIcon;

        public TimerViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.close_time);
            subtitleText = view.findViewById(R.id.close_time_tips);
            endTimeText = view.findViewById(R.id.close_time_end);
            selectIcon = view.findViewById(R.id.iv_select);
        }
    }
}
