/*
 * Builds the editor's bottom menu in code: a vertical layout with a hidden panel above a row of
 * three tabs. The panel holds four horizontal item lists and the filter strength bar, and showTab
 * picks which of them are visible and toggles the panel. Each list is an ItemList adapter that
 * marks the tapped row and routes the item through onItemClick to the single OnClickMenuListener.
 * That listener also gets the filter again when the bar is released. The set*Data methods replace
 * a list's items and its marked index.
 */
package com.bridarex.clips.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.clips.R;
import com.bridarex.clips.bean.ClipBackgroundBean;
import com.bridarex.clips.bean.ClipMusicFilterBean;
import com.bridarex.clips.bean.ClipPagBean;
import com.bridarex.device.openGL.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom menu of the same-style editor: three tabs (template and background, music, filter).
 * Tapping a tab opens its panel above the tabs; tapping an item marks it and reports it. A null
 * item in a list is the "none" entry. The filter panel has a strength bar (0..1).
 */
public class ClipMenuView extends LinearLayout {
    public interface OnClickMenuListener {
        void onPagClick(ClipPagBean item);

        void onMusicClick(ClipMusicFilterBean item);

        void onBackgroundClick(ClipBackgroundBean item);

        void onFilterClick(ClipMusicFilterBean item, float seekValue);
    }

    /**
     * Added first in this vertical layout, so it sits above the tab row; it starts hidden.
     */
    private final LinearLayout panel;
    private final ItemList pagList;
    private final ItemList bgList;
    private final ItemList musicList;
    private final ItemList filterList;
    private final SeekBar filterBar;
    /**
     * The id of the tab whose panel was last opened; it is NO_ID until showTab runs and is not
     * reset when the panel hides.
     */
    private int tabId = View.NO_ID;
    private OnClickMenuListener listener;

    public ClipMenuView(Context context) {
        this(context, null);
    }

