/*
 * Renders a two-level RecyclerView list from the base class's groups and positions: view type 0
 * rows show a group's String header, other rows show one InfoBean child with a thumbnail. Full
 * binds go through onBindViewHolder, which wires the row tag and click listener before
 * bindContentItem, while every bulk refresh here uses notifyItemChanged(i, "payload") and so takes
 * the lighter payload path. Selection mode starts with a caller-owned SparseArray of per-group
 * SparseBooleanArrays and ends with clearSelection. Only children whose permission status is 0 can
 * be selected, and taps are reported through ItemCheckListener while each bean's itemSelected flag
 * is kept alongside.
 */
package com.bridarex.device.adapter;

import android.graphics.BitmapFactory;


import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;

import groupedadapter.GroupedAdapterBase;

import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.device.R;
import com.bridarex.device.bean.BabyMarvellousBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Group headers are Strings and children are InfoBeans; the generic ViewHolder is cast back to
 * TitleViewHolder or ContentViewHolder according to the view type.
 */
public class BabyWonderfulAdapter extends GroupedAdapterBase<String, BabyMarvellousBean.DataBeanX.DataBean.InfoBean, RecyclerView.ViewHolder> {
    /**
     * Used to inflate rows, read the today label, show toasts and as the context for image loading
     * and decryption.
     */
    public final AppCompatActivity activity;
    /**
     * Maps a group index to a SparseBooleanArray of child index to checked; null until
     * enterSelectionMode, and it is the caller's own object, so changes made on either side are
     * shared.
     */
    public SparseArray<SparseBooleanArray> checkedStates;
    /**
     * May be null; without it the header click returns at once and a child click does nothing.
     */
    public ItemCheckListener listener;
    public boolean selectionMode;
    /**
     * Formatted once in the constructor as yyyy-MM-dd in the default locale, so a header must use
     * that exact pattern to be shown as today, and the value is not recomputed while the adapter
     * lives.
     */
    public final String today;

    /**
     * Called once per affected child with the group index, child index, new checked state, the
     * child bean and that group's full child list.
     */
    public interface ItemCheckListener {
         void onChildChecked(View view, int i, int i2, boolean z, BabyMarvellousBean.DataBeanX.DataBean.InfoBean infoBean, List<BabyMarvellousBean.DataBeanX.DataBean.InfoBean> info);
    }

    public BabyWonderfulAdapter(AppCompatActivity appCompatActivity) {
        this.activity = appCompatActivity;
        this.today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }

    public void setItemCheckListener(ItemCheckListener itemCheckListener) {
        this.listener = itemCheckListener;
    }

