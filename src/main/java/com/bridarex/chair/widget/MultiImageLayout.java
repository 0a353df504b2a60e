package com.bridarex.chair.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.util.BitmapUtil;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.blankj.utilcode.util.ResourceUtils;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.chair.R;

import app.chair.adapter.MultiImageAdapter;
import app.config.AppConstants;
import ui.common.SpacingItemDecoration;
import com.chad.library.adapter.base.BaseQuickAdapter;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * A reusable custom layout for displaying multiple media (image/video) items.
 * <p>
 * The layout supports two main modes:
 * <ul>
 *   <li><b>Home mode</b> — static layouts (1–3 items)</li>
 *   <li><b>Grid mode</b> — flexible layout using RecyclerView (3-column grid)</li>
 * </ul>
 *
 * Developers can bind data using {@link #setImageViewData} or
 * {@link #setImageViewDataFromHome}, and receive user interaction
 * callbacks through {@link OnItemActionListener}.
 */
public class MultiImageLayout extends NestedScrollView {

    public final Context context;

    // View state variables
    public boolean showLike;
    public boolean fromHome;
    /**
     * Only the grid adapter receives this. The home layouts never read it.
     */
    public float ratio;
    /**
     * Grid mode caps the displayed items at this count, previews included. Home mode never reads
     * it.
     */
    public int maxCount = 9;

    /**
     * Must be non-null before refresh, because both inflate paths read its size.
     */
    public List<DayClipsDetailsBean> dataList;

    public OnItemActionListener listener;

    /**
     * Constructor for programmatic instantiation.
     *
     * @param context Context used to inflate layouts and access drawables
     */
    public MultiImageLayout(Context context) {
        this(context, null);
    }

    /**
     * Constructor used when instantiated from XML.
     *
     * @param context Context
     * @param attrs AttributeSet from XML
     */
    public MultiImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor with a default style attribute.
     *
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr default style attribute
     */
    public MultiImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Internal method to refresh view layout depending on {@link #fromHome} state.
     */
    private void refresh() {
        // Each refresh inflates a fresh layout and swaps it in, so nothing from an earlier layout,
        // including item decorations, carries over.
        if (fromHome) {
            inflateFromHome();
        } else {
            inflateGrid();
        }
    }

    /**
     * Loads and binds data into each {@link CardView} item.
     * Handles video/play icon visibility, liked status, encryption retrieval, and click listeners.
     */
    public final void bindItems(List<CardView> listItems) {
        if (dataList != null && !dataList.isEmpty()) {
            // Reads dataList at each card's index, so dataList must hold at least as many items as
            // there are cards. Both callers pass at most min(size, 3) cards.
            for (int index = 0; index < listItems.size(); index++) {
                final DayClipsDetailsBean bean = dataList.get(index);
                // The index is copied into a final local for the click and load lambdas.
                final int dataIndex = index;

                final CardView item = listItems.get(index);
                final ImageView ivCover = item.findViewById(R.id.iv_cover);
                final ImageView ivPlay = item.findViewById(R.id.iv_play);
                final ImageView ivLiked = item.findViewById(R.id.iv_liked);

                final boolean isVideo = !TextUtils.isEmpty(bean.getVideo());

                // Show play icon if the content is a video
                ivPlay.setVisibility(isVideo ? View.VISIBLE : View.GONE);

                // Toggle liked icon visibility
                ivLiked.setVisibility(showLike ? View.VISIBLE : View.GONE);

                // Liked state handling
                if ("1".equals(bean.getStatus())) {
                    // Only status "1" shows the selected icon. Any other value, including null,
                    // shows the unselected one.
                    ivLiked.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
                } else {
                    ivLiked.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
                }

                // Event listeners
                ivLiked.setOnClickListener(v -> onItemLikeClick(bean, isVideo, dataIndex, v));
                item.setOnClickListener(v -> onItemContentClick(bean, isVideo, dataIndex, v));

                // Encrypted image loading
                SimFileUtils.setImageDecrypt(context,
                        AppConstants.BABY_LIKE_DIR_CACHE_PRIVATE,
                        bean.getDeviceId(),
                        bean.getThumbnail(),
                        bean.getSecretName(),
                        filePath -> loadCover(ivCover, dataIndex, bean, filePath));
            }
        }
    }

    /**
     * Initializes a {@link RecyclerView} grid for the items beyond the first three.
     * Uses a {@link SpacingItemDecoration} for margins.
     *
     * @param recycleView the RecyclerView instance in XML
     * @param itemList the list of pre-displayed preview views
     * @param listSize total number of media items
     */
    public final void setupRecycler(RecyclerView recycleView, List<CardView> itemList, final int listSize) {
        List<DayClipsDetailsBean> clipsList;

        // Keep list within maximum count
        if (listSize > maxCount) {
            // The grid takes the items after the previews up to maxCount, e.g. 12 items with 3
            // previews and a maxCount of 9 give indices 3 to 8. A maxCount below the preview count
            // makes subList throw.
            clipsList = dataList.subList(itemList.size(), maxCount);
        } else {
            // E.g. 7 items give indices 3 to 6, and with three or fewer items the range is empty.
            // subList is a view of dataList, so its behaviour is undefined if dataList is
            // structurally changed afterwards.
            clipsList = dataList.subList(itemList.size(), listSize);
        }

        // Grid setup
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        recycleView.setLayoutManager(gridLayoutManager);
        // The RecyclerView is freshly inflated on every refresh, so decorations do not stack up.
        recycleView.addItemDecoration(new SpacingItemDecoration(
                ScreenUtils.dpToPx(context, 8f),
                ScreenUtils.dpToPx(context, 8f)
        ));

        // Recycler adapter
        final BaseQuickAdapter adapter =
                new MultiImageAdapter(showLike, ratio, clipsList, gridLayoutManager);

        // Adapter positions are relative to the grid. The handlers add the preview count to reach
        // the dataList index.
        adapter.setOnItemChildClickListener((ad, childView, position) ->
                onGridChildClick(itemList, ad, childView, position));

        adapter.setOnItemClickListener((ad, childView, position) ->
                onGridItemClick(itemList, ad, childView, position));

        recycleView.setAdapter(adapter);
    }

    /**
     * Inflates a home layout when {@link #fromHome} is true.
     * Supports 1–3 items only.
     */
    public final void inflateFromHome() {
        View listView = null;
        List<CardView> listItem = new ArrayList<>();
        // Capped at three. An empty list matches no case, leaves listView null and keeps the
        // current child.
        switch (Math.min(dataList.size(), 3)) {
            case 1:
                // Single item layout
                listView = View.inflate(context, R.layout.multi_image_layout_from_home_1, null);
                listItem.add(listView.findViewById(R.id.item_1));
                break;

            case 2:
                // Two-item layout
                listView = View.inflate(context, R.layout.multi_image_layout_from_home_2, null);
                listItem.add(listView.findViewById(R.id.item_1));
                listItem.add(listView.findViewById(R.id.item_2));
                break;

            case 3:
                // Three-item layout
                listView = View.inflate(context, R.layout.multi_image_layout_from_home_3, null);
                listItem.add(listView.findViewById(R.id.item_1));
                listItem.add(listView.findViewById(R.id.item_2));
                listItem.add(listView.findViewById(R.id.item_3));
                break;
        }

        if (listView != null) {
            // Bind the data to preview widgets
            bindItems(listItem);

            // Replace existing views with the new one
            this.removeAllViews();
            // Adding a second direct child to a NestedScrollView throws, hence the removal just
            // before.
            this.addView(listView);
        }
    }

    /**
     * Inflates the grid layout (used outside home mode).
     * Adjusts visibility to the number of items:
     * <ul>
     *   <li>1–2 items → only those items visible</li>
     *   <li>3 items → Three visible, grid hidden</li>
     *   <li>4+ items → Three + RecyclerView grid</li>
     * </ul>
     */
    public final void inflateGrid() {
        final View listView = View.inflate(context, R.layout.multi_image_layout, null);

        final CardView item1 = listView.findViewById(R.id.item_1);
        final CardView item2 = listView.findViewById(R.id.item_2);
        final CardView item3 = listView.findViewById(R.id.item_3);
        final RecyclerView recyclerView = listView.findViewById(R.id.recyclerView);
        final List<CardView> listItem = new ArrayList<>();

        // Adjust visibility based on number of items
        final int listSize = dataList.size();
        // An empty list leaves the current child in place.
        if (listSize > 0) {
            switch (listSize) {
                case 1:
                    item1.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the unused slots' layout space, so the
                    // visible items keep their size.
                    item2.setVisibility(View.INVISIBLE);
                    item3.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    listItem.add(item1);
                    break;
                case 2:
                    item1.setVisibility(View.VISIBLE);
                    item2.setVisibility(View.VISIBLE);
                    item3.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    listItem.add(item1);
                    listItem.add(item2);
                    break;
                case 3: {
                    item1.setVisibility(View.VISIBLE);
                    item2.setVisibility(View.VISIBLE);
                    item3.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    listItem.add(item1);
                    listItem.add(item2);
                    listItem.add(item3);
                    break;
                }
                // Four or more: three previews plus the grid for the rest.
                default: {
                    item1.setVisibility(View.VISIBLE);
                    item2.setVisibility(View.VISIBLE);
                    item3.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    listItem.add(item1);
                    listItem.add(item2);
                    listItem.add(item3);
                    break;
                }
            }

            // Bind data to previews
            bindItems(listItem);

            // Setup recycler for the items beyond the previews
            setupRecycler(recyclerView, listItem, listSize);

            // Replace existing layout
            this.removeAllViews();
            // A NestedScrollView holds a single direct child, hence the removal just before.
            this.addView(listView);
        }
    }

    // region ------------------ Click Handling ------------------

    /**
     * Called when a "like" icon is clicked for an item.
     */
    public final void onItemLikeClick(DayClipsDetailsBean vlogModel, boolean isVideo, int adapterPosition, View v) {
        if (listener != null) {
            // The flag passed is true only when the status is "2".
            listener.onLikeClick(vlogModel, isVideo, adapterPosition, "2".equals(vlogModel.getStatus()));
        }
    }

    /**
     * Called when the main content (image/video) is clicked.
     */
    public final void onItemContentClick(DayClipsDetailsBean vlogModel, boolean isVideo, int adapterPosition, View v) {
        if (listener != null) {
            listener.onItemClick(vlogModel, isVideo, adapterPosition);
        }
    }

    /**
     * Callback triggered after the thumbnail file is retrieved.
     * Loads the image into the cover view and stores metadata read from the file.
     */
    public final Unit loadCover(final ImageView ivCover, final int adapterPosition, final DayClipsDetailsBean vlogModel, final String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            // Any path containing ".jpg" is loaded by path. Other paths are decoded to a Bitmap
            // first.
            if (filePath.contains(".jpg")) {
                GlideImageLoader.loadImage(context, filePath, R.drawable.baby_wonderful_default, ivCover);
            } else {
                final Bitmap bitmap = BitmapUtil.decodeBitmap(filePath);
                GlideImageLoader.loadImage(context, bitmap, R.drawable.baby_wonderful_default, ivCover);
            }
        } else {
            // For an empty path, the default drawable serves as both the image and the
            // placeholder.
            GlideImageLoader.loadImage(context, R.drawable.baby_wonderful_default, R.drawable.baby_wonderful_default, ivCover);
        }

        // Attach metadata from file
        String header = SimFileUtils.readHeaderBase64(filePath);
        // Writes the header onto the bean only while adapterPosition is inside the current
        // dataList.
        if (dataList.size() > adapterPosition) {
            vlogModel.setPraiseAnalysis(header);
        }
        return Unit.INSTANCE;
    }

    /**
     * Handles click on child views inside the grid.
     */
    public final void onGridChildClick(List<CardView> listItem, BaseQuickAdapter adapter, View view, int position) {
        if (listener != null) {
            // With three previews, grid position 0 maps to dataList index 3.
            final int dataIndex = listItem.size() + position;
            final DayClipsDetailsBean vlogModel = (DayClipsDetailsBean) adapter.getItem(position);
            final boolean isVideo = !TextUtils.isEmpty(vlogModel.getVideo());
            listener.onLikeClick(vlogModel, isVideo, dataIndex, "2".equals(vlogModel.getStatus()));
        }
    }

    /**
     * Handles click on the entire RecyclerView item.
     */
    public final void onGridItemClick(List<CardView> listItem, BaseQuickAdapter adapter, View view, int position) {
        if (listener != null) {
            final int dataIndex = listItem.size() + position;
            final DayClipsDetailsBean vlogModel = (DayClipsDetailsBean) adapter.getItem(position);
            final boolean isVideo = !TextUtils.isEmpty(vlogModel.getVideo());
            listener.onItemClick(vlogModel, isVideo, dataIndex);
        }
    }

    /**
     * Listener interface for item-level interaction.
     */
    public interface OnItemActionListener {
        void onItemClick(DayClipsDetailsBean vlogModel, boolean isVideo, int adapterPosition);

        void onLikeClick(DayClipsDetailsBean vlogModel, boolean isVideo, int adapterPosition, boolean status);
    }

    /**
     * Binds data for normal grid mode.
     *
     * @param showLike whether like icon should be visible
     * @param ratio ratio value passed to the grid adapter
     * @param dataList list of media items
     * @param maxCount max number of items to display
     * @param listener click listener
     */
    public void setImageViewData(boolean showLike, float ratio, List<DayClipsDetailsBean> dataList, int maxCount, OnItemActionListener listener) {
        this.dataList = dataList;
        this.fromHome = false;
        this.showLike = showLike;
        this.ratio = ratio;
        this.maxCount = maxCount;
        this.listener = listener;
        // Re-inflates and replaces the child on every call.
        refresh();
    }

    /**
     * Binds data for home screen mode.
     *
     * @param showLike whether like icon is visible
     * @param ratio ratio value
     * @param dataList source data list
     * @param listener callback listener
     */
    public void setImageViewDataFromHome(boolean showLike, float ratio, List<DayClipsDetailsBean> dataList, OnItemActionListener listener) {
        this.dataList = dataList;
        this.fromHome = true;
        this.showLike = showLike;
        this.ratio = ratio;
        this.listener = listener;
        // maxCount keeps its previous value, since home mode shows at most three items.
        refresh();
    }
}
