package com.bridarex.baselib.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Glide图片加载工具类
 * 用于规范Glide .with()的使用，避免在Activity/Fragment销毁时导致异常
 */
public class GlideImageLoader {

    /**
     * 加载图片，使用指定的默认图和错误图
     *
     * @param context 上下文
     * @param url 图片地址
     * @param defaultRes 默认占位图资源ID
     * @param imageView 目标ImageView
     */
    public static void loadImage(Context context, Object url, int defaultRes, ImageView imageView) {
        // Each loader wraps the whole chain in a try, so an exception from Glide.with or the
        // request build never reaches the caller. The caller gets no signal that the load was
        // skipped.
        try {
            // defaultRes is passed to both W and j, which matches the doc comment's single
            // resource for the default and error images.
            Glide.with(context)
                    .load(url)
                    .dontAnimate()
                    .placeholder(defaultRes)
                    .error(defaultRes)
                    .into(imageView);
        } catch (Exception e) {
            new StringBuilder().append("Glide加载图片出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * 加载图片，使用指定的默认图和错误图，并指定缓存方式
     *
     * @param context 上下文
     * @param url 图片地址
     * @param defaultRes 默认占位图资源ID
     * @param skipMemoryCache 是否跳过内存缓存
     * @param cacheStrategy 缓存策略
     * @param imageView 目标ImageView
     */
    public static void loadImageWithCache(Context context, Object url, int defaultRes,
                             boolean skipMemoryCache,  DiskCacheStrategy cacheStrategy, ImageView imageView) {
        try {
            // The cache arguments are applied before W and j. skipMemoryCache and cacheStrategy
            // pass through unchecked, so a null cacheStrategy goes straight to g.
            Glide.with(context)
                    .load(url)
                    .diskCacheStrategy(cacheStrategy)
                    .dontAnimate()
                    .skipMemoryCache(skipMemoryCache)
                    .placeholder(defaultRes)
                    .error(defaultRes)
                    .into(imageView);
        } catch (Exception e) {
            new StringBuilder().append("Glide加载图片出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * 加载图片，不使用默认图和错误图
     *
     * @param context 上下文
     * @param url 图片地址
     * @param imageView 目标ImageView
     */
    public static void loadImageSimple(Context context, Object url, ImageView imageView) {
        try {
            Glide.with(context)
                    .load(url)
                    .dontAnimate()
                    .into(imageView);
        } catch (Exception e) {
            new StringBuilder().append("Glide加载图片出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * 加载动图，带默认图和错误图
     *
     * @param context 上下文
     * @param url 图片地址
     * @param defaultRes 默认图资源ID（如果加载失败显示）
     * @param imageView 目标ImageView
     */
    public static void loadGifWithPlaceholder(Context context, Object url, int defaultRes, ImageView imageView) {
        try {
            // i() is called on the manager before load(url), so it applies to this request before
            // the model is bound. Unlike loadGif, this adds defaultRes and h() after the cache
            // options.
            Glide.with(context)
                    .asGif()
                    .load(url)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(defaultRes)
                    .error(defaultRes)
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .into(imageView);
        } catch (Exception e) {
            new StringBuilder().append("Glide加载图片出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * 加载动图
     *
     * @param context 上下文
     * @param url 图片地址
     * @param imageView 目标ImageView
     */
    public static void loadGif(Context context, Object url, ImageView imageView) {
        try {
            Glide.with(context)
                    .asGif()
                    .load(url)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(imageView);
        } catch (Exception e) {
            new StringBuilder().append("Glide加载图片出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * 加载图片，指定尺寸
     *
     * @param context 上下文
     * @param url 图片地址
     * @param width 目标宽度
     * @param height 目标高度
     * @param imageView 目标ImageView
     */
    public static void loadImageResized(Context context, Object url, int width, int height, ImageView imageView) {
        try {
            // Unlike the other loaders, asBitmap(), override and fitCenter come before load(url).
            // width and height pass straight to override with no check for zero or negative values.
            Glide.with(context)
                    .asBitmap()
                    .override(width, height)
                    .fitCenter()
                    .load(url)
                    .into(imageView);
        } catch (Exception e) {
            new StringBuilder().append("Glide加载图片出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * 加载图片，圆角显示
     *
     * @param context 上下文
     * @param url 图片地址
     * @param defaultRes 默认占位图资源ID
     * @param imageView 目标ImageView
     */
    public static void loadCircleImage(Context context, Object url, int defaultRes, ImageView imageView) {
        try {
            Glide.with(context)
                    .load(url)
                    .dontAnimate()
                    .placeholder(defaultRes)
                    .error(defaultRes)
                    .circleCrop()
                    .into(imageView);
        } catch (Exception e) {
            new StringBuilder().append("Glide加载图片出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * 安全加载图片 - 检查Activity状态
     *
     * @param activity Activity
     * @param url 图片地址
     * @param imageView 目标ImageView
     * @param defaultRes 默认占位图资源ID
     */
    public static void loadImageSafely(Activity activity, String url, ImageView imageView, int defaultRes) {
        try {
            // Both isDestroyed and isFinishing are checked, so no request starts for an activity
            // that is closing. A null or closing activity makes this a silent no-op, and imageView
            // keeps whatever it already shows.
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                if (!TextUtils.isEmpty(url)) {
                    // A non-empty url always skips the memory cache and uses DiskCacheStrategy.AUTOMATIC.
                    loadImageWithCache(activity, url, defaultRes, true, DiskCacheStrategy.AUTOMATIC, imageView);
                } else {
                    // An empty or null url loads defaultRes itself as the model, so the default
                    // image still appears.
                    loadImageSimple(activity, defaultRes, imageView);
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("Glide加载图片出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * 安全加载图片 - Fragment版本
     *
     * @param fragment Fragment
     * @param url 图片地址
     * @param imageView 目标ImageView
     * @param defaultRes 默认占位图资源ID
     * @param listener 请求监听器
     */
    public static void loadImageForFragment(Fragment fragment, String url, ImageView imageView,
                                            int defaultRes, RequestListener<Drawable> listener) {
        try {
            // Glide.with(fragment) is reached only when every check passes. Otherwise no request
            // is made and listener is never called.
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isDestroyed()
                    && !fragment.getActivity().isFinishing() && fragment.isAdded()) {

                if (!TextUtils.isEmpty(url)) {
                    Glide.with(fragment)
                            .load(url)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(true)
                            .placeholder(defaultRes)
                            .error(defaultRes)
                            .dontAnimate()
                            .listener(listener)
                            .into(imageView);
                } else {
                    // This branch attaches no listener, so listener only hears about loads of a
                    // non-empty url.
                    Glide.with(fragment)
                            .load(defaultRes)
                            .into(imageView);
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("Glide加载图片出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * 加载高斯模糊效果的图片
     *
     * @param context 上下文
     * @param url 图片地址
     * @param defaultRes 默认占位图资源ID（未使用）
     * @param imageView 目标ImageView
     */
    public static void loadRoundedImage(Context context, Object url, int defaultRes, ImageView imageView) {
        try {
            Glide.with(context)
                    .load(url)
                    .transform(new BlurTransformation(10))
                    .into(imageView);
        } catch (Exception e) {
            new StringBuilder().append("Glide加载图片出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * 在low memory时调用，释放内存缓存
     */
    public static void releaseImageOnLowMemory(Context context) {
        try {
            // Exceptions are swallowed so that a memory callback never throws into its caller.
            Glide.get(context).onLowMemory();
        } catch (Exception e) {
            new StringBuilder().append("Glide onLowMemory出现异常[").append(e.getMessage()).append("]");
        }
    }

    /**
     * 在trim memory时调用，根据级别释放资源
     *
     * @param level trim级别，如 ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
     */
    public static void releaseImageOnTrimMemory(Context context, int level) {
        try {
            Glide.get(context).onTrimMemory(level);
        } catch (Exception e) {
            new StringBuilder().append("Glide onTrimMemory出现异常[").append(e.getMessage()).append("]");
        }
    }
}