    /**
     * Full bind; positions with no entry are skipped silently. Child rows get their bean as tag,
     * which the thumbnail callback checks later, and the final setChecked uses the bean's
     * itemSelected, overriding the checkedStates value bindContentItem has just applied.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (this.positions != null && this.positions.get(i) != null) {
            int group = this.positions.get(i).getGroupPosition();
            int child = this.positions.get(i).getChildPosition();
            if (getItemViewType(i) == 0) {
                bindTitleItem(viewHolder, group);
            } else {
                viewHolder.itemView.setTag(this.groups.get(group).getChildren().get(child));
                viewHolder.itemView.setOnClickListener(view -> {
                    onItemClick(group, child, viewHolder, view);
                });
                bindContentItem(viewHolder, group, child);
                // Only the full bind touches these two views, so they keep this state through
                // later payload binds.
                ContentViewHolder.getDurationText((ContentViewHolder) viewHolder).setVisibility(View.GONE);
                ContentViewHolder.getVideoIcon((ContentViewHolder) viewHolder).setVisibility(View.VISIBLE);
                ContentViewHolder.getCheckBox((ContentViewHolder) viewHolder).setChecked(this.groups.get(group).getChildren().get(child).getItemSelected());
            }
        }
    }

    /**
     * Payload bind: it redraws header and content state but keeps the tag, click listener and
     * icons from the last full bind, so here the child checkbox follows checkedStates rather than
     * itemSelected. It expects positions to hold an entry for i.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i, List<Object> list) {
        if (list.isEmpty()) {
            onBindViewHolder(viewHolder, i);
            return;
        }
        int group = this.positions.get(i).getGroupPosition();
        int child = this.positions.get(i).getChildPosition();
        if (getItemViewType(i) == 0) {
            bindTitleItem(viewHolder, group);
        } else {
            bindContentItem(viewHolder, group, child);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Type 0 is the header and any other type inflates the content layout; the no-op listener
        // on daysText is replaced as soon as bindTitleItem runs.
        if (i == 0) {
            TitleViewHolder titleViewHolder = new TitleViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.local_video_item_title, viewGroup, false));
            TitleViewHolder.getDaysText(titleViewHolder).setOnClickListener(view -> {
                ignoreClick(view);
            });
            return titleViewHolder;
        }
        return new ContentViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.local_video_item_content, viewGroup, false));
    }

    public static void ignoreClick(View view) {
    }

    public final void bindTitleItem(RecyclerView.ViewHolder viewHolder, int i) {
        TitleViewHolder titleViewHolder = (TitleViewHolder) viewHolder;
        titleViewHolder.itemView.setTag(this.groups.get(i));
        TitleViewHolder.getTimeText(titleViewHolder).setText(this.groups.get(i).getHeader());
        // Exact string match: a header equal to today's formatted date shows the localized today
        // label instead of the date.
        if (this.today.equals(this.groups.get(i).getHeader())) {
            TitleViewHolder.getTimeText(titleViewHolder).setText(this.activity.getResources().getString(R.string.baby_wonderful_date_today));
        }
        TitleViewHolder.getDaysText(titleViewHolder).setOnClickListener(view -> {
            onHeaderClick(titleViewHolder, i, view);
        });
        boolean z = false;
        if (this.selectionMode) {
            TitleViewHolder.getCheckBox(titleViewHolder).setVisibility(View.VISIBLE);
            // Indexes of the children with permission status 0, the only ones the header checkbox
            // covers; for example statuses 0, 1, 0 give [0, 2].
            List<Integer> buildListOf = new ArrayList<>();
            for (int i2 = 0; i2 < this.groups.get(i).getChildren().size(); i2++) {
                if (this.groups.get(i).getChildren().get(i2).getPermissionStatus() == 0) {
                    buildListOf.add(Integer.valueOf(i2));
                }
            }
            // With no selectable child the header checkbox is hidden, and z stays false because
            // the loop below ends at once.
            if (buildListOf.isEmpty()) {
                TitleViewHolder.getCheckBox(titleViewHolder).setVisibility(View.GONE);
            }
            // If checkedStates or this group's entry is missing, z stays false; child keys that
            // were never stored read as false.
            if (this.checkedStates != null && this.checkedStates.get(i) != null) {
                int i3 = 0;
                boolean allChecked = false;
                // The header stays unchecked as soon as one selectable child is not checked
                while (true) {
                    if (i3 >= buildListOf.size()) {
                        z = allChecked;
                        break;
                    }
                    if (!this.checkedStates.get(i).get(buildListOf.get(i3).intValue())) {
                        TitleViewHolder.getCheckBox(titleViewHolder).post(() -> {
                            uncheckHeaderBox(titleViewHolder);
                        });
                        break;
                    }
                    // This counts stored keys, not true ones: with selectable [0, 2] and stored
                    // {0:true, 2:true} the sizes match and the header is checked, but one extra
                    // stored key such as 5:false makes the sizes 3 and 2, so the loop ends with z
                    // false.
                    if (this.checkedStates.get(i).size() == buildListOf.size()) {
                        TitleViewHolder.getCheckBox(titleViewHolder).post(() -> {
                            checkHeaderBox(titleViewHolder);
                        });
                        allChecked = true;
                    }
                    i3++;
                }
            }
        } else {
            TitleViewHolder.getCheckBox(titleViewHolder).setVisibility(View.GONE);
        }
        // Applies the result now; any posted call above sets the same value again on a later pass
        // of the view's message queue.
        TitleViewHolder.getCheckBox(titleViewHolder).setChecked(z);
    }

    public static void uncheckHeaderBox(TitleViewHolder titleViewHolder) {
        TitleViewHolder.getCheckBox(titleViewHolder).setChecked(false);
    }

    public static void checkHeaderBox(TitleViewHolder titleViewHolder) {
        TitleViewHolder.getCheckBox(titleViewHolder).setChecked(true);
    }

    /**
     * In selection mode a header tap flips the header checkbox, copies the new state into every
     * selectable child's itemSelected and calls the listener once per such child. checkedStates is
     * not written here, and child rows redraw only on a later bind.
     */
    public final void onHeaderClick(TitleViewHolder titleViewHolder, int i, View view) {
        if (this.listener == null || !this.selectionMode) {
            return;
        }
        TitleViewHolder.getCheckBox(titleViewHolder).setChecked(!TitleViewHolder.getCheckBox(titleViewHolder).isChecked());
        boolean isChecked = TitleViewHolder.getCheckBox(titleViewHolder).isChecked();
        for (int i2 = 0; i2 < this.groups.get(i).getChildren().size(); i2++) {
            BabyMarvellousBean.DataBeanX.DataBean.InfoBean info = this.groups.get(i).getChildren().get(i2);
            if (info.getPermissionStatus() == 0) {
                info.setItemSelected(isChecked);
                this.listener.onChildChecked(view, i, i2, isChecked, info, this.groups.get(i).getChildren());
            }
        }
    }

