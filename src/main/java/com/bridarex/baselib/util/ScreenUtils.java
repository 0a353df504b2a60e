/*
 * Gathers static helpers for an Android app: screen size and unit conversion, date parsing and
 * formatting, age and month-span arithmetic, app and device info, Wi-Fi and network checks, intent
 * launching, and copying files into the shared media store. The copy path runs copyFileWithToast,
 * copyFile, then copyFileToMediaStore, which uses getRelativeMediaDir and getMimeType to describe
 * the new entry and reports through a CopyCallback; that result is then posted to the main thread
 * for showCopyResultToast. Age text comes from getAge via getAgeBetween, while getAgeInMonths
 * chains getMonthsBetween, parseDateParts, getDaysInMonthOf and getDaysInMonth. The class holds no
 * fields; the only shared state is the class lock taken by the two synchronized copy methods.
 * Several methods catch failures and return a default such as "", 1, "0" or a false callback.
 */
package com.bridarex.baselib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.bridarex.baselib.R;
import com.bridarex.baselib.base.BaseApplication;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.Utils;
import com.bridarex.baselib.filter.EncryptUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import callback.CopyCallback;

public class ScreenUtils {

    public static String getPackageName2(Context context) {
        return context.getPackageName();
    }

    /**
     * Builds "Android,<brand>/<model>,<release>,<versionName>(<versionCode>)"; the version parts
     * come from getAppVersionName and getAppVersionCode, so a failed lookup shows as an empty name
     * and code 1.
     */
    public static String getDeviceInfo() {
        return String.format(Locale.getDefault(), "Android,%s/%s,%s,%s(%s)", Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, getAppVersionName(), getAppVersionCode());
    }

    /**
     * Same text as getDeviceInfo without the app version suffix.
     */
    public static String getDeviceBrief() {
        return String.format(Locale.getDefault(), "Android,%s/%s,%s", Build.BRAND, Build.MODEL, Build.VERSION.RELEASE);
    }

