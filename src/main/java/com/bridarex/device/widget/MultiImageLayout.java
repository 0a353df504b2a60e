/*
 * Shows a list of clip items as image cards inside this scroll view, in one of two modes. The home
 * mode shows up to three fixed cards. The full mode shows three fixed cards plus a three-column
 * grid for the rest, up to maxCount. Both setters store the data and rebuild the single child view
 * through updateView. bindCards wires the fixed cards and starts an async thumbnail load per card.
 * Each load result is posted through the handler, which looks up the card's cover in coverViews by
 * item index and draws it. Grid clicks are shifted by the number of fixed cards, so the listener
 * always gets an index into items.
 */
package com.bridarex.device.widget;

import android.graphics.BitmapFactory;


import com.bridarex.baselib.util.GlideImageLoader;

import com.bridarex.baselib.util.ScreenUtils;

import com.blankj.utilcode.util.ResourceUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.device.R;
import com.bridarex.device.adapter.MultiImageAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.Unit;
import config.PathConfig;
import decoration.SpaceItemDecoration;
import recycler.ClickableAdapter;

public class MultiImageLayout extends NestedScrollView {
    /**
     * The message "what" code for a finished thumbnail load; handleMessage ignores any other code.
     */
    private static final int MSG_IMAGE_RESULT = 10000;

    // data
    public List<DayClipsDetailsBean> items;
    /**
     * Caps the total number of items shown in full mode. Only setImageViewData changes it, so the
     * home setter keeps whatever value was set before.
     */
    public int maxCount = 9;
    public boolean fromHome;
    public boolean showLikeButton;
    public float imageRatio;

    public Context context;
    public OnImageItemListener listener;

    /**
     * Maps an item index to its fixed card's cover view, so a thumbnail result that arrives later
     * can find where to draw. Only fixed cards are registered here; grid images are left to
     * MultiImageAdapter.
     */
    public final Map<Integer, ImageView> coverViews = new HashMap<>();
    public final Handler handler;
    private volatile int bindGeneration;

    public interface OnImageItemListener {
        void onItemLikeClick(DayClipsDetailsBean item, boolean hasVideo, int index, boolean liked);
        void onItemClick(DayClipsDetailsBean item, boolean hasVideo, int index);
    }

    public MultiImageLayout(Context c) { this(c, null); }
    public MultiImageLayout(Context c, AttributeSet a) { this(c, a, 0); }
    public MultiImageLayout(Context c, AttributeSet a, int d) {
        super(c, a, d);
        // Handler(Callback) binds to the looper of the thread that builds the view, so cover
        // updates posted by sendImageMessage run on that thread.
        handler = new Handler(this::handleMessage);
        context = c;
    }

    public void setImageViewData(boolean showLikeButton, float imageRatio,
                                 List<DayClipsDetailsBean> items, int maxCount, OnImageItemListener listener) {
        this.items = items;
        this.fromHome = false;
        this.showLikeButton = showLikeButton;
        this.imageRatio = imageRatio;
        this.maxCount = maxCount;
        this.listener = listener;
        updateView();
    }

    public void setImageViewDataFromHome(boolean showLikeButton, float imageRatio,
                                         List<DayClipsDetailsBean> items, OnImageItemListener listener) {
        this.items = items;
        this.fromHome = true;
        this.showLikeButton = showLikeButton;
        this.imageRatio = imageRatio;
        this.listener = listener;
        updateView();
    }

    private void updateView() {
        if (fromHome) inflateFromHome();
        else inflateFull();
    }

    // ===== shared: bind cover, play, like, clicks =====
    public final void bindCards(List<CardView> cards) {
        // Cleared first so covers from a previous binding are not reused. The early return still
        // leaves the map empty.
        coverViews.clear();
        bindGeneration++;
        handler.removeMessages(MSG_IMAGE_RESULT);
        final int generation = bindGeneration;
        if (items == null || items.size() == 0) return;

        // Card i is bound to items.get(i), so the caller must pass no more cards than there are
        // items.
        for (int i = 0; i < cards.size(); i++) {
            final int index = i;
            CardView card = cards.get(i);
            ImageView ivCover = card.findViewById(R.id.iv_cover);
            ImageView ivPlay = card.findViewById(R.id.iv_play);
            ImageView ivLiked = card.findViewById(R.id.iv_liked);

            boolean hasVideo = !TextUtils.isEmpty(items.get(index).getVideo());
            ivPlay.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
            ivLiked.setVisibility(showLikeButton ? View.VISIBLE : View.GONE);

            // A status of "1" shows the selected like icon; any other value, including null, shows
            // the unselected one.
            if ("1".equals(items.get(index).getStatus())) {
                ivLiked.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
            } else {
                ivLiked.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
            }

            // index and hasVideo are captured per card, so each click reports the item it was
            // bound to.
            ivLiked.setOnClickListener(v -> onLikeClick(index, hasVideo, v));
            card.setOnClickListener(v -> onCardClick(index, hasVideo, v));

            coverViews.put(index, ivCover);
            // The thumbnail is fetched asynchronously; the callback receives a path string and
            // hands it to onCoverLoaded with this card's index.
            SimFileUtils.setImageDecrypt(context, PathConfig.THUMBNAIL_DIR, items.get(index).getDeviceId(), items.get(index).getThumbnail(),items.get(index).getSecretName(), s -> generation == bindGeneration ? onCoverLoaded(index, s) : Unit.INSTANCE);
        }
    }

