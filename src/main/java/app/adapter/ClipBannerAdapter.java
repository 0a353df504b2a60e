package app.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.config.AppConstants;
import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.util.BitmapUtil;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.SimFileUtils;
import com.landador.obvera.R;
import kotlin.Unit;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * Binds each DayClipsDetailsBean into baby_item_clip_banner.
 */
public class ClipBannerAdapter extends BaseQuickAdapter<DayClipsDetailsBean, BaseViewHolder> {

    public ClipBannerAdapter(List<DayClipsDetailsBean> list) {
        super(R.layout.baby_item_clip_banner, list);
    }
    @SuppressLint("StaticFieldLeak")
    @Override
    public void convert(BaseViewHolder helper, DayClipsDetailsBean item) {
        ImageView ivCover = helper.getView(R.id.iv_cover);
        ImageView liked = helper.getView(R.id.liked);
        RelativeLayout  cardView = helper.getView(R.id.imageCardView);
        // The card height is 9/16 of the screen width, using integer division: 1080 gives 607.
        // That value is used directly as the pixel height.
        int sHeight = ScreenUtils.getScreenWidth(mContext);
        int imgHeight= sHeight * 9 / 16;

        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        params.width = com.blankj.utilcode.util.ScreenUtils.getScreenWidth();
        params.height = imgHeight;
        String uuid = item.getDeviceId();
        String thumbnail = item.getThumbnail();
        String secretName = item.getSecretName();
        // A cover is fetched only when both the device id and the thumbnail are non-empty;
        // otherwise ivCover shows the default drawable.
        ivCover.setTag(item);
        if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(thumbnail)) {
            // A callback that comes after the row was rebound to another item is skipped.
            SimFileUtils.setImageDecrypt(mContext, AppConstants.IMAGE_DIR, uuid, thumbnail, secretName, bitmapPath -> ivCover.getTag() == item ? loadCover(ivCover, bitmapPath) : Unit.INSTANCE);
        } else {
            ivCover.setImageResource(R.drawable.baby_wonderful_default);
        }
        // Only status "1" shows the selected drawable. A null or any other value shows the
        // unselected one, and "1".equals does not fail on null.
        if ("1".equals(item.getStatus())){
            liked.setImageDrawable(mContext.getDrawable(R.drawable.liked_select));
        }else {
            liked.setImageDrawable(mContext.getDrawable(R.drawable.liked_unselect));
        }
        helper.addOnClickListener(R.id.liked);
        helper.addOnClickListener(R.id.iv_cover);
    }

    /**
     * An empty path loads nothing. Paths containing ".jpg" anywhere are handed over as a path, and
     * others are decoded into a Bitmap first. Unit.INSTANCE is returned in every case.
     */
    public final Unit loadCover(ImageView ivCover, String bitmapPath) {
        if (!TextUtils.isEmpty(bitmapPath)) {
            if (bitmapPath.contains(".jpg")) {
                GlideImageLoader.loadImage(mContext, bitmapPath, R.drawable.baby_wonderful_default, ivCover);
            } else {
                Bitmap bitmap = BitmapUtil.decodeBitmap(bitmapPath);
                GlideImageLoader.loadImage(mContext, bitmap,R.drawable.baby_wonderful_default, ivCover);
            }
        }
        return Unit.INSTANCE;
    }
}
