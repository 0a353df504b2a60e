/*
 * Renders up to five clip thumbnails as one of five fixed tile layouts and forwards taps on them
 * to a listener. A caller sets context, clips, showLikes and forceRebuild through
 * setImageViewData, which calls rebuildViews; that clears the children and picks layoutOne through
 * layoutFive by list size. Each layout method inflates its tile, shows a video badge and a like
 * icon per clip, and binds click handlers that report the clip and its index. It then calls
 * loadImageAt, which decrypts the thumbnail and hands the resulting path to showImage.
 * setCustomImageClickListener can set the listener separately and does not rebuild.
 */
package com.bridarex.baselib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ResourceUtils;
import com.bridarex.baselib.R;
import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.util.BitmapUtil;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.SimFileUtils;

import app.config.AppConstants;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Objects;

/**
 * 自定义布局：我的喜欢
 */
public class CustomImageLayout extends RelativeLayout {

    /**
     * Set only by setImageViewData and null until then; every layout and image-loading path uses
     * it, so rebuildViews must not run before that call.
     */
    public Context context;

    /**
     * May be null; each click handler checks it at tap time and does nothing when it is absent, so
     * tiles built before a listener is set start reporting as soon as one is assigned.
     */
    public ImageClickListener listener;

    /**
     * The layout methods and loadImageAt index into this list by position 0 to 4, so it must hold
     * at least as many entries as the chosen layout shows.
     */
    public ArrayList<DayClipsDetailsBean> clips;

    /**
     * When false, the like icons are set to GONE, which takes them out of the tile's layout rather
     * than hiding them in place.
     */
    public boolean showLikes;

    /**
     * Forces the current count to be written even when it equals the stored one; it does not
     * change which layout is built.
     */
    public boolean forceRebuild;

    /**
     * Folder name passed to the thumbnail decrypt helper for every tile.
     */
    public final String cacheFolder = AppConstants.CACHE_FOLDER;

    public CustomImageLayout(Context context) {
        super(context);
    }

    public CustomImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds exactly one tile view sized to clips.size(). Example: 3 clips call layoutThree; 7
     * clips fall to the default case and layoutFive, so only entries 0 to 4 are shown. Needs
     * context and clips set first; a null list throws before any child is removed.
     */
    public final void rebuildViews() {
        int childCount = clips.size();

        // 清空旧视图；子视图数量变化或强制刷新时记录新数量
        this.removeAllViews();
        // The previous count is read under key CHILD_COUNT through SpUtils; the comparison only
        // decides whether the new count is written back.
        int oldChildCount = SpUtils.getInt(context, "CHILD_COUNT");
        if (childCount != oldChildCount || forceRebuild) {
            new StringBuilder().append("childCount: ").append(childCount);
            SpUtils.putInt(context, "CHILD_COUNT", childCount);
        }

        // An empty list adds no tile view. The children were just removed, so the view ends up
        // empty.
        if (childCount > 0) {
            // Case 5 and the default share layoutFive, which reads only the first five entries.
            switch (childCount) {
                case 1:
                    layoutOne();
                    break;
                case 2:
                    layoutTwo();
                    break;
                case 3:
                    layoutThree();
                    break;
                case 4:
                    layoutFour();
                    break;
                case 5:
                    layoutFive(clips);
                    break;
                default: {
                    layoutFive(clips);
                }
            }
        }
    }