    public final void setupRecycler(RecyclerView rv, List<CardView> cards, int totalCount) {
        // The grid takes the items after the fixed cards, up to maxCount or the total if that is
        // smaller. For example, with 12 items, 3 cards and maxCount 9, it takes items 3 to 8, six
        // tiles. With 3 items it gets subList(3, 3), which is empty.
        List<DayClipsDetailsBean> gridItems =
                (totalCount > maxCount) ? items.subList(cards.size(), maxCount) : items.subList(cards.size(), totalCount);

        GridLayoutManager m = new GridLayoutManager(context, 3);
        rv.setLayoutManager(m);
        // The RecyclerView comes fresh from each inflateFull call, so this decoration (8dp each
        // way) is added once per view and does not stack.
        rv.addItemDecoration(new SpaceItemDecoration(ScreenUtils.dpToPx(context, 8.0F), ScreenUtils.dpToPx(context, 8.0F)));

        ClickableAdapter adapter = new MultiImageAdapter(showLikeButton, imageRatio, gridItems, m);
        // Adapter positions count from the start of gridItems; the handlers add cards.size() to
        // turn them back into indexes into items.
        adapter.setOnItemChildClickListener((clickedAdapter, v, pos) -> onChildClick(cards, clickedAdapter, v, pos));
        adapter.setOnItemClickListener((clickedAdapter, v, pos) -> onChildItemClick(cards, clickedAdapter, v, pos));
        rv.setAdapter(adapter);
    }

    // ===== from home =====
    public final void inflateFromHome() {
        List<CardView> cards = new ArrayList<>();
        // Home mode never shows more than three items, whatever the list size; maxCount plays no
        // part here.
        int count = Math.min(items.size(), 3);
        View inflated = null;

        switch (count) {
            case 3:
                inflated = View.inflate(context, R.layout.multi_image_layout_from_home_3, null);
                cards.add(inflated.findViewById(R.id.item_1));
                cards.add(inflated.findViewById(R.id.item_2));
                cards.add(inflated.findViewById(R.id.item_3));
                break;
            case 2:
                inflated = View.inflate(context, R.layout.multi_image_layout_from_home_2, null);
                cards.add(inflated.findViewById(R.id.item_1));
                cards.add(inflated.findViewById(R.id.item_2));
                break;
            case 1:
                inflated = View.inflate(context, R.layout.multi_image_layout_from_home_1, null);
                cards.add(inflated.findViewById(R.id.item_1));
                break;
            default:
                // 0: 不填充
                break;
        }

        // With no items, nothing is inflated and the current child is left as it was. Otherwise
        // the old child is removed first, because NestedScrollView accepts only one direct child.
        if (inflated != null) {
            bindCards(cards);
            removeAllViews();
            addView(inflated);
        }
    }

    // ===== full（3 固定 + RecyclerView 剩余）=====
    public final void inflateFull() {
        View root = View.inflate(context, R.layout.multi_image_layout, null);
        CardView card1 = root.findViewById(R.id.item_1);
        CardView card2 = root.findViewById(R.id.item_2);
        CardView card3 = root.findViewById(R.id.item_3);
        RecyclerView rv = root.findViewById(R.id.recyclerView);

        List<CardView> cards = new ArrayList<>();
        // Unlike home mode, the full count is kept; it picks the card layout and is passed on to
        // setupRecycler.
        int count = items.size();

        // An empty list keeps the previous content on screen.
        if (count > 0) {
            switch (count) {
                case 3:
                    card1.setVisibility(View.VISIBLE);
                    card2.setVisibility(View.VISIBLE);
                    card3.setVisibility(View.VISIBLE);
                    rv.setVisibility(View.GONE);
                    cards.add(card1);
                    cards.add(card2);
                    cards.add(card3);
                    break;
                case 2:
                    card1.setVisibility(View.VISIBLE);
                    card2.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the empty slots taking space, so the shown
                    // cards keep the same width as in the three-card row.
                    card3.setVisibility(View.INVISIBLE);
                    rv.setVisibility(View.GONE);
                    cards.add(card1);
                    cards.add(card2);
                    break;
                case 1:
                    card1.setVisibility(View.VISIBLE);
                    card2.setVisibility(View.INVISIBLE);
                    card3.setVisibility(View.INVISIBLE);
                    rv.setVisibility(View.GONE);
                    cards.add(card1);
                    break;
                default:
                    // Four or more items: all three cards plus the grid, which holds item 3
                    // onward.
                    card1.setVisibility(View.VISIBLE);
                    card2.setVisibility(View.VISIBLE);
                    card3.setVisibility(View.VISIBLE);
                    rv.setVisibility(View.VISIBLE);
                    cards.add(card1);
                    cards.add(card2);
                    cards.add(card3);
                    break;
            }

            bindCards(cards);
            // This runs for every count. With one to three items the grid is hidden and its
            // sublist is empty, since cards.size() equals count.
            setupRecycler(rv, cards, count);

            removeAllViews();
            addView(root);
        }
    }