    /**
     * 获取相对媒体目录
     */
    public static String getRelativeMediaDir(String absPath) {
        // Falls back to the DCIM folder name, which has no trailing slash, when the path names
        // none of the three media roots; for "/sdcard/Download/a.png" the result is just "DCIM".
        String result = Environment.DIRECTORY_DCIM;
        // The roots are tested in this order, so a path containing both "DCIM" and "Pictures" is
        // cut at "DCIM"; for "/storage/emulated/0/DCIM/Camera/a.jpg" the cut gives
        // "DCIM/Camera/a.jpg".
        if (absPath.contains("DCIM")) {
            result = absPath.substring(absPath.indexOf("DCIM"));
        } else if (absPath.contains("Pictures")) {
            result = absPath.substring(absPath.indexOf("Pictures"));
        } else if (absPath.contains("Movies")) {
            result = absPath.substring(absPath.indexOf("Movies"));
        }

        // 去掉最后的文件名
        if (result.contains("/")) {
            // Keeps everything up to and including the last slash, so "DCIM/Camera/a.jpg" becomes
            // "DCIM/Camera/", the form copyFileToMediaStore stores as the relative path.
            result = result.substring(0, result.lastIndexOf("/") + 1);
        }
        return result;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Pixel height reported by the default display of the window manager reached through this
        // context.
        return dm.heightPixels;
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * 获取屏幕宽度，单位：dp
     */
    public static int getScreenWidthDp(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Divides pixels by density and truncates; a 1080-pixel width at density 2.75 gives 392.7,
        // returned as 392.
        return (int) (dm.widthPixels / dm.density);
    }

    /**
     * raw资源的Uri，如播放raw中的视频
     */
    public static Uri getRawUri(int rawId) {
        // Builds an android.resource URI of the form package/resourceId against the application
        // context, so the caller needs no context of its own.
        return Uri.parse("android.resource://" + Utils.getApp().getPackageName() + "/" + rawId);
    }

    /**
     * 获取字体资源
     */
    public static Typeface getFont(int fontId) {
        // Resolves the font through the application resources rather than a caller context.
        return Utils.getApp().getResources().getFont(fontId);
    }

    /**
     * 列表滑动比例（已滑过的页数，如2.0）转为指示器进度，单位：百分之一页
     */
    public static int toProgress(float scrollRatio) {
        // Rounds to the nearest hundredth of a page: 1.5 pages scrolled gives 150, 0.256 gives 26.
        return Math.round(scrollRatio * 100);
    }

    /**
     * 获取当前日期，格式：yyyy-MM-dd
     */
    public static String getTodayDate() {
        long date = System.currentTimeMillis();
        // Formats with a fixed locale, so the output does not depend on the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return format.format(new Date(date));
    }

    /**
     * 转换时间为月日，08-02
     */
    public static String toMonthDay(String str) {
        String result = "";
        // Expects the full "yyyy-MM-dd hh:mm:ss" shape; text that fails to parse leaves d null and
        // the method returns "".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
        Date d = null;
        try {
            d = format.parse(str);
        } catch (Exception e) {
            // The error text is built and dropped, so a parse failure is silent.
            new StringBuilder().append("解析时间格式出现错误[" + e.getMessage() + "]");
        }
        if (d == null) return result;
        format = new SimpleDateFormat("MM-dd", Locale.getDefault());
        // Keeps only month and day, zero-padded: a parsed 2023-08-02 gives "08-02".
        result = format.format(d);
        return result;
    }

    /**
     * 转换时间为整型：年，月，日，小时，分钟，秒，像数组{2023,4,5,13,45,59}
     */
    public static int[] parseDateParts(String date, String matrix) {
        int[] result = new int[6];
        // Parsing is delegated to TimeUtils with the caller's pattern, so date and matrix must
        // agree in shape.
        Date d = TimeUtils.string2Date(date, matrix);
        Calendar cl = Calendar.getInstance();
        cl.setTime(d);
        result[0] = cl.get(Calendar.YEAR);
        // Calendar months start at 0, hence the +1 so January is reported as 1.
        result[1] = cl.get(Calendar.MONTH) + 1;
        result[2] = cl.get(Calendar.DAY_OF_MONTH);
        // HOUR_OF_DAY gives 0 to 23, so 1:45 pm is stored as 13.
        result[3] = cl.get(Calendar.HOUR_OF_DAY);
        result[4] = cl.get(Calendar.MINUTE);
        result[5] = cl.get(Calendar.SECOND);
        return result;
    }

    /**
     * 获取app版本号
     *
     * @return 版本号
     */
    public static long getAppVersionCode() {
        // Stays 1 when the package lookup throws, so callers always get a number.
        long result = 1;
        try {
            PackageManager packageManager = Utils.getApp().getPackageManager();
            result = packageManager.getPackageInfo(Utils.getApp().getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            new StringBuilder().append("获取版本号出错[" + e.getMessage() + "]");
        }
        return result;
    }

    /**
     * 获取App版本名称
     */
    public static String getAppVersionName() {
        // Stays empty when the package lookup throws.
        String result = "";
        try {
            PackageManager packageManager = Utils.getApp().getPackageManager();
            result = packageManager.getPackageInfo(Utils.getApp().getPackageName(), 0).versionName;
        } catch (Exception e) {
            new StringBuilder().append("获取版本名称出错[" + e.getMessage() + "]");
        }
        return result;
    }

    /**
     * 获取视频时长，如 01:30，获取失败时返回 0
     */
    public static String getVideoDuration(String path) {
        long duration = 0;

        // 获取视频时长
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The player is prepared synchronously from the path; a failure here is swallowed and the
        // duration is still read below.
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (Exception e) {
            new StringBuilder().append("获取视频时长出现错误[" + e.getMessage() + "]");
        }

        duration = mediaPlayer.getDuration();
        // Releasing here frees the native player on both the success and the failure path.
        mediaPlayer.release();

        // Only a positive duration is formatted through formatDurationMillis, e.g. 90,500 ms gives
        // "01:30"; anything else yields the string "0".
        if (duration > 0) {
            return formatDurationMillis(duration);
        }
        return "0";
    }

    /**
     * 获取wifi网络连接的SSID名称
     */
    public static String getWifiSsid(Context context) {
        // An empty result covers a missing Wi-Fi service or missing connection info.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String result = "";
        if (wifiManager == null) {
            return result;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return result;
        }

        // 需要去掉前后的双引号
        String orig = wifiInfo.getSSID();
        // Only a quoted name longer than two characters is unwrapped, so "Home" with its quotes
        // yields Home, while an unquoted value leaves the result empty.
        if (orig.length() > 2 && orig.charAt(0) == '\"' && orig.charAt(orig.length() - 1) == '\"') {
            result = orig.substring(1, orig.length() - 1); // 不取前后两个字符
        }

        return result;
    }

    /**
     * 获取日期的值，如1月，在2023-01-01这样的日期中
     */
    public static String getDatePart(String date, int field) {
        String result;
        // Only the date part is parsed; text not in yyyy-MM-dd form leaves d null and the method
        // returns "".
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date d = null;
        try {
            d = format.parse(date);
        } catch (Exception e) {
            new StringBuilder().append("解析时间格式出现错误[" + e.getMessage() + "]");
        }

        if (d == null) return "";

        GregorianCalendar cl = new GregorianCalendar();
        cl.setTime(d);

        // field 1 picks the year, 2 the month without padding, and any other value the day padded
        // to two digits: for "2023-01-05" these give "2023", "1" and "05".
        if (field == 1) {
            result = String.valueOf(cl.get(Calendar.YEAR));
        } else if (field == 2) {
            result = String.valueOf(cl.get(Calendar.MONTH) + 1);
        } else {
            if (cl.get(Calendar.DAY_OF_MONTH) < 10) {
                result = "0" + cl.get(Calendar.DAY_OF_MONTH);
            } else {
                result = String.valueOf(cl.get(Calendar.DAY_OF_MONTH));
            }
        }

        return result;
    }

    /**
     * 隐藏底部的虚拟键
     */
    public static void hideNavigationBar(Context context) {
        // Sticky immersive mode lets a swipe show the bar briefly, after which it hides again by
        // itself.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The context must be an Activity; any other context fails on this cast with a
        // ClassCastException.
        View decorView = ((Activity) context).getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * 是否为2.4GHz频段的wifi
     *
     * @param wifiFrequency 实时获取的wifi频率
     */
    public static boolean isTwoPointFourGhz(int wifiFrequency) {
        // Bounds are exclusive and in MHz: 2412 passes, while 2400 and 2500 do not.
        return wifiFrequency > 2400 && wifiFrequency < 2500;
    }

    /**
     * 是否为5GHz频段的wifi
     *
     * @param wifiFrequency 实时获取的wifi频率
     */
    public static boolean isFiveGhz(int wifiFrequency) {
        // Same exclusive check for the 5 GHz band, so 5180 passes and 4900 does not.
        return wifiFrequency > 4900 && wifiFrequency < 5900;
    }

    public static boolean isActivityAlive(Activity activity) {
        // A null activity counts as not alive, as does one that is already finishing.
        return (null != activity) && !activity.isFinishing();
    }

    /**
     * 判断地区是否香港、台湾等繁体中文地区
     */
    public static boolean isTraditionalChinese(Context context) {
        // Only the first locale in the list is checked. A null context falls back to Utils.getApp().
        LocaleList localeList = (context == null ? Utils.getApp() : context).getResources().getConfiguration().getLocales();
        Locale defaultLocale = localeList.get(0);
        String languageTag = defaultLocale.toLanguageTag();
        return languageTag.contains("Hant") || languageTag.contains("TW") || languageTag.contains("HK");
    }

    public static boolean isExternalStorageMounted() {
        boolean result;
        String status = Environment.getExternalStorageState();
        // Only the fully mounted state counts; a read-only mount returns false.
        result = status.equals(Environment.MEDIA_MOUNTED);
        return result;
    }

    /**
     * 判断网络是否已连接
     *
     * @param context 上下文
     */
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means no connection, so result stays false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            result = networkInfo.isConnected();
        }

        return result;
    }

    public static boolean isChineseLocale(Context context) {
        // A null context falls back to the application context, and only the first configured
        // locale is checked.
        LocaleList localeList = (context == null ? Utils.getApp() : context).getResources().getConfiguration().getLocales();
        Locale defaultLocale = localeList.get(0);
        // Compares the language code of that locale, so zh-CN, zh-TW and zh-HK all count as
        // Chinese.
        return defaultLocale.getLanguage().endsWith("zh");
    }

    /**
     * 跳转外部打开
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag lets a non-Activity context start the viewer; if nothing can handle
        // the URL, startActivity throws and the exception reaches the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public static void showCopyResultToast(boolean ret, boolean needDel, String path, Context context, String toast) {
        // On success the source is deleted first when needDel is set, then the caller's toast text
        // is shown; on failure a fixed message in Chinese or English is chosen by isChineseLocale.
        if (ret) {
            // 删除源文件
            if (needDel) {
                com.blankj.utilcode.util.FileUtils.delete(path);
            }
            ToastUtil.showCenter(context, toast);
        } else {
            if (isChineseLocale(context)) {
                ToastUtil.showCenter(context, "复制单个文件操作出错");
            } else {
                ToastUtil.showCenter(context, "Error occur when copy file");
            }
        }
    }

    public static void postCopyResultToast(boolean needDel, String path, Context context, String toast, boolean ret) {
        // Posts to the main looper so the toast can be shown even when the copy finished on a
        // worker thread; the boolean result moves from last position here to first in
        // showCopyResultToast.
        new Handler(Looper.getMainLooper()).post(() -> ScreenUtils.showCopyResultToast(ret, needDel, path, context, toast));
    }

    public static void onMediaScanned(String path, Uri uri) {
    }

    /**
     * 打开应用市场
     *
     * @param context             上下文
     * @param appId               app包名
     * @param httpFallbackScheme  应用市场包名，为空时不限定
     * @param autoFallbackHttp    找不到应用市场时是否回退打开链接
     * @param httpFallbackScheme2 回退打开的链接
     */
    @SuppressLint("QueryPermissionsNeeded")
    public static void openAppMarket(Context context, String appId, String httpFallbackScheme, boolean autoFallbackHttp, String httpFallbackScheme2) {
        // Does nothing when no package id is given.
        if (TextUtils.isEmpty(appId)) return;
        Intent it = new Intent(Intent.ACTION_VIEW);
        // market前面的“market://”是固定写法，后面则是要到应用市场显示应用程序的详细页面的包名
        it.setData(Uri.parse("market://details?id=" + appId));
        // 指定了应用市场包名时才限定
        if (!TextUtils.isEmpty(httpFallbackScheme)) it.setPackage(httpFallbackScheme);
        // When no activity resolves the market intent, the method either stops or, with
        // autoFallbackHttp set, clears the package restriction and retargets the intent at
        // httpFallbackScheme2.
        if (it.resolveActivity(context.getPackageManager()) == null) {
            LogUtils2.verbose("context.getPackageManager() == null");
            if (!autoFallbackHttp) {
                return;
            }
            // 没有可用的应用市场时回退打开链接
            it.setPackage(null);
            it.setData(Uri.parse(httpFallbackScheme2));
        }
        try {
            // Launch errors are caught and dropped, so a failed start is silent.
            context.startActivity(it);
        } catch (Exception e) {
            new StringBuilder().append("启动应用市场出现错误[" + e.getMessage() + "]");
        }
    }

    /**
     * 多个元素使用逗号分割
     *
     * @param list 数组
     */
    public static String joinWithComma(List<String> list) {
        StringBuilder result = new StringBuilder();
        // A null or empty list gives "".
        if (list == null || list.isEmpty()) return result.toString();

        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            result.append(s);
            // The separator is written only between items, so ["a","b","c"] gives "a,b,c"; a null
            // element is appended as the text null.
            if (i < list.size() - 1) {
                result.append(",");
            }
        }
        return result.toString();
    }