    /**
     * Builds the five-tile view. The beans bound to clicks come from this argument, while
     * loadImageAt reads the clips field; rebuildViews passes the field, so both refer to the same
     * list.
     */
    public final void layoutFive(ArrayList<DayClipsDetailsBean> clips) {
        DayClipsDetailsBean one = clips.get(0);
        DayClipsDetailsBean two = clips.get(1);
        DayClipsDetailsBean three = clips.get(2);
        DayClipsDetailsBean four = clips.get(3);
        DayClipsDetailsBean five = clips.get(4);

        // View.inflate with a null root does not apply the tile root's own layout_ attributes;
        // addView then gives it this RelativeLayout's default wrap_content params.
        View mFiveView = inflate(context, R.layout.item_mine_like_pic_five, null);

        // These lookups rely on each id existing in item_mine_like_pic_five; a missing id yields
        // null, and the first setter call on that view throws.
        ImageView ivOne = mFiveView.findViewById(R.id.like_image);
        ImageView ivTwo = mFiveView.findViewById(R.id.like_image1);
        ImageView ivThree = mFiveView.findViewById(R.id.like_image2);
        ImageView ivFour = mFiveView.findViewById(R.id.like_image3);
        ImageView ivFive = mFiveView.findViewById(R.id.like_image4);
        ImageView viewOne = mFiveView.findViewById(R.id.liked);
        ImageView viewTwo = mFiveView.findViewById(R.id.liked1);
        ImageView viewThree = mFiveView.findViewById(R.id.liked2);
        ImageView viewFour = mFiveView.findViewById(R.id.liked3);
        ImageView viewFive = mFiveView.findViewById(R.id.liked4);

        ImageView videoFlag1 = mFiveView.findViewById(R.id.videoFlag1);
        ImageView videoFlag2 = mFiveView.findViewById(R.id.videoFlag2);
        ImageView videoFlag3 = mFiveView.findViewById(R.id.videoFlag3);
        ImageView videoFlag4 = mFiveView.findViewById(R.id.videoFlag4);
        ImageView videoFlag5 = mFiveView.findViewById(R.id.videoFlag5);

        // Like icons use GONE, so a hidden icon takes up no space in the tile.
        viewOne.setVisibility(showLikes ? View.VISIBLE : View.GONE);
        viewTwo.setVisibility(showLikes ? View.VISIBLE : View.GONE);
        viewThree.setVisibility(showLikes ? View.VISIBLE : View.GONE);
        viewFour.setVisibility(showLikes ? View.VISIBLE : View.GONE);
        viewFive.setVisibility(showLikes ? View.VISIBLE : View.GONE);

        // TextUtils.isEmpty treats null as empty, so only a non-empty video string shows the
        // badge; otherwise INVISIBLE keeps the badge's space so the tile geometry stays the same.
        if (!TextUtils.isEmpty(one.getVideo())) {
            videoFlag1.setVisibility(VISIBLE);
        } else {
            videoFlag1.setVisibility(INVISIBLE);
        }
        if (!TextUtils.isEmpty(two.getVideo())) {
            videoFlag2.setVisibility(VISIBLE);
        } else {
            videoFlag2.setVisibility(INVISIBLE);
        }
        if (!TextUtils.isEmpty(three.getVideo())) {
            videoFlag3.setVisibility(VISIBLE);
        } else {
            videoFlag3.setVisibility(INVISIBLE);
        }
        if (!TextUtils.isEmpty(four.getVideo())) {
            videoFlag4.setVisibility(VISIBLE);
        } else {
            videoFlag4.setVisibility(INVISIBLE);
        }
        if (!TextUtils.isEmpty(five.getVideo())) {
            videoFlag5.setVisibility(VISIBLE);
        } else {
            videoFlag5.setVisibility(INVISIBLE);
        }

        // Only the exact status "1" selects liked_select; any other value, including null, gets
        // liked_unselect. The icon is set once here and is not refreshed when the bean's status
        // later changes.
        if ("1".equals(one.getStatus())) {
            viewOne.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewOne.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        if ("1".equals(two.getStatus())) {
            viewTwo.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewTwo.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        if ("1".equals(three.getStatus())) {
            viewThree.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewThree.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        if ("1".equals(four.getStatus())) {
            viewFour.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewFour.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        if ("1".equals(five.getStatus())) {
            viewFive.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewFive.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        // Each lambda captures the bean itself rather than an index into clips, so later edits to
        // the list do not redirect taps on tiles already built; the handler adds a fixed position
        // from 0 to 4.
        viewOne.setOnClickListener(view -> onFiveLikeClick0(one, view));

        viewTwo.setOnClickListener(view -> onFiveLikeClick1(two, view));

        viewThree.setOnClickListener(view -> onFiveLikeClick2(three, view));

        viewFour.setOnClickListener(view -> onFiveLikeClick3(four, view));

        viewFive.setOnClickListener(view -> onFiveLikeClick4(five, view));

        ivOne.setOnClickListener(view -> onFiveImageClick0(one, view));

        ivTwo.setOnClickListener(view -> onFiveImageClick1(two, view));

        ivThree.setOnClickListener(view -> onFiveImageClick2(three, view));

        ivFour.setOnClickListener(view -> onFiveImageClick3(four, view));

        ivFive.setOnClickListener(view -> onFiveImageClick4(five, view));

        // Each call starts a thumbnail load for the clip at that index into this tile's image
        // view; the index must match the bean bound to the same view above.
        loadImageAt(0, ivOne);
        loadImageAt(1, ivTwo);
        loadImageAt(2, ivThree);
        loadImageAt(3, ivFour);
        loadImageAt(4, ivFive);

        // The tile is added only after all of its views are bound.
        addView(mFiveView);
    }

    /**
     * Same steps as layoutFive for four tiles, reading the clips field directly; requires at least
     * four entries.
     */
    public final void layoutFour() {
        DayClipsDetailsBean one = clips.get(0);
        DayClipsDetailsBean two = clips.get(1);
        DayClipsDetailsBean three = clips.get(2);
        DayClipsDetailsBean four = clips.get(3);

        View mFourView = inflate(context, R.layout.item_mine_like_pic_four, null);

        ImageView ivOne = mFourView.findViewById(R.id.like_image);
        ImageView ivTwo = mFourView.findViewById(R.id.like_image1);
        ImageView ivThree = mFourView.findViewById(R.id.like_image2);
        ImageView ivFour = mFourView.findViewById(R.id.like_image3);

        ImageView videoFlag1 = mFourView.findViewById(R.id.videoFlag1);
        ImageView videoFlag2 = mFourView.findViewById(R.id.videoFlag2);
        ImageView videoFlag3 = mFourView.findViewById(R.id.videoFlag3);
        ImageView videoFlag4 = mFourView.findViewById(R.id.videoFlag4);

        ImageView viewOne = mFourView.findViewById(R.id.liked);
        ImageView viewTwo = mFourView.findViewById(R.id.liked1);
        ImageView viewThree = mFourView.findViewById(R.id.liked2);
        ImageView viewFour = mFourView.findViewById(R.id.liked3);

        viewOne.setVisibility(showLikes ? View.VISIBLE : View.GONE);
        viewTwo.setVisibility(showLikes ? View.VISIBLE : View.GONE);
        viewThree.setVisibility(showLikes ? View.VISIBLE : View.GONE);
        viewFour.setVisibility(showLikes ? View.VISIBLE : View.GONE);


        viewOne.setOnClickListener(view -> onFourLikeClick0(one, view));

        viewTwo.setOnClickListener(view -> onFourLikeClick1(two, view));

        viewThree.setOnClickListener(view -> onFourLikeClick2(three, view));

        viewFour.setOnClickListener(view -> onFourLikeClick3(four, view));

        ivOne.setOnClickListener(view -> onFourImageClick0(one, view));

        ivTwo.setOnClickListener(view -> onFourImageClick1(two, view));

        ivThree.setOnClickListener(view -> onFourImageClick2(three, view));

        ivFour.setOnClickListener(view -> onFourImageClick3(four, view));


        // Same badge rule as layoutFive: a non-empty video string shows it, otherwise it stays
        // INVISIBLE and keeps its space.
        if (!TextUtils.isEmpty(one.getVideo())) {
            videoFlag1.setVisibility(VISIBLE);
        } else {
            videoFlag1.setVisibility(INVISIBLE);
        }
        if (!TextUtils.isEmpty(two.getVideo())) {
            videoFlag2.setVisibility(VISIBLE);
        } else {
            videoFlag2.setVisibility(INVISIBLE);
        }
        if (!TextUtils.isEmpty(three.getVideo())) {
            videoFlag3.setVisibility(VISIBLE);
        } else {
            videoFlag3.setVisibility(INVISIBLE);
        }
        if (!TextUtils.isEmpty(four.getVideo())) {
            videoFlag4.setVisibility(VISIBLE);
        } else {
            videoFlag4.setVisibility(INVISIBLE);
        }

        // Only the exact status "1" shows the selected drawable.
        if ("1".equals(one.getStatus())) {
            viewOne.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewOne.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        if ("1".equals(two.getStatus())) {
            viewTwo.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewTwo.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        if ("1".equals(three.getStatus())) {
            viewThree.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewThree.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        if ("1".equals(four.getStatus())) {
            viewFour.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewFour.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }


        loadImageAt(0, ivOne);
        loadImageAt(1, ivTwo);
        loadImageAt(2, ivThree);
        loadImageAt(3, ivFour);

        addView(mFourView);
    }

    /**
     * Three-tile variant covering indexes 0 to 2 of clips.
     */
    public final void layoutThree() {
        DayClipsDetailsBean one = clips.get(0);
        DayClipsDetailsBean two = clips.get(1);
        DayClipsDetailsBean three = clips.get(2);

        View mThreeView = inflate(context, R.layout.item_mine_like_pic_three, null);

        ImageView ivOne = mThreeView.findViewById(R.id.like_image);
        ImageView ivTwo = mThreeView.findViewById(R.id.like_image1);
        ImageView ivThree = mThreeView.findViewById(R.id.like_image2);

        ImageView videoFlag1 = mThreeView.findViewById(R.id.videoFlag1);
        ImageView videoFlag2 = mThreeView.findViewById(R.id.videoFlag2);
        ImageView videoFlag3 = mThreeView.findViewById(R.id.videoFlag3);

        ImageView viewOne = mThreeView.findViewById(R.id.liked);
        ImageView viewTwo = mThreeView.findViewById(R.id.liked1);
        ImageView viewThree = mThreeView.findViewById(R.id.liked2);

        viewOne.setVisibility(showLikes ? View.VISIBLE : View.GONE);
        viewTwo.setVisibility(showLikes ? View.VISIBLE : View.GONE);
        viewThree.setVisibility(showLikes ? View.VISIBLE : View.GONE);

        viewOne.setOnClickListener(view -> onThreeLikeClick0(one, view));

        viewTwo.setOnClickListener(view -> onThreeLikeClick1(two, view));

        viewThree.setOnClickListener(view -> onThreeLikeClick2(three, view));

        ivOne.setOnClickListener(view -> onThreeImageClick0(one, view));

        ivTwo.setOnClickListener(view -> onThreeImageClick1(two, view));

        ivThree.setOnClickListener(view -> onThreeImageClick2(three, view));

        if (!TextUtils.isEmpty(one.getVideo())) {
            videoFlag1.setVisibility(VISIBLE);
        } else {
            videoFlag1.setVisibility(INVISIBLE);
        }
        if (!TextUtils.isEmpty(two.getVideo())) {
            videoFlag2.setVisibility(VISIBLE);
        } else {
            videoFlag2.setVisibility(INVISIBLE);
        }
        if (!TextUtils.isEmpty(three.getVideo())) {
            videoFlag3.setVisibility(VISIBLE);
        } else {
            videoFlag3.setVisibility(INVISIBLE);
        }

        if ("1".equals(one.getStatus())) {
            viewOne.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewOne.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        if ("1".equals(two.getStatus())) {
            viewTwo.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewTwo.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        if ("1".equals(three.getStatus())) {
            viewThree.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewThree.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }


        loadImageAt(0, ivOne);
        loadImageAt(1, ivTwo);
        loadImageAt(2, ivThree);

        addView(mThreeView);
    }

    /**
     * Two-tile variant. Its layout's ids start at like_image1, liked1 and videoFlag1 instead of
     * like_image and liked, so positions 0 and 1 map to ids ending in 1 and 2.
     */
    public final void layoutTwo() {
        DayClipsDetailsBean one = clips.get(0);
        DayClipsDetailsBean two = clips.get(1);

        View mTwoView = inflate(context, R.layout.item_mine_like_pic_two, null);

        ImageView ivOne = mTwoView.findViewById(R.id.like_image1);
        ImageView ivTwo = mTwoView.findViewById(R.id.like_image2);

        ImageView videoFlag1 = mTwoView.findViewById(R.id.videoFlag1);
        ImageView videoFlag2 = mTwoView.findViewById(R.id.videoFlag2);

        ImageView viewOne = mTwoView.findViewById(R.id.liked1);
        ImageView viewTwo = mTwoView.findViewById(R.id.liked2);

        if (!TextUtils.isEmpty(one.getVideo())) {
            videoFlag1.setVisibility(VISIBLE);
        } else {
            videoFlag1.setVisibility(INVISIBLE);
        }
        if (!TextUtils.isEmpty(two.getVideo())) {
            videoFlag2.setVisibility(VISIBLE);
        } else {
            videoFlag2.setVisibility(INVISIBLE);
        }

        viewOne.setVisibility(showLikes ? View.VISIBLE : View.GONE);
        viewTwo.setVisibility(showLikes ? View.VISIBLE : View.GONE);

        viewOne.setOnClickListener(view -> onTwoLikeClick0(one, view));

        viewTwo.setOnClickListener(view -> onTwoLikeClick1(two, view));

        ivOne.setOnClickListener(view -> onTwoImageClick0(one, view));

        ivTwo.setOnClickListener(view -> onTwoImageClick1(two, view));

        if ("1".equals(one.getStatus())) {
            viewOne.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewOne.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        if ("1".equals(two.getStatus())) {
            viewTwo.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewTwo.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        loadImageAt(0, ivOne);
        loadImageAt(1, ivTwo);

        addView(mTwoView);
    }

    /**
     * Single-tile variant; its image id is like_image0 and its badge id is videoFlag with no
     * number.
     */
    public final void layoutOne() {
        DayClipsDetailsBean one = clips.get(0);

        View mOneView = inflate(context, R.layout.item_mine_like_pic_one, null);

        ImageView ivOne = mOneView.findViewById(R.id.like_image0);
        ImageView viewOne = mOneView.findViewById(R.id.liked);
        ImageView videoFlag = mOneView.findViewById(R.id.videoFlag);

        viewOne.setVisibility(showLikes ? View.VISIBLE : View.GONE);

        viewOne.setOnClickListener(view -> onOneLikeClick(one, view));

        ivOne.setOnClickListener(view -> onOneImageClick(one, view));

        if (!TextUtils.isEmpty(one.getVideo())) {
            videoFlag.setVisibility(VISIBLE);
        } else {
            videoFlag.setVisibility(INVISIBLE);
        }

        if ("1".equals(one.getStatus())) {
            viewOne.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            viewOne.setImageDrawable(ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }

        loadImageAt(0, ivOne);

        addView(mOneView);
    }


    /**
     * Like tap on the first of five tiles. The status is read when tapped, so canLike reflects the
     * bean's current value; Objects.equals turns a null status into false instead of throwing.
     */
    public final void onFiveLikeClick0(DayClipsDetailsBean one, View view) {
        if (null != listener) {
            listener.onLikeClicked(one, 0, Objects.equals("2", one.getStatus()));
        }
    }

    public final void onFiveLikeClick1(DayClipsDetailsBean two, View view) {
        if (null != listener) {
            listener.onLikeClicked(two, 1, Objects.equals("2", two.getStatus()));
        }
    }

    public final void onFiveLikeClick2(DayClipsDetailsBean three, View view) {
        if (null != listener) {
            listener.onLikeClicked(three, 2, Objects.equals("2", three.getStatus()));
        }
    }

    public final void onFiveLikeClick3(DayClipsDetailsBean four, View view) {
        if (null != listener) {
            listener.onLikeClicked(four, 3, Objects.equals("2", four.getStatus()));
        }
    }

    public final void onFiveLikeClick4(DayClipsDetailsBean five, View view) {
        if (null != listener) {
            listener.onLikeClicked(five, 4, Objects.equals("2", five.getStatus()));
        }
    }


    /**
     * Image taps report the captured bean and its fixed position; nothing happens when no listener
     * is set.
     */
    public final void onFiveImageClick0(DayClipsDetailsBean one, View view) {
        if (null != listener) {
            listener.onImageClicked(one, 0);
        }
    }

    public final void onFiveImageClick1(DayClipsDetailsBean two, View view) {
        if (null != listener) {
            listener.onImageClicked(two, 1);
        }
    }

    public final void onFiveImageClick2(DayClipsDetailsBean three, View view) {
        if (null != listener) {
            listener.onImageClicked(three, 2);
        }
    }

    public final void onFiveImageClick3(DayClipsDetailsBean four, View view) {
        if (null != listener) {
            listener.onImageClicked(four, 3);
        }
    }

    public final void onFiveImageClick4(DayClipsDetailsBean five, View view) {
        if (null != listener) {
            listener.onImageClicked(five, 4);
        }
    }

    /**
     * The four-, three-, two- and one-tile handlers below repeat the five-tile ones; in each, the
     * reported position equals the clip's index in clips.
     */
    public final void onFourLikeClick0(DayClipsDetailsBean one, View view) {
        if (null != listener) {
            listener.onLikeClicked(one, 0, Objects.equals("2", one.getStatus()));
        }
    }

    public final void onFourLikeClick1(DayClipsDetailsBean two, View view) {
        if (null != listener) {
            listener.onLikeClicked(two, 1, Objects.equals("2", two.getStatus()));
        }
    }

    public final void onFourLikeClick2(DayClipsDetailsBean three, View view) {
        if (null != listener) {
            listener.onLikeClicked(three, 2, Objects.equals("2", three.getStatus()));
        }
    }

    public final void onFourLikeClick3(DayClipsDetailsBean four, View view) {
        if (null != listener) {
            listener.onLikeClicked(four, 3, Objects.equals("2", four.getStatus()));
        }
    }

    public final void onFourImageClick0(DayClipsDetailsBean one, View view) {
        if (null != listener) {
            listener.onImageClicked(one, 0);
        }
    }

    public final void onFourImageClick1(DayClipsDetailsBean two, View view) {
        if (null != listener) {
            listener.onImageClicked(two, 1);
        }
    }

    public final void onFourImageClick2(DayClipsDetailsBean three, View view) {
        if (null != listener) {
            listener.onImageClicked(three, 2);
        }
    }

    public final void onFourImageClick3(DayClipsDetailsBean four, View view) {
        if (null != listener) {
            listener.onImageClicked(four, 3);
        }
    }

    public final void onThreeLikeClick0(DayClipsDetailsBean one, View view) {
        if (null != listener) {
            listener.onLikeClicked(one, 0, Objects.equals("2", one.getStatus()));
        }
    }

    public final void onThreeLikeClick1(DayClipsDetailsBean two, View view) {
        if (null != listener) {
            listener.onLikeClicked(two, 1, Objects.equals("2", two.getStatus()));
        }
    }

    public final void onThreeLikeClick2(DayClipsDetailsBean three, View view) {
        if (null != listener) {
            listener.onLikeClicked(three, 2, Objects.equals("2", three.getStatus()));
        }
    }

    public final void onThreeImageClick0(DayClipsDetailsBean one, View view) {
        if (null != listener) {
            listener.onImageClicked(one, 0);
        }
    }

    public final void onThreeImageClick1(DayClipsDetailsBean two, View view) {
        if (null != listener) {
            listener.onImageClicked(two, 1);
        }
    }

    public final void onThreeImageClick2(DayClipsDetailsBean three, View view) {
        if (null != listener) {
            listener.onImageClicked(three, 2);
        }
    }

    public final void onTwoLikeClick0(DayClipsDetailsBean one, View view) {
        if (null != listener) {
            listener.onLikeClicked(one, 0, Objects.equals("2", one.getStatus()));
        }
    }

    public final void onTwoLikeClick1(DayClipsDetailsBean two, View view) {
        if (null != listener) {
            listener.onLikeClicked(two, 1, Objects.equals("2", two.getStatus()));
        }
    }

    public final void onTwoImageClick0(DayClipsDetailsBean one, View view) {
        if (null != listener) {
            listener.onImageClicked(one, 0);
        }
    }

    public final void onTwoImageClick1(DayClipsDetailsBean two, View view) {
        if (null != listener) {
            listener.onImageClicked(two, 1);
        }
    }

    public final void onOneLikeClick(DayClipsDetailsBean one, View view) {
        if (null != listener) {
            listener.onLikeClicked(one, 0, Objects.equals("2", one.getStatus()));
        }
    }

    public final void onOneImageClick(DayClipsDetailsBean one, View view) {
        if (null != listener) {
            listener.onImageClicked(one, 0);
        }
    }


    /**
     * Receives taps on tiles; position is the clip's index in clips, from 0 to 4.
     */
    public interface ImageClickListener {
        /**
         * canLike is true only when the clip's status is exactly "2" at the moment of the tap.
         */
        void onLikeClicked(DayClipsDetailsBean one, int position, boolean canLike);

        void onImageClicked(DayClipsDetailsBean one, int position);
    }

    /**
     * Stores the listener and the list without rebuilding. Tiles already on screen keep the beans
     * they captured, so a new list given here only takes effect on the next rebuild.
     */
    public void setCustomImageClickListener(ArrayList<DayClipsDetailsBean> clips, ImageClickListener listener) {
        this.listener = listener;
        this.clips = clips;
    }


    /**
     * Entry point that stores all state and then rebuilds at once; this is where context gets set,
     * and inflation and image loading both need it.
     */
    public void setImageViewData(boolean force, boolean showLikes, ArrayList<DayClipsDetailsBean> clips, Context context) {
        this.context = context;
        this.clips = clips;
        this.showLikes = showLikes;
        this.forceRebuild = force;
        rebuildViews();
    }

    /**
     * Passes the clip's device id, thumbnail and secret name to SimFileUtils.setImageDecrypt along
     * with a callback. The callback captures this image view and bean, so the result is applied to
     * them even if the tile has since been removed by a rebuild.
     */
    public final void loadImageAt(int index, ImageView imageView) {
        DayClipsDetailsBean like = clips.get(index);
        String folderName = cacheFolder;
        SimFileUtils.setImageDecrypt(context, folderName, like.getDeviceId(), like.getThumbnail(), like.getSecretName(), bitmapPath -> showImage(imageView, like, bitmapPath));
    }

    /**
     * Callback target for the decrypt helper; it returns kotlin Unit because that helper takes a
     * Kotlin function. An empty or null path leaves the image view unchanged and records nothing
     * on the bean.
     */
    public final Unit showImage(ImageView imageView, DayClipsDetailsBean like, String bitmapPath) {
        if (TextUtils.isEmpty(bitmapPath)) {
            return Unit.INSTANCE;
        }
        // A path containing ".jpg" anywhere is handed to Glide as a path. Any other path is first
        // decoded to a Bitmap by BitmapUtil, and that bitmap is loaded instead. Both calls pass
        // baby_wonderful_default as the default drawable.
        if (bitmapPath.contains(".jpg")) {
            GlideImageLoader.loadImage(context, bitmapPath, R.drawable.baby_wonderful_default, imageView);
        } else {
            Bitmap bitmap = BitmapUtil.decodeBitmap(bitmapPath);
            GlideImageLoader.loadImage(context, bitmap, R.drawable.baby_wonderful_default, imageView);
        }
        // Stores the header read from the same file on the bean, so each non-empty result updates
        // that bean's praise analysis value.
        like.setPraiseAnalysis(SimFileUtils.readHeaderBase64(bitmapPath));
        return Unit.INSTANCE;
    }
}
