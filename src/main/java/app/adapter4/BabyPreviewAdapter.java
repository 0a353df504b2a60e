/*
 * Shows each day-clip item as a zoomable full-size picture in a paged preview list. Each picture
 * is first decrypted to a local file through SimFileUtils before it is drawn. When the decrypt
 * callback arrives, the decoded bitmap, its file path and the PhotoView are stored in imageCache
 * under the page's layout position, and the load callback is told whether a path came back. The
 * position-based methods then act only on pages already in that cache, either re-decoding from the
 * stored path or writing out the stored bitmap. A position with no cache entry is left untouched
 * by them.
 */
package app.adapter4;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bridarex.babypro.R;
import com.bridarex.baselib.bean.DayClipsDetailsBean;
import com.bridarex.baselib.bean.ImageBeautyBean;
import com.bridarex.baselib.photoView.PhotoView;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.ToastUtil;

import app.config.AppConstants;

import kotlin.Unit;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BabyPreviewAdapter extends BaseQuickAdapter<DayClipsDetailsBean, BaseViewHolder> {
    /**
     * Keyed by the layout position read when the decrypt callback ran, not by item identity. A
     * later callback at the same position overwrites the entry, and only removeImage drops one.
     */
    public final Map<Integer, ImageBeautyBean> imageCache = new HashMap<>();

    public OnPreviewClickListener previewClickListener;
    public ImageLoadCallback loadCallback;

    public BabyPreviewAdapter(ArrayList<DayClipsDetailsBean> dayClipsDetailsBeans) {
        super(R.layout.item_baby_preview_media_pic, dayClipsDetailsBeans);
    }

    /**
     * Re-decodes the page's file from its stored path and shows it, replacing any bitmap produced
     * by scaleBitmap. Returns with no change if the position is not cached or the file cannot be
     * decoded.
     */
    public void reloadBitmap(int position) {
        if (imageCache.isEmpty()) {
            return;
        }
        ImageBeautyBean imageBeautyBean = imageCache.get(position);
        if (imageBeautyBean == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imageBeautyBean.getFilePath());
        if (bitmap == null) {
            return;
        }
        imageBeautyBean.setBitmap(bitmap);
        imageBeautyBean.getPhotoView().setImageBitmap(bitmap);
    }

    @Override
    public void convert(final BaseViewHolder helper, DayClipsDetailsBean item) {
        // Each bind calls the PhotoView's init methods and sets FIT_CENTER, then tags the view
        // with this item before the asynchronous decrypt starts.
        PhotoView imageView = (PhotoView) helper.getView(R.id.previewMediaPic);
        ProgressBar progressBar = (ProgressBar) helper.getView(R.id.progress_bar);

        imageView.initDisplay();
        imageView.initGesture();
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        //大图显示改用本地解密路径
        imageView.setTag(item);
        // The decrypt reports a local path to this lambda, which must return Unit because the
        // callback is typed for Kotlin. An empty path takes the placeholder branch.
        SimFileUtils.setImageDecrypt(mContext, AppConstants.IMAGE_DIR,
                item.getDeviceId(), item.getImg(), item.getSecretName(), (String encryptPath) -> {
            // A callback that comes after the page was rebound to another item is skipped.
            if (imageView.getTag() != item) {
                return Unit.INSTANCE;
            }
            progressBar.setVisibility(View.GONE);
            // The position is read when the callback runs, not at bind time, so the cache key
            // matches where the page sits at that moment.
            final int position = helper.getLayoutPosition();
            if (!(TextUtils.isEmpty(encryptPath))) {
                Bitmap bitmap = BitmapFactory.decodeFile(encryptPath);
                imageView.setImageBitmap(bitmap);
                imageCache.put(position, new ImageBeautyBean(encryptPath, imageView, bitmap));

                if (loadCallback != null) {
                    loadCallback.onLoadSucceeded();
                }
            } else {
                // The placeholder is decoded to a bitmap as well, so its cache entry carries a
                // bitmap even though its stored path is empty.
                Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.baby_wonderful_default);
                imageView.setImageResource(R.drawable.baby_wonderful_default);
                imageCache.put(position, new ImageBeautyBean(encryptPath, imageView, bitmap));

                if (loadCallback != null) {
                    loadCallback.onLoadFailed();
                }
            }
            return Unit.INSTANCE;
        });
        // Any tap on the picture is forwarded as a single preview click with no arguments.
        imageView.setOnClickListener(v -> {
            if (previewClickListener != null) {
                previewClickListener.onClick();
            }
        });
    }

    @Override
    public void onBindViewHolder(BaseViewHolder helper, int position, List<Object> payloads) {
        super.onBindViewHolder(helper, position, payloads);
        if (payloads.isEmpty()) {
            onBindViewHolder(helper, position);
        }
    }

    /**
     * After removal, scale, save and reload calls for this position do nothing until a new decrypt
     * callback caches it again.
     */
    public void removeImage(int position) {
        if (imageCache.isEmpty()) {
            return;
        }
        imageCache.remove(position);
    }

    /**
     * Always starts from a fresh decode of the file, so repeated calls with new redu and enhx
     * values do not build on each other. That bitmap is passed to SimFileUtils.applyCgeConfig,
     * then shown and cached, so saveImage writes this version.
     */
    public void scaleBitmap(int position, int redu, int enhx) {
        if (imageCache.isEmpty()) {
            return;
        }
        ImageBeautyBean imageBeautyBean = imageCache.get(position);
        if (imageBeautyBean == null) {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(imageBeautyBean.getFilePath());
        SimFileUtils.applyCgeConfig(bitmap, redu, enhx);
        imageBeautyBean.getPhotoView().setImageBitmap(bitmap);
        imageBeautyBean.setBitmap(bitmap);
    }

    /**
     * Writes the cached bitmap as a quality-100 JPEG into directory path, named with the current
     * millis and the source file name. For example, path "/x/y" and source ".../a.jpg" give
     * "/x/y/<millis>_a.jpg". Any exception prints its trace and returns before the media scan and
     * the success toast.
     */
    public void saveImage(int position, String path) {
        if (imageCache.isEmpty()) {
            return;
        }

        ImageBeautyBean imageBeautyBean = imageCache.get(position);
        if (imageBeautyBean == null) {
            return;
        }

        String filePath = imageBeautyBean.getFilePath();
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        File file = new File(path + "/" + System.currentTimeMillis() + "_" + fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            //将bitmap压缩成JPG图片
            imageBeautyBean.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        //通知图库更新
        ScreenUtils.notifyMediaScanner(mContext, path);

        ToastUtil.showCenter(mContext, mContext.getResources().getString(R.string.file_download_success_to_album));
    }

    /**
     * Same steps as reloadBitmap: a fresh decode of the stored path replaces the cached and
     * displayed bitmap, with no change if decoding yields null.
     */
    public void refreshBitmap(int position) {
        if (imageCache.isEmpty()) {
            return;
        }
        ImageBeautyBean imageBeautyBean = imageCache.get(position);
        if (imageBeautyBean == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imageBeautyBean.getFilePath());
        if (bitmap == null) {
            return;
        }
        imageBeautyBean.setBitmap(bitmap);
        imageBeautyBean.getPhotoView().setImageBitmap(bitmap);
    }

    /**
     * Called from the decrypt callback only while the view still shows the same item. Success
     * follows a non-empty path, failure an empty one.
     */
    public interface ImageLoadCallback {
        void onLoadSucceeded();
        void onLoadFailed();
    }

    public interface OnPreviewClickListener {
        void onClick();
    }

    public void setLoadCallback(ImageLoadCallback callback){
        loadCallback = callback;
    }

    public void setPreviewClickListener(OnPreviewClickListener listener) {
        previewClickListener = listener;
    }
}
