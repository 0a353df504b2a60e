/*
 * Shows a list of strings as selectable rows, drawing the row at selectedPosition in highlight
 * colors with a check icon. updateItems swaps the list and the selection together and rebinds
 * everything. A tap reports the row's position and its original string to the listener but does
 * not move the selection, so the caller must call updateItems to change it.
 */
package app.adapter4;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babypro.R;

import java.util.List;

import listener.OnItemClickListener;

public class TextListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<String> items;
    public OnItemClickListener itemClickListener;
    public Context context;
    /**
     * Starts at 0, so the first row is selected until updateItems sets another value; a value
     * outside the list highlights no row.
     */
    public int selectedPosition = 0;

    public TextListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public void updateItems(List<String> newItems, int selectedPosition) {
        this.items = newItems;
        this.selectedPosition = selectedPosition;
        // A full rebind is needed because both the old and the new selected rows change their
        // look.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setCommonOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final TextListAdapter.TextViewHolder itemHolder = (TextListAdapter.TextViewHolder) holder;

        // The text is trimmed only for display; a click still reports the untrimmed string.
        itemHolder.songName.setText(items.get(position).trim());

        // Both branches set all three views, so a recycled row loses the selection look.
        if (selectedPosition == position) {
            itemHolder.songName.setTextColor(Color.parseColor("#4DD0D2"));
            itemHolder.albumName.setTextColor(Color.parseColor("#4DD0D2"));
            itemHolder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            itemHolder.songName.setTextColor(Color.parseColor("#333333"));
            itemHolder.albumName.setTextColor(Color.parseColor("#909090"));
            itemHolder.selectedIcon.setVisibility(View.GONE);
        }

        // A new listener is created on each bind and captures this bind's position and the items
        // list current at click time.
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position, items.get(position));
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.babypro_default_play_item, parent, false);
        return new TextListAdapter.TextViewHolder(view);
    }

    /**
     * Non-static, so each holder keeps a reference to its adapter.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {
        public TextView songName;
        public TextView albumName;
        public ImageView selectedIcon;

        public TextViewHolder(View itemView) {
            super(itemView);
            songName = itemView.findViewById(R.id.song_name);
            albumName = itemView.findViewById(R.id.album_name);
            selectedIcon = itemView.findViewById(R.id.item_selected);
        }
    }
}