    /**
     * 扫描文件
     */
    public static void scanMediaFile(Context context, String path) {
        try {
            // Passing null MIME types lets the scanner infer the type from the file; completion is
            // forwarded to onMediaScanned.
            MediaScannerConnection.scanFile(context,
                    new String[]{path},
                    null,
                    (scannedPath, uri) -> ScreenUtils.onMediaScanned(scannedPath, uri));
        } catch (Exception e) {
            new StringBuilder().append("扫描文件出错[" + e.getMessage() + "]");
        }
    }

    /**
     * Object 转 List<T>
     */
    public static <T> List<T> castList(Object o, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        // Anything that is not a List, including null, returns null rather than an empty list.
        if (o instanceof List<?>) {
            for (Object x : (List<?>) o) {
                // Each element is cast to clazz; a mismatched element throws ClassCastException,
                // while a null element is kept as null.
                result.add(clazz.cast(x));
            }
            return result;
        }
        return null;
    }

    /**
     * 扫描文件
     */
    public static void scanMediaFileWithListener(Context context, String path, MediaScannerConnection.OnScanCompletedListener listener) {
        try {
            // Same scan as scanMediaFile, but completion goes to the caller's listener.
            MediaScannerConnection.scanFile(context,
                    new String[]{path},
                    null,
                    listener);
        } catch (Exception e) {
            new StringBuilder().append("扫描文件出错[" + e.getMessage() + "]");
        }
    }

