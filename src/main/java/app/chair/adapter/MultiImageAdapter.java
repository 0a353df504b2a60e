/*
 * Grid adapter for clip entries. Each bind sizes the row from the GridLayoutManager's width, sets
 * the play and like icons, and asks SimFileUtils.setImageDecrypt for a local thumbnail path. The
 * callback draws the cover through loadCover only while the cover view's tag still holds the same
 * item. loadCover also stores header data read from that file into the item.
 */
package app.chair.adapter;

import kotlin.Unit;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;

import app.config.AppConstants;

import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.util.SimFileUtils;
import com.blankj.utilcode.util.ResourceUtils;
import com.bridarex.baselib.util.BitmapUtil;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.chair.R;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class MultiImageAdapter extends BaseQuickAdapter<DayClipsDetailsBean, BaseViewHolder> {
    public final boolean showLike;
    public final float itemRatio;
    /**
     * Read on every bind. Before the RecyclerView is laid out, getWidth() is 0, and the height
     * becomes minus the padding and margin terms.
     */
    public final GridLayoutManager layoutManager;

    public MultiImageAdapter(boolean showLike, float width, List<DayClipsDetailsBean> data, GridLayoutManager layoutManager) {
        super(R.layout.multi_image_item,data);
        this.itemRatio = width;
        this.showLike = showLike;
        this.layoutManager = layoutManager;
    }

    @Override
    public void convert(BaseViewHolder holder, DayClipsDetailsBean item) {
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Height is getWidth()/getSpanCount() minus twice the left padding and twice the left margin, e.g. 1080/3
        // - 8*2 - 4*2 = 336. The division truncates, and the params must be MarginLayoutParams or
        // the cast throws.
        layoutParams.height = layoutManager.getWidth()/layoutManager.getSpanCount()
                - holder.itemView.getPaddingLeft()*2
                - ((ViewGroup.MarginLayoutParams)layoutParams).leftMargin*2;
        // Taps on the like icon go to the adapter's child-click listener.
        holder.addOnClickListener(R.id.iv_liked);
        holder.setGone(R.id.iv_play, !TextUtils.isEmpty(item.getVideo()));
        holder.setGone(R.id.iv_liked, showLike);
        // Only a status of "1" shows liked_select. Any other value, including null, shows
        // liked_unselect, which also resets reused rows.
        if ("1".equals(item.getStatus())) {
            holder.setImageDrawable(R.id.iv_liked, ResourceUtils.getDrawable(R.drawable.liked_select));
        } else {
            holder.setImageDrawable(R.id.iv_liked, ResourceUtils.getDrawable(R.drawable.liked_unselect));
        }
        ImageView iv_cover = holder.getView(R.id.iv_cover);
        // The item itself is the tag, so the callback checks identity with ==, not equals.
        iv_cover.setTag(item);
        // A callback that comes after the row was rebound to another item is skipped.
        SimFileUtils.setImageDecrypt(mContext, AppConstants.BABY_LIKE_DIR_CACHE_PRIVATE, item.getDeviceId(), item.getThumbnail(), item.getSecretName(), imagePath -> iv_cover.getTag() == item ? loadCover(iv_cover, item, imagePath) : Unit.INSTANCE);

    }

    /**
     * A non-empty path that contains ".jpg" anywhere goes to Glide as a path. Any other non-empty
     * path is first decoded to a Bitmap, and an empty or null path loads the default drawable. The
     * header is read from imagePath in every case. The method returns Unit.INSTANCE for the
     * callback.
     */
    public final Unit loadCover(ImageView iv_cover, DayClipsDetailsBean item, String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {
            if (imagePath.contains(".jpg")) {
                GlideImageLoader.loadImage(mContext, imagePath, R.drawable.baby_wonderful_default, iv_cover);
            } else {
                Bitmap bitmap = BitmapUtil.decodeBitmap(imagePath);
                GlideImageLoader.loadImage(mContext, bitmap, R.drawable.baby_wonderful_default, iv_cover);
            }
        } else {
            GlideImageLoader.loadImage(mContext, R.drawable.baby_wonderful_default, R.drawable.baby_wonderful_default, iv_cover);
        }
        item.setPraiseAnalysis(SimFileUtils.readHeaderBase64(imagePath));
        return Unit.INSTANCE;
    }
}