    public ClipMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        panel.setVisibility(GONE);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Only the template and background lists get resource ids; the music and filter lists have
        // none.
        pagList = new ItemList(R.id.popup_clip_items_pag);
        bgList = new ItemList(R.id.popup_clip_items_bg);
        musicList = new ItemList(View.NO_ID);
        filterList = new ItemList(View.NO_ID);
        filterBar = new SeekBar(context);
        // The range is 0..100 and starts full, so filterValue is 1.0 until the user moves the bar.
        filterBar.setMax(100);
        filterBar.setProgress(100);
        filterBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A new strength re-applies the filter that is marked, if it is not "none".
                Object item = filterList.selectedItem();
                if (listener != null && item != null) {
                    listener.onFilterClick((ClipMusicFilterBean) item, filterValue());
                }
            }
        });
        // The panel's order from top to bottom is templates, backgrounds, music, strength bar,
        // filters; showTab hides the views that do not belong to the chosen tab.
        for (View view : new View[]{pagList.view, bgList.view, musicList.view, filterBar, filterList.view}) {
            panel.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        LinearLayout tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addTab(tabs, R.id.clip_menu_pag_bg, R.string.clip_same_tab_pag);
        addTab(tabs, R.id.clip_menu_music, R.string.clip_same_tab_music);
        addTab(tabs, R.id.clip_menu_filter, R.string.clip_same_tab_filter);
    }

    private void addTab(LinearLayout tabs, int id, int textRes) {
        TextView tab = new TextView(getContext());
        tab.setId(id);
        tab.setText(textRes);
        tab.setGravity(Gravity.CENTER);
        // The padding is in raw pixels, not dp.
        tab.setPadding(0, 24, 0, 24);
        // showTab compares the tab's own id, so these ids must be the ones showTab checks.
        tab.setOnClickListener(v -> showTab(v.getId()));
        tabs.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /** Opens the panel of a tab (clip_menu_pag_bg, clip_menu_music or clip_menu_filter); the open one closes. */
    public void showTab(int id) {
        // Tapping the tab whose panel is already open closes the panel instead of reopening it.
        if (isPanelShowing() && tabId == id) {
            hidePanel();
            return;
        }
        tabId = id;
        // The template and background lists share one tab and are shown together.
        pagList.view.setVisibility(id == R.id.clip_menu_pag_bg ? VISIBLE : GONE);
        bgList.view.setVisibility(id == R.id.clip_menu_pag_bg ? VISIBLE : GONE);
        musicList.view.setVisibility(id == R.id.clip_menu_music ? VISIBLE : GONE);
        filterList.view.setVisibility(id == R.id.clip_menu_filter ? VISIBLE : GONE);
        filterBar.setVisibility(id == R.id.clip_menu_filter ? VISIBLE : GONE);
        panel.setVisibility(VISIBLE);
    }

    public boolean isPanelShowing() {
        return panel.getVisibility() == VISIBLE;
    }

    public void hidePanel() {
        panel.setVisibility(GONE);
    }

    public void setOnClickMenuListener(OnClickMenuListener listener) {
        this.listener = listener;
    }

    public void setPagBgData(List<ClipPagBean> pags, int pagIndex, List<ClipBackgroundBean> backgrounds, int bgIndex) {
        pagList.setItems(pags, pagIndex);
        bgList.setItems(backgrounds, bgIndex);
    }

    public void setMusicData(List<ClipMusicFilterBean> music, int index) {
        musicList.setItems(music, index);
    }

    public void setFilterData(List<ClipMusicFilterBean> filters, int index) {
        filterList.setItems(filters, index);
    }

    private float filterValue() {
        // E.g. progress 40 of max 100 gives 0.4.
        return filterBar.getProgress() * 1.0f / filterBar.getMax();
    }

    /**
     * Dispatches by list identity. The filter list falls to the last branch, and a null item (the
     * none entry) is passed on as null.
     */
    private void onItemClick(ItemList list, Object item) {
        if (listener == null) return;
        if (list == pagList) {
            listener.onPagClick((ClipPagBean) item);
        } else if (list == bgList) {
            listener.onBackgroundClick((ClipBackgroundBean) item);
        } else if (list == musicList) {
            listener.onMusicClick((ClipMusicFilterBean) item);
        } else {
            listener.onFilterClick((ClipMusicFilterBean) item, filterValue());
        }
    }

    /**
     * Null is the none entry; any item that is not a template or a background is cast to
     * ClipMusicFilterBean.
     */
    private String labelOf(Object item) {
        if (item == null) return getContext().getString(R.string.clip_menu_none);
        if (item instanceof ClipPagBean) return ((ClipPagBean) item).getName();
        if (item instanceof ClipBackgroundBean) return ((ClipBackgroundBean) item).getName();
        return ((ClipMusicFilterBean) item).getSname();
    }

    /** One horizontal row of items with one marked entry (-1: none marked). */
    private class ItemList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final RecyclerView view;
        final List<Object> items = new ArrayList<>();
        int selected = -1;

        ItemList(int id) {
            view = new RecyclerView(getContext());
            view.setId(id);
            view.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            view.setAdapter(this);
        }

        void setItems(List<?> list, int index) {
            items.clear();
            // Copies the given elements, so later changes to the caller's list do not reach the
            // adapter; the index is stored unchecked.
            items.addAll(list);
            selected = index;
            notifyDataSetChanged();
        }

        Object selectedItem() {
            // An index outside the items, such as -1, reads as nothing marked.
            return selected >= 0 && selected < items.size() ? items.get(selected) : null;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            text.setGravity(Gravity.CENTER);
            text.setPadding(24, 24, 24, 24);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // TextView.
            return new RecyclerView.ViewHolder(text) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView text = (TextView) holder.itemView;
            Object item = items.get(position);
            text.setText(labelOf(item));
            text.setSelected(position == selected);
            // A colour background shows its colour; the others show the plain item background.
            if (item instanceof ClipBackgroundBean && ((ClipBackgroundBean) item).getBgType() == Type.BgType.COLOR) {
                text.setBackgroundColor(((ClipBackgroundBean) item).getColor());
            } else {
                text.setBackgroundResource(position == selected ? R.color.clip_menu_selected : R.color.transparent);
            }
            text.setOnClickListener(v -> {
                // Reads the position at click time rather than the bound one, because rows can
                // shift; NO_POSITION means the row no longer has a place in the adapter.
                int pos = holder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                int old = selected;
                selected = pos;
                // Both the old and the new row are rebound so the mark and its background move.
                notifyItemChanged(old);
                notifyItemChanged(pos);
                // Tapping the item that is already marked reports it again.
                onItemClick(this, items.get(pos));
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
