/*
 * Lists liked clip entries with play and like icons whose visibility depends on the item's video
 * and on showLike. Each cover comes from a local path produced by SimFileUtils.setImageDecrypt.
 * The callback draws it only while the cover view's tag still holds the item, then stores header
 * data read from that path into the item.
 */
package app.chair.adapter;

import kotlin.Unit;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import app.config.AppConstants;

import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.BitmapUtil;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.chair.R;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class MyLikeAdapter extends BaseQuickAdapter<DayClipsDetailsBean, BaseViewHolder> {
    public final boolean showLike;

    public MyLikeAdapter(boolean showLike, List<DayClipsDetailsBean> data) {
        super(R.layout.item_my_like,data);
        this.showLike = showLike;
    }

    @Override
    public void convert(BaseViewHolder holder, DayClipsDetailsBean item) {

        holder.setGone(R.id.iv_play, !TextUtils.isEmpty(item.getVideo()));
        holder.setGone(R.id.iv_liked, showLike);
        ImageView iv_cover = holder.getView(R.id.iv_cover);
        // The item object is the tag, and the callback compares it with !=, which checks identity.
        iv_cover.setTag(item);
        SimFileUtils.setImageDecrypt(mContext, AppConstants.BABY_LIKE_DIR_CACHE_PRIVATE, item.getDeviceId(), item.getThumbnail(), item.getSecretName(), imagePath -> {
            if (iv_cover.getTag() != item) {
                // The row was rebound to another item before this callback came; its cover stays.
            } else if (!TextUtils.isEmpty(imagePath)) {
                // Paths containing ".jpg" anywhere go to Glide directly. Any other non-empty path
                // is decoded to a Bitmap first.
                if (imagePath.contains(".jpg")) {
                    GlideImageLoader.loadImage(mContext, imagePath, R.drawable.baby_wonderful_default, iv_cover);
                } else {
                    Bitmap bitmap = BitmapUtil.decodeBitmap(imagePath);
                    GlideImageLoader.loadImage(mContext, bitmap, R.drawable.baby_wonderful_default, iv_cover);
                }
            } else {
                GlideImageLoader.loadImage(mContext, R.drawable.baby_wonderful_default, R.drawable.baby_wonderful_default, iv_cover);
            }
            // This runs after every branch, including the stale-row case, so the item gets its
            // header data even when its cover is not drawn.
            item.setPraiseAnalysis(SimFileUtils.readHeaderBase64(imagePath));
            return Unit.INSTANCE;
        });

    }
}