    // ===== events =====
    public final void onLikeClick(int index, boolean hasVideo, View v) {
        if (listener != null && index < items.size()) {
            DayClipsDetailsBean item = items.get(index);
            // The last argument is true only when the item's status is exactly "2".
            listener.onItemLikeClick(item, hasVideo, index, "2".equals(item.getStatus()));
        }
    }

    public final void onCardClick(int index, boolean hasVideo, View v) {
        if (listener != null && index < items.size()) listener.onItemClick(items.get(index), hasVideo, index);
    }

    /**
     * May be called once per card as loads finish. The image path is posted to the handler rather
     * than applied here. The size check skips the write when items no longer reaches this index.
     * Returns Unit.INSTANCE because the loader's callback type requires a value.
     */
    public final Unit onCoverLoaded(int index, String original) {
        sendImageMessage(index, original);
        String analysis = SimFileUtils.readHeaderBase64(original);
        if (items.size() > index) items.get(index).setPraiseAnalysis(analysis);
        return Unit.INSTANCE;
    }

    public final void onChildClick(List<CardView> cards, ClickableAdapter a, View v, int pos) {
        if (listener != null) {
            // Shifts a grid position to its item index. For example, grid position 0 with three
            // fixed cards becomes item 3.
            pos += cards.size();
            DayClipsDetailsBean item = items.get(pos);
            boolean hasVideo = !TextUtils.isEmpty(item.getVideo());
            listener.onItemLikeClick(item, hasVideo, pos, "2".equals(item.getStatus()));
        }
    }

    public final void onChildItemClick(List<CardView> cards, ClickableAdapter a, View v, int pos) {
        if (listener != null) {
            pos += cards.size();
            DayClipsDetailsBean item = items.get(pos);
            boolean hasVideo = !TextUtils.isEmpty(item.getVideo());
            listener.onItemClick(item, hasVideo, pos);
        }
    }

    // ===== image message =====
    public final boolean handleMessage(Message msg) {
        // msg.arg1 carries the item index set in sendImageMessage. A missing view, for example
        // after the map was cleared on rebinding, drops the message.
        if (msg.what == MSG_IMAGE_RESULT && coverViews != null) {
            ImageView iv = coverViews.get(msg.arg1);
            if (iv != null) {
                try {
                    Bundle data = msg.getData();
                    String path = data.getString("uri");
                    if (!TextUtils.isEmpty(path)) {
                        // Paths containing ".jpg" are handed to ImageLoader by path. Any other
                        // file is first decoded into a Bitmap by BitmapFactory. An empty path shows
                        // the default cover.
                        if (path.contains(".jpg")) {
                            GlideImageLoader.loadImage(context, path, R.drawable.baby_wonderful_default, iv);
                        } else {
                            Bitmap bm = BitmapFactory.decodeFile(path);
                            GlideImageLoader.loadImage(context, bm, R.drawable.baby_wonderful_default, iv);
                        }
                    } else {
                        GlideImageLoader.loadImage(context, R.drawable.baby_wonderful_default,
                                R.drawable.baby_wonderful_default, iv);
                    }
                } catch (IllegalArgumentException | NullPointerException e) {
                    // Load failures of these two types are only logged; the cover keeps whatever
                    // it showed before.
                    e.printStackTrace();
                }
            }
        }
        // Returning false lets the Handler go on to its own handleMessage as well.
        return false;
    }

    public final void sendImageMessage(int arg1, String path) {
        // The index travels in arg1 and the path in the bundle under "uri", the key handleMessage
        // reads back.
        Message m = new Message();
        m.what = MSG_IMAGE_RESULT;
        m.arg1 = arg1;
        Bundle b = new Bundle();
        b.putString("uri", path);
        m.setData(b);
        handler.sendMessage(m);
    }
}
