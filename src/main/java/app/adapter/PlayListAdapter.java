/*
 * RecyclerView adapter for a list of names: each row shows the trimmed string, and the row at
 * selectedPosition turns its two texts #4DD0D2 and shows the item_selected marker, while other
 * rows use grey texts and hide it. updateItems swaps the list and selection and redraws
 * everything. A click on a row is forwarded to itemClickListener with the view, position and
 * untrimmed string, when a listener is set.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landador.obvera.R;
import listener.OnItemClickListener;

import java.util.List;

/**
 * 播放列表 适配器
 *
 */
public class PlayListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public List<String> items;
    public int selectedPosition = 0;
    public OnItemClickListener itemClickListener;

    public PlayListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Stores the given reference; a position outside 0 to size-1 leaves no row highlighted.
     */
    public void updateItems(List<String> items, int selectedPosition) {
        this.items = items;
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        return items == null ? 0 : items.size();
    }

    public void setCommonOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View item = inflater.inflate(R.layout.baby_default_play_item, parent, false);
        return new ItemViewHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        // Trimming affects only the displayed text; the listener still receives the original
        // string.
        viewHolder.songNameView.setText(items.get(position).trim());

        if (selectedPosition == position) {
                viewHolder.songNameView.setTextColor(Color.parseColor("#4DD0D2"));
                viewHolder.albumNameView.setTextColor(Color.parseColor("#4DD0D2"));
                viewHolder.selectedView.setVisibility(View.VISIBLE);
        } else {//设置其它子项中的字体颜色
                viewHolder.songNameView.setTextColor(Color.parseColor("#333333"));
                viewHolder.albumNameView.setTextColor(Color.parseColor("#909090"));
                viewHolder.selectedView.setVisibility(View.GONE);
        }
        // A new listener is set on each bind, replacing the one left from the view's previous
        // item.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before setCommonOnItemClickListener is called are ignored.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position, items.get(position));
                }
            }
        });
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView songNameView;
        public TextView albumNameView;
        public ImageView selectedView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder so each bind reuses them.
            songNameView = itemView.findViewById(R.id.song_name);
            albumNameView = itemView.findViewById(R.id.album_name);
            selectedView = itemView.findViewById(R.id.item_selected);
        }
    }
}
