/*
 * Shows share targets, one TextView per entry, picking each entry's top icon by matching the entry
 * string against localized string resources. The context and items are given in the constructor. A
 * caller registers an OnItemClickListener through setCommonOnItemClickListener, and taps on a
 * row's text are passed to it with the row's position. Taps are ignored while no listener is set.
 */
package app.adapter3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.R;

import java.util.List;

import listener.OnItemClickListener;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareViewHolder> {
    /**
     * An entry gets an icon only if it equals one of the matched string resources exactly, in the
     * current locale; a null list shows zero rows.
     */
    public List<String> items;
    public final Context context;

    /**
     * Null until setCommonOnItemClickListener is called; onItemClick checks for null on every tap.
     */
    public OnItemClickListener listener;

    public ShareAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the item the parent's layout params and
        // leaves attaching it to RecyclerView.
        View itemView = LayoutInflater.from(context).inflate(R.layout.view_share_item, parent, false);//加载控件布局
        return new ShareViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(ShareViewHolder holder, int position) {
        // Each branch compares the entry with one resource string, and the first match sets that
        // icon above the text along with the same resource text; for example, an entry equal to
        // share_wechat gets the weixin drawable on top. An entry that matches none of the ten
        // strings leaves the TextView's text and icon as they were.
        if (items.get(position).equals(context.getResources().getString(R.string.share_qq))) {
            ShareViewHolder.getShareText(holder).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.qq), null, null);
            ShareViewHolder.getShareText(holder).setText(context.getResources().getString(R.string.share_qq));
        } else if (items.get(position).equals(context.getResources().getString(R.string.share_qzone))) {
            ShareViewHolder.getShareText(holder).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.qzone), null, null);
            ShareViewHolder.getShareText(holder).setText(context.getResources().getString(R.string.share_qzone));
        } else if (items.get(position).equals(context.getResources().getString(R.string.share_wechat))) {
            ShareViewHolder.getShareText(holder).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.weixin), null, null);
            ShareViewHolder.getShareText(holder).setText(context.getResources().getString(R.string.share_wechat));
        } else if (items.get(position).equals(context.getResources().getString(R.string.share_moment))) {
            ShareViewHolder.getShareText(holder).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.moment), null, null);
            ShareViewHolder.getShareText(holder).setText(context.getResources().getString(R.string.share_moment));
        } else if (items.get(position).equals(context.getResources().getString(R.string.share_sina))) {
            ShareViewHolder.getShareText(holder).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.weibo), null, null);
            ShareViewHolder.getShareText(holder).setText(context.getResources().getString(R.string.share_sina));
        } else if (items.get(position).equals(context.getResources().getString(R.string.share_download))) {
            ShareViewHolder.getShareText(holder).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.download), null, null);
            ShareViewHolder.getShareText(holder).setText(context.getResources().getString(R.string.share_download));
        } else if (items.get(position).equals(context.getResources().getString(R.string.share_system))) {
            ShareViewHolder.getShareText(holder).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.share), null, null);
            ShareViewHolder.getShareText(holder).setText(context.getResources().getString(R.string.share_system));
        } else if (items.get(position).equals(context.getResources().getString(R.string.baby_main_rg_library))) {
            ShareViewHolder.getShareText(holder).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.chair_media), null, null);
            ShareViewHolder.getShareText(holder).setText(context.getResources().getString(R.string.baby_main_rg_library));
        } else if (items.get(position).equals(context.getResources().getString(R.string.look_back_part))) {
            // look_back_part and time_capsule share the chair_part icon.
            ShareViewHolder.getShareText(holder).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.chair_part), null, null);
            ShareViewHolder.getShareText(holder).setText(context.getResources().getString(R.string.look_back_part));
        } else if (items.get(position).equals(context.getResources().getString(R.string.time_capsule))) {
            ShareViewHolder.getShareText(holder).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.chair_part), null, null);
            ShareViewHolder.getShareText(holder).setText(context.getResources().getString(R.string.time_capsule));
        }

        // The listener sits on the TextView, not the whole item view, and the lambda reports
        // position as it was when this row was bound.
        ShareViewHolder.getShareText(holder).setOnClickListener(view -> onItemClick(position, view));
    }


    private void onItemClick(int position, View view) {
        if (listener != null) {
            // The only call passes null as the third argument.
            listener.onItemClick(view, position, null);
        }
    }

    public void setCommonOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Guards against a null list so RecyclerView sees an empty adapter.
        return items == null ? 0 : items.size();
    }


    /**
     * Holds the single TextView that shows both the label and its top icon.
     */
    public static class ShareViewHolder extends RecyclerView.ViewHolder {

        public final TextView shareText;

        public ShareViewHolder(View itemView) {
            super(itemView);

            shareText = itemView.findViewById(R.id.tv_share);
        }

        /**
         * Static accessor used by onBindViewHolder; it returns the same field as holder.shareText.
         */
        public static TextView getShareText(ShareViewHolder viewHolder) {
            return viewHolder.shareText;
        }
    }
}
