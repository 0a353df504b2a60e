package app.chair.adapter;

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

import v5.b_2;
import v5.c_2;

/**
 * Loads covers the same way as MultiImageAdapter.loadCover, but sets no row height and no liked
 * drawable.
 */
public class MyLikeAdapter extends b_2<DayClipsDetailsBean, c_2> {
    public final boolean showLike;

    public MyLikeAdapter(boolean showLike, List<DayClipsDetailsBean> data) {
        super(R.layout.item_my_like,data);
        this.showLike = showLike;
    }

    @Override
    public void Q(c_2 holder, DayClipsDetailsBean item) {

        holder.X(R.id.iv_play, !TextUtils.isEmpty(item.getVideo()));
        holder.X(R.id.iv_liked, showLike);
        ImageView iv_cover = holder.T(R.id.iv_cover);
        // An empty decrypted path shows baby_wonderful_default as both the image and the
        // placeholder.
        SimFileUtils.setImageDecrypt(y, AppConstants.OSS_BUCKET, item.getDeviceId(), item.getThumbnail(), item.getSecretName(), imagePath -> {
            if (!TextUtils.isEmpty(imagePath)) {
                // ".jpg" anywhere in the path loads by path. Other files are decoded to a Bitmap
                // first.
                if (imagePath.contains(".jpg")) {
                    GlideImageLoader.loadImage(y, imagePath, R.drawable.baby_wonderful_default, iv_cover);
                } else {
                    Bitmap bitmap = BitmapUtil.decodeBitmap(imagePath);
                    GlideImageLoader.loadImage(y, bitmap, R.drawable.baby_wonderful_default, iv_cover);
                }
            } else {
                GlideImageLoader.loadImage(y, R.drawable.baby_wonderful_default, R.drawable.baby_wonderful_default, iv_cover);
            }
            // Stored on the item after every callback, empty path included.
            item.setPraiseAnalysis(SimFileUtils.readHeaderBase64(imagePath));
            return dh.o_2.a;
        });

    }
}