    /**
     * 复制文件
     */
    public static synchronized void copyFile(Context context, String srcPath, String dstPath, CopyCallback cb) {
        // Static synchronized, so copies are serialized on the class lock; the call into
        // copyFileToMediaStore re-enters the same lock.
        copyFileToMediaStore(context, srcPath, dstPath, cb);
    }

    /**
     * 发送广播通知媒体库扫描文件
     */
    public static void notifyMediaScanner(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Builds a file URI from the path so the broadcast asks the media scanner to index that
        // single file.
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * 复制文件，并显示结果
     */
    public static void copyFileWithToast(Context context, boolean needDel, String srcPath, String dstPath, String toast) {
        // The lambda receives the copy result and passes srcPath as the file to delete when
        // needDel is set.
        copyFile(context, srcPath, dstPath, ret -> ScreenUtils.postCopyResultToast(needDel, srcPath, context, toast, ret));
    }

    public static void setDimBehind(Activity activity, float dim, boolean dimb) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // dim is written to the window alpha, the window's own opacity from 0 to 1, while dimb
        // adds or clears dimming of what lies behind the window.
        params.alpha = dim;
        window.setAttributes(params);
        if (dimb) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * 使用 MediaStore 复制文件到媒体库
     */
    public static synchronized void copyFileToMediaStore(Context context, String srcPath,
                                                         String dstPath, CopyCallback callback) {
        // The whole copy runs inside one try, so any failure below ends with a false callback;
        // callback may be null throughout.
        try {
            java.io.File srcFile = new java.io.File(srcPath);
            // A missing source reports false without touching the media store.
            if (!srcFile.exists()) {
                if (callback != null) callback.onResult(false);
                return;
            }

            // 创建目标文件名
            java.io.File dstFile = new java.io.File(dstPath);
            String dstFileName = dstFile.getName();
            // Only the directory part of dstPath becomes the relative path and only its name part
            // the display name; ".../DCIM/Camera/b.jpg" gives "DCIM/Camera/" and "b.jpg".
            String relativePath = getRelativeMediaDir(dstPath);

            // 使用 MediaStore 插入新文件
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, dstFileName);
            // The MIME type comes from the source path, not from dstPath.
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(srcPath));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // IS_PENDING 1 keeps the new entry hidden from other apps until it is cleared after
            // the bytes are written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri uri;
            String suffix = srcPath.toLowerCase();
            // Only .mp4 and .mkv, matched case-insensitively on the source path, go to the video
            // collection; every other file is inserted as an image.
            if (suffix.endsWith(".mp4") || suffix.endsWith(".mkv")) {
                uri = context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                uri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            // A null insert result means the media store refused the entry, which is reported as
            // false.
            if (uri == null) {
                if (callback != null) callback.onResult(false);
                return;
            }

            // Both streams are closed by try-with-resources before the entry is marked complete.
            try (OutputStream out = context.getContentResolver().openOutputStream(uri);
                 InputStream in = new java.io.FileInputStream(srcFile)) {

                // 复制文件内容
                byte[] buffer = new byte[8192];
                int length;
                // Copies in 8 KB chunks until read returns -1 at end of file.
                while ((length = in.read(buffer)) != -1) {
                    if (out == null) {
                        break;
                    }
                    out.write(buffer, 0, length);
                }
            } catch (Exception e) {
                // Deletes the half-written entry so no pending row is left, then rethrows so the
                // outer catch reports false.
                context.getContentResolver().delete(uri, null, null);
                throw e;
            }

            // 标记文件复制完成
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);

            if (callback != null) callback.onResult(true);

        } catch (Exception e) {
            // The message is built and dropped; the caller learns of the failure only through the
            // false callback.
            new StringBuilder().append("复制错误: " + e.getMessage());
            if (callback != null) callback.onResult(false);
        }
    }

    public static void setScreenBrightness(Activity activity, float brightness) {
        // 获取当前的window对象
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // brightness的范围是0-1，0为最暗，1为最亮
        params.screenBrightness = brightness;
        // Applies only to this window; the system brightness setting is left unchanged.
        window.setAttributes(params);
    }

    /**
     * dp转px
     */
    public static int dpToPx(Context context, float dpValue) {
        float value = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                (context == null ? Utils.getApp() : context).getResources().getDisplayMetrics()
        );
        // Adding 0.5 before the int cast rounds positive values to nearest: 10 dp at density 2.625
        // is 26.25, returned as 26. A null context uses the application's display metrics.
        return (int) (value + 0.5);
    }

    /**
     * sp转px
     */
    public static int spToPx(Context context, float spValue) {
        float value = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                spValue,
                (context == null ? Utils.getApp() : context).getResources().getDisplayMetrics()
        );
        // The sp unit also applies the user's font scale, then rounds the same way as dpToPx.
        return (int) (value + 0.5);
    }

    /**
     * 获取2.4GHz频段的wifi名称
     *
     * @param context 上下文
     */
    @SuppressLint("WifiManagerPotentialLeak")
    public static String getWifiSsid24Ghz(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String result = "";
        if (wifiManager == null) {
            return result;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return result;
        }

        // Same as getWifiSsid except that a connection outside the 2.4 GHz band returns "".
        if (!isTwoPointFourGhz(wifiInfo.getFrequency())) {
            return result;
        }

        // 需要去掉前后的双引号
        String orig = wifiInfo.getSSID();
        if (orig.length() > 2 && orig.charAt(0) == '\"' && orig.charAt(orig.length() - 1) == '\"') {
            result = orig.substring(1, orig.length() - 1); // 不取前后两个字符
        }

        return result;
    }

    /**
     * 格式化时长，如00:01:30，表示1分30秒
     *
     * @param duration 时长，单位：秒
     */
    public static String formatDuration(int duration) {
        StringBuilder durationStr = new StringBuilder();

        // Pads to at least two digits; 100 hours or more print with more digits.
        DecimalFormat df = new DecimalFormat("00");
        // Splits whole seconds: 3725 gives hour 1, minute 2, second 5, formatted "01:02:05".
        int hour = duration / 3600;
        int minute = duration % 3600 / 60;
        int second = duration % 60;
        // The hour part is written only when nonzero, so 90 seconds gives "01:30".
        if (hour > 0) {
            durationStr.append(df.format(hour));
            durationStr.append(":");
        }

        durationStr.append(df.format(minute));
        durationStr.append(":");
        durationStr.append(df.format(second));
        return durationStr.toString();
    }

    /**
     * 获取多少天以前
     *
     * @param createTime 格式：2023-03-01
     */
    public static int getDaysSince(String createTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Both today and createTime are read as yyyy-MM-dd, so time of day is ignored, and the
        // span is counted in units of 86,400,000 ms, one day.
        return (int) TimeUtils.getTimeSpan(TimeUtils.getNowString(format), createTime, format, (24 * 60 * 60 * 1000));
    }

    /**
     * 格式化时长，如00:01:30，表示1分30秒
     *
     * @param duration 时长，单位：毫秒
     */
    public static String formatDurationMillis(long duration) {
        // Integer division drops leftover milliseconds: 90,999 ms becomes 90 seconds.
        return formatDuration((int) (duration / 1000));
    }

    /**
     * 根据生日获取宝宝的年龄
     *
     * @param strBirthday 格式：2023-02-01 10:30:00或2023-02-01
     */
    public static String getAge(String strBirthday) {
        // An empty end date makes getAgeBetween measure up to the current date.
        return getAgeBetween(strBirthday, "");
    }

    public static void openDouyinLink(Context context, String link) {
        // Only links starting with this scheme prefix are handled; any other link is ignored.
        if (link.startsWith("snssdk1128:")) {
            if (com.blankj.utilcode.util.AppUtils.isAppInstalled("com.ss.android.ugc.aweme")) {
                ToastUtil.showDefault(context, "即将跳转第三方应用");
                ScreenUtils.openUrl(context, link);
            } else {
                // Only this branch, taken when the app is reported as not installed, catches a
                // failed launch and shows the install hint instead.
                try {
                    ToastUtil.showDefault(context, "即将跳转第三方应用");
                    ScreenUtils.openUrl(context, link);
                } catch (Exception e) {
                    ToastUtil.showDefault(context, "“抖音”应用程序未安装，请前往应用商城安装");
                }
            }
        }
    }

    /**
     * 计算两个日期的间隔，返回以年、月、天表示的文本；结束日期为空时取当前日期
     *
     * @param strFromDate 格式：2023-02-01 10:30:00或2023-02-01
     * @param strToDate   格式：2023-02-01 10:30:00或2023-02-01
     */
    public static String getAgeBetween(String strFromDate, String strToDate) {
        // Drops any time part after the first space, then reads year, month and day from the
        // dash-separated text; a missing part or non-number throws.
        int cutHour = strFromDate.indexOf(" ");
        if (cutHour != -1) {
            strFromDate = strFromDate.substring(0, cutHour);
        }
        String[] birthArray = strFromDate.split("-");

        int birthYear = Integer.parseInt(birthArray[0]);
        int birthMonth = Integer.parseInt(birthArray[1]);
        int birthDay = Integer.parseInt(birthArray[2]);

        // 生日
        Calendar cal = new GregorianCalendar(birthYear, birthMonth - 1, birthDay);

        int yearMinus;
        int monthMinus;
        int dayMinus;

        // Stays the current time when no end date is given, and serves as the reference for the
        // month-length borrow below.
        Calendar endCal = Calendar.getInstance();
        if (TextUtils.isEmpty(strToDate)) {
            // 比较截止时间
            Calendar cur = Calendar.getInstance();
            // Field-by-field differences, any of which may be negative before the borrows below.
            yearMinus = cur.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
            monthMinus = cur.get(Calendar.MONTH) - cal.get(Calendar.MONTH);
            dayMinus = cur.get(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH);
        } else {
            int cutHour2 = strToDate.indexOf(" ");
            if (cutHour2 != -1) {
                strToDate = strToDate.substring(0, cutHour2);
            }
            String[] endArray = strToDate.split("-");

            int endYear = Integer.parseInt(endArray[0]);
            int endMonth = Integer.parseInt(endArray[1]);
            int endDay = Integer.parseInt(endArray[2]);

            // 结束时间
            Calendar end = new GregorianCalendar(endYear, endMonth - 1, endDay);
            endCal = end;
            yearMinus = end.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
            dayMinus = end.get(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH);
            monthMinus = end.get(Calendar.MONTH) - cal.get(Calendar.MONTH);
        }

        // Borrows one month when the end day is earlier than the start day. The days added are the
        // length of the month before the end date, or before the current month when no end date is given.
        if (dayMinus < 0) {
            monthMinus -= 1;
            Calendar temp = (Calendar) endCal.clone();
            temp.add(Calendar.MONTH, -1);
            dayMinus += temp.getActualMaximum(Calendar.DAY_OF_MONTH);

            // Can still be negative after the borrow when the start day exceeds the borrowed
            // month's length; it is then turned into a small positive count: from 2023-01-31 to
            // 2023-03-01 the sum is 1 - 31 + 28 = -2, giving 1.
            if (dayMinus < 0) {
                dayMinus = dayMinus + 1;
                dayMinus = Math.abs(dayMinus);
            }
        }
        // A negative month difference borrows a year: from 2022-11-05 to 2023-02-05 the month
        // difference -9 becomes 3 and the year difference drops to 0.
        if (monthMinus < 0) {
            monthMinus = (monthMinus + 12) % 12;
            yearMinus--;
        }

        int daysMinus = dayMinus;
        StringBuilder builder = new StringBuilder();

        // The text is assembled from localized unit strings: years if any, then months; days
        // follow years only when months are zero, so 2022-03-10 to 2023-05-20 gives 1 year 2
        // months with the days left out.
        if (yearMinus > 0) {
            builder.append(yearMinus);
            builder.append(BaseApplication.getInstance().getResources().getString(R.string.baby_year));
        }

        if (monthMinus > 0) {
            builder.append(monthMinus);
            builder.append(BaseApplication.getInstance().getResources().getString(R.string.baby_month));
        } else if (yearMinus > 0 && dayMinus > 0) {
            builder.append(dayMinus);
            builder.append(BaseApplication.getInstance().getResources().getString(R.string.baby_day));
        }

        // Under a year with no months, a zero day difference shows the birth text and any other
        // day count is shown plus one, so 2023-05-10 to 2023-05-13 gives 4 days; with months,
        // positive days are appended, and 2022-11-05 to 2023-02-05 gives 3 months alone.
        if (yearMinus == 0) {
            if (monthMinus == 0) {
                if (dayMinus == 0) {
                    builder.append(BaseApplication.getInstance().getResources().getString(R.string.baby_birth));
                } else {
                    builder.append((daysMinus + 1));
                    builder.append(BaseApplication.getInstance().getResources().getString(R.string.baby_day));
                }
            } else if (dayMinus > 0) {
                builder.append(daysMinus);
                builder.append(BaseApplication.getInstance().getResources().getString(R.string.baby_day));
            }
        }

        return builder.toString();
    }

    /**
     * 颜色值转HEX字符串
     */
    public static String colorToHex(int color) {
        StringBuilder builder = new StringBuilder();
        String red = Integer.toHexString(Color.red(color));
        String green = Integer.toHexString(Color.green(color));
        String blue = Integer.toHexString(Color.blue(color));
        // Pads each channel to two hex digits; alpha is ignored and letters stay lower case, so
        // 0xFF0A0BFF gives "#0a0bff".
        red = (red.length() == 1) ? "0" + red : red;
        green = (green.length() == 1) ? "0" + green : green;
        blue = (blue.length() == 1) ? "0" + blue : blue;
        builder.append("#");
        builder.append(red);
        builder.append(green);
        builder.append(blue);
        return builder.toString();
    }

    /**
     * 根据生日获取宝宝的年龄，单位：月
     *
     * @param strBirthday 格式：2023-02-01 10:30:00或2023-02-01
     */
    public static int getAgeInMonths(String strBirthday) {
        // An empty birthday returns -1.
        if (TextUtils.isEmpty(strBirthday)) {
            return -1;
        }
        // The current time is passed as the end date; the fractional month count from
        // getMonthsBetween is truncated toward zero, so 1.84 months gives 1.
        return (int) (getMonthsBetween(strBirthday, TimeUtils.getNowString()));
    }

    /**
     * 将时长拆分成{时，分，秒}
     *
     * @param duration 秒
     */
    public static int[] splitDuration(long duration) {
        int[] result = new int[3];
        // Under a minute only seconds are set. Exactly 60 skips the middle branch, but the last
        // branch still yields {0,1,0}; 3725 gives {1,2,5}.
        if (duration < 60) {
            result[2] = (int) duration;
        } else if (duration > 60 && duration < 3600) {
            result[1] = (int) (duration / 60L);
            result[2] = (int) (duration % 60L);
        } else {
            result[0] = (int) (duration / 3600L);
            result[1] = (int) (duration % 3600L / 60L);
            result[2] = (int) (duration % 60L);
        }
        return result;
    }

    /**
     * 获取本机Android ID，获取不到时随机生成20位字符串
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty or null ANDROID_ID triggers the fallback, which is generated fresh on every
        // call and not stored, so it differs between calls.
        if (TextUtils.isEmpty(result)) {
            StringBuilder builder = new StringBuilder();
            String str = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            char[] cs = str.toCharArray();
            for (int i = 0; i < 20; ++i) {
                // Picks 20 characters uniformly from the 62 digits and letters.
                int index = new Random().nextInt(cs.length);
                builder.append(cs[index]);
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * 生成密码
     */
    public static String generatePassword(String email, String password) {
        // Nulls become empty strings before delegating to EncryptUtils.
        if (email == null) {
            email = "";
        }
        if (password == null) {
            password = "";
        }
        return EncryptUtils.INSTANCE.generatePassword(email, password);
    }

    /**
     * 解码bitmap
     */
    public static Bitmap decodeBitmap(byte[] pData) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(pData);
        // Sample size 2 decodes at half width and half height, a quarter of the pixels.
        BitmapFactory.Options opt = createBitmapOptions(2);
        return BitmapFactory.decodeStream(inputStream, null, opt);
    }

    /**
     * 创建bitmap配置
     */
    public static BitmapFactory.Options createBitmapOptions(int scaleTo) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inSampleSize = scaleTo;
        try {
            // The field is looked up by reflection and set when it exists; if it does not, the
            // exception is dropped and the options are returned without it.
            Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
            field.setBoolean(opt, true);
        } catch (Exception e) {
            new StringBuilder().append("获取bitmap配置出现异常[" + e.getMessage() + "]");
        }
        return opt;
    }

    /**
     * bitmap 转 PngBytes
     */
    public static byte[] bitmapToPngBytes(Bitmap srcBitmap) {
        byte[] result = null;
        // A null or recycled bitmap gives null instead of bytes.
        if (srcBitmap == null || srcBitmap.isRecycled()) {
            return result;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // PNG为无损格式，quality参数无效
        srcBitmap.compress(Bitmap.CompressFormat.PNG, 0, output);
        result = output.toByteArray();
        return result;
    }

    public static String getCurrentDate() {
        String result;
        // Same format as getTodayDate, but follows the default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        result = format.format(new Date());
        return result;
    }

    public static String getCurrentYearMonth() {
        String result;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        result = format.format(new Date());
        return result;
    }

    public static String getFileName(String path) {
        String result = "";
        // Returns the text after the last slash; "a/b/c.jpg" gives "c.jpg", but "c.jpg" with no
        // slash gives "".
        int index = path.lastIndexOf("/");
        if (index != -1) {
            result = path.substring(index + 1);
        }
        return result;
    }

    /**
     * 根据分数转换星星个数
     * @param rating 浮点评分
     */
    public static int ratingToStars(float rating) {
        /*
         * 1星：info > 0.5 && info <= 1.5
         * 2星：info > 1.5 && info <= 2.5
         * 3星：info > 2.5 && info <= 3.5
         * 4星：info > 3.5 && info <= 4.5
         * 5星：info > 4.5 && info <= 5.5
         * 6星：info > 5.5 && info <= 6.5
         * 7星：info > 6.5 && info <= 7.5
         * 8星：info > 7.5 && info <= 8.5
         * 9星：info > 8.5 && info <= 9.5
         * 10星：info > 9.5 && info <= 10.5
         */

        double info = (double) rating;
        // Each range includes its upper bound, so ties round down: 2.5 gives 2 and 2.6 gives 3;
        // 0.5 or less and anything above 10.5 give 0.
        int result = 0;
        if (0.5 < info && info <= 1.5) {
            result = 1;
        } else if (1.5 < info && info <= 2.5) {
            result = 2;
        } else if (2.5 < info && info <= 3.5) {
            result = 3;
        } else if (3.5 < info && info <= 4.5) {
            result = 4;
        } else if (4.5 < info && info <= 5.5) {
            result = 5;
        } else if (5.5 < info && info <= 6.5) {
            result = 6;
        } else if (6.5 < info && info <= 7.5) {
            result = 7;
        } else if (7.5 < info && info <= 8.5) {
            result = 8;
        } else if (8.5 < info && info <= 9.5) {
            result = 9;
        } else if (9.5 < info && info <= 10.5) {
            result = 10;
        }
        return result;
    }

    public static String getMimeType(String filePath) {
        // When this yields null or empty, the text after the last dot is tried instead; a dot at
        // index 0 is not used.
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (extension == null || extension.isEmpty()) {
            // 如果上面方法失败，尝试直接从路径中获取扩展名
            int dotIndex = filePath.lastIndexOf('.');
            if (dotIndex > 0) {
                extension = filePath.substring(dotIndex + 1);
            }
        }

        if (extension != null) {
            // Lower-casing lets "clip.MP4" and "clip.mp4" map to the same type.
            extension = extension.toLowerCase();
        }

        // 通过MimeTypeMap获取MIME类型
        String type = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;

        // 如果还是无法确定，默认使用image/jpeg
        if (type == null) {
            // Unknown extensions fall back to image/jpeg, which copyFileToMediaStore then stores
            // as the entry's MIME type.
            type = "image/jpeg";
        }

        return type;
    }

    /**
     * 获取某年某月有多少天
     * @param year 年份
     * @param month 月份
     */
    public static int getDaysInMonth(int year, int month) {
        // 创建Calendar实例
        Calendar calendar = Calendar.getInstance();

        // 设置年份和月份
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month-1); // 注意：Calendar中月份从0开始，所以需要减1
        calendar.set(Calendar.DAY_OF_MONTH, 1); // 设置为该月的第一天

        // 获取该月的最大天数
        calendar.roll(Calendar.DAY_OF_MONTH, -1); // 滚动到该月的最后一天
        // Day 1 is set first so a current day such as 31 cannot push a short month into the next;
        // roll then changes only the day field and wraps within the month to its last day, so year
        // 2024, month 2 gives 29.
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取日期所在月份有多少天
     * @param dateTime 日期范例：2025-06-01 12:00:00
     */
    public static int getDaysInMonthOf(String  dateTime) {
        // 格式化时间，把时间文本转为毫秒
        long time = TimeUtils.string2Millis(dateTime, "yyyy-MM-dd HH:mm:ss");
        // 年份：2025
        String year = TimeUtils.millis2String(time, "yyyy");
        // 月份：01
        String month = TimeUtils.millis2String(time, "MM");
        // The text must be yyyy-MM-dd HH:mm:ss; the parsed year and month go to getDaysInMonth, so
        // "2025-02-10 08:00:00" gives 28.
        return getDaysInMonth(Integer.parseInt(year), Integer.parseInt(month));
    }

    /**
     * 获取2个日期的间隔月份数
     * @param start 开始时间，格式：2025-06-01
     * @param end 结束时间，格式：2025-06-01 12:00:00
     */
    public static float getMonthsBetween(String start, String end) {
        // An empty start returns -1; start is read as yyyy-MM-dd and end as yyyy-MM-dd HH:mm:ss,
        // so each must have exactly that shape.
        if (TextUtils.isEmpty(start)) return -1;
        // 解析时间
        int[] first = parseDateParts(start, "yyyy-MM-dd");
        int[] last = parseDateParts(end, "yyyy-MM-dd HH:mm:ss");

        // 计算月份
        int months = 0;
        int months0 = (last[0] - first[0]) * 12; // 相差年数，转为月
        int months1 = last[1] - first[1]; // 相差月份
        int days1 = last[2] - first[2]; // 相差天数，可能为负

        // 相差天数按结束日期所在月份的天数折算为月
        int lastDaysOfMonth = getDaysInMonthOf(end);
        // Start 2025-01-10 and end 2025-03-05 12:00:00 give 2 whole months and -5 days; March has
        // 31 days, so the result is 2 - 5/31, about 1.84.
        float oaDays = (float) days1 / lastDaysOfMonth;
        months = months0 + months1;

        // The time of day in end does not enter the sum.
        return (months + oaDays);
    }

    public static String getCurrentDateTime() {
        String result;
        // Uses the locale set for formatting, which can differ from the display locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT));
        result = format.format(new Date());
        return result;
    }
}