    /**
     * In selection mode only selectable children toggle and report their new state, while other
     * children show a toast and stay unchanged. Outside selection mode each tap is reported with
     * checked false.
     */
    public final void onItemClick(int i, int i2, RecyclerView.ViewHolder viewHolder, View view) {
        if (this.listener != null) {
            if (this.selectionMode) {
                if (this.groups.get(i).getChildren().get(i2).getPermissionStatus() == 0) {
                    ContentViewHolder contentViewHolder = (ContentViewHolder) viewHolder;
                    ContentViewHolder.getCheckBox(contentViewHolder).setChecked(!ContentViewHolder.getCheckBox(contentViewHolder).isChecked());
                    boolean isChecked = ContentViewHolder.getCheckBox(contentViewHolder).isChecked();
                    BabyMarvellousBean.DataBeanX.DataBean.InfoBean info = this.groups.get(i).getChildren().get(i2);
                    info.setItemSelected(isChecked);
                    this.listener.onChildChecked(view, i, i2, isChecked, info, this.groups.get(i).getChildren());
                    return;
                }
                ToastUtil.show(this.activity, "此视频为分享设备视频\n不可进行批量操作");
                return;
            }
            this.listener.onChildChecked(view, i, i2, false, this.groups.get(i).getChildren().get(i2), this.groups.get(i).getChildren());
        }
    }

    public final void bindContentItem(RecyclerView.ViewHolder viewHolder, int i, int i2) {
        final ContentViewHolder contentViewHolder = (ContentViewHolder) viewHolder;
        final ImageView thumbnail2 = ContentViewHolder.getThumbnail2(contentViewHolder);
        final String thumbnail = this.groups.get(i).getChildren().get(i2).getThumbnail();
        if (!TextUtils.isEmpty(thumbnail)) {
            // A thumbnail containing ".jpg" is handed to SimFileUtils to be decrypted, and the
            // result arrives through loadImage. Any other string is decoded directly as bitmap
            // data. An empty thumbnail shows the default drawable.
            if (thumbnail.contains(".jpg")) {
                final BabyMarvellousBean.DataBeanX.DataBean.InfoBean bean = this.groups.get(i).getChildren().get(i2);
                // The callback compares the row's current tag with the bean captured here; if the
                // holder was rebound to another child in the meantime, the result is dropped so a
                // late image does not land on the wrong row.
                SimFileUtils.setImageDecrypt(this.activity, AppConstants.IMAGE_DIR, this.groups.get(i).getChildren().get(i2).getDeviceId(), thumbnail, this.groups.get(i).getChildren().get(i2).getSecretName(), url -> {
                    return contentViewHolder.itemView.getTag() == bean ? loadImage(thumbnail2, url) : kotlin.Unit.INSTANCE;
                });
            } else {
                // BitmapFactory.decodeFile returns null when it cannot decode the path, which
                // leaves the view with no image.
                ContentViewHolder.getThumbnail2(contentViewHolder).setImageBitmap(BitmapFactory.decodeFile(thumbnail));
            }
        } else {
            loadImage(thumbnail2, "");
        }
        if (this.selectionMode) {
            if (this.groups.get(i).getChildren().get(i2).getPermissionStatus() == 0) {
                ContentViewHolder.getCheckBackground(contentViewHolder).setVisibility(View.GONE);
                ContentViewHolder.getCheckBox(contentViewHolder).setVisibility(View.VISIBLE);
                // False when checkedStates or the group entry is missing, or when the child key
                // was never stored.
                ContentViewHolder.getCheckBox(contentViewHolder).setChecked(this.checkedStates != null && this.checkedStates.get(i) != null && this.checkedStates.get(i).get(i2));
                return;
            } else {
                // Non-selectable children get the background overlay instead of a checkbox.
                ContentViewHolder.getCheckBox(contentViewHolder).setVisibility(View.GONE);
                ContentViewHolder.getCheckBackground(contentViewHolder).setVisibility(View.VISIBLE);
                return;
            }
        }
        ContentViewHolder.getCheckBox(contentViewHolder).setVisibility(View.GONE);
        ContentViewHolder.getCheckBackground(contentViewHolder).setVisibility(View.GONE);
    }

    /**
     * Returns kotlin.Unit so it can serve as the decrypt callback's result. Paths containing .jpg
     * go to Glide as a location, other paths are decoded here and passed as a Bitmap, and an empty
     * value shows the default drawable, which is also the placeholder in every case.
     */
    public final kotlin.Unit loadImage(ImageView imageView, String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.contains(".jpg")) {
                GlideImageLoader.loadImage(this.activity, url, R.drawable.baby_wonderful_default, imageView);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(url);
                GlideImageLoader.loadImage(this.activity, bitmap, R.drawable.baby_wonderful_default, imageView);
            }
        } else {
            GlideImageLoader.loadImage(this.activity, R.drawable.baby_wonderful_default, R.drawable.baby_wonderful_default, imageView);
        }
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Rebinds every position through the payload path, so tags, click listeners and icons from the
     * full bind are kept.
     */
    public void refreshAll() {
        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i, "payload");
        }
    }

    /**
     * Keeps the caller's array by reference rather than a copy, then rebinds all rows so the
     * checkboxes and overlays appear.
     */
    public void enterSelectionMode(SparseArray<SparseBooleanArray> sparseArray) {
        this.checkedStates = sparseArray;
        this.selectionMode = true;
        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i, "payload");
        }
    }

    /**
     * Walks every adapter position, headers included, and looks each one up by its group and child
     * pair; a row counts only if that key is stored as true.
     */
    public int getCheckedCount() {
        int i = 0;
        for (int i2 = 0; i2 < getItemCount(); i2++) {
            int group = this.positions.get(i2).getGroupPosition();
            int child = this.positions.get(i2).getChildPosition();
            if (this.checkedStates != null && this.checkedStates.get(group) != null && this.checkedStates.get(group).get(child)) {
                i++;
            }
        }
        return i;
    }

    /**
     * Empties the shared array in place, so the caller's reference sees it empty too, resets every
     * bean's itemSelected, leaves selection mode and rebinds all rows so the checkboxes and
     * overlays hide.
     */
    public void clearSelection() {
        if (this.checkedStates != null) {
            this.checkedStates.clear();
        }
        if (this.groups != null) {
            for (int g = 0; g < this.groups.size(); g++) {
                for (BabyMarvellousBean.DataBeanX.DataBean.InfoBean info : this.groups.get(g).getChildren()) {
                    info.setItemSelected(false);
                }
            }
        }
        this.selectionMode = false;
        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i, "payload");
        }
    }

    /**
     * Holds the header row's views: the header text, the tappable days text and the group
     * checkbox.
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox checkBox;
        public final TextView daysText;
        public final TextView timeText;

        public TitleViewHolder(View view) {
            super(view);
            this.timeText = (TextView) view.findViewById(R.id.timeTV);
            this.daysText = (TextView) view.findViewById(R.id.days_textView);
            this.checkBox = (CheckBox) view.findViewById(R.id.days_checkbox);
        }

        public static TextView getTimeText(TitleViewHolder titleViewHolder) {
            return titleViewHolder.timeText;
        }

        public static TextView getDaysText(TitleViewHolder titleViewHolder) {
            return titleViewHolder.daysText;
        }

        public static CheckBox getCheckBox(TitleViewHolder titleViewHolder) {
            return titleViewHolder.checkBox;
        }
    }

    /**
     * Holds the child row's views; durationText and videoIcon are set only by the full bind.
     */
    public static class ContentViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox checkBox;
        public final ImageView checkBackground;
        public final TextView durationText;
        public final ImageView thumbnail;
        public final ImageView videoIcon;

        public ContentViewHolder(View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.image);
            this.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            this.durationText = (TextView) view.findViewById(R.id.videoDuration);
            this.videoIcon = (ImageView) view.findViewById(R.id.video);
            this.checkBackground = (ImageView) view.findViewById(R.id.checkBackground);
        }

        public static ImageView getThumbnail2(ContentViewHolder contentViewHolder) {
            return contentViewHolder.thumbnail;
        }

        public static CheckBox getCheckBox(ContentViewHolder contentViewHolder) {
            return contentViewHolder.checkBox;
        }

        public static TextView getDurationText(ContentViewHolder contentViewHolder) {
            return contentViewHolder.durationText;
        }

        public static ImageView getVideoIcon(ContentViewHolder contentViewHolder) {
            return contentViewHolder.videoIcon;
        }

        public static ImageView getCheckBackground(ContentViewHolder contentViewHolder) {
            return contentViewHolder.checkBackground;
        }
    }
}
