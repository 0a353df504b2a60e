/*
 * Static helpers for media entries and their server requests. downloadDiaryPic works out a local
 * file name and a date folder from a remote path, then either downloads the file through OssUtils
 * or deletes the local copy. Its callback, onPicDownloaded, may decrypt the file in place,
 * register it with the media scanner and copy it to the home picture folder. buildMarvellousParams
 * builds the request map, and getLikeUrl and buildLikeParams forward to getLikePicPath and
 * buildMarvellousParams.
 */
package com.bridarex.device.util;

import com.bridarex.baselib.util.ScreenUtils;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.bridarex.baselib.filter.ImageDecrypt;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.device.R;
import com.tencent.mmkv.MMKV;

import app.config.AppConstants;
import app.config.ServerConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RequestParamUtil {

    /**
     * 下载时间日记中存储的视频或图片数据
     *
     * @param isDownload 是否下载数据
     * @param eventTime  时间日记信息中的事件时间
     */
    public static void downloadDiaryPic(Context context, boolean isDelete, boolean isDownload, String pic,
                                        String eventTime, String secretKey, byte[] timeStampByte) {
        // Read once per call with a default of true. The callback captures this value, so a change
        // during the download has no effect on it.
        boolean isDisplay = MMKV.defaultMMKV().decodeBool("time_diary_like_setting", true);
        // The file name is the text after the last slash, so a/b/cam_1700000000.jpg gives
        // cam_1700000000.jpg; a path with no slash is used whole.
        String packagePath = pic.substring(pic.lastIndexOf("/") + 1);
        String localDate;
        // 对内容进行解析异常处理 -->格式化为yyyy-MM-dd
        try {
            String timeStamp;
            // 文件名带下划线时，时间戳位于最后一个下划线之后
            if (packagePath.contains("_")) {
                // Takes the text between the last underscore and the first dot, so
                // cam_1700000000.jpg gives 1700000000. A name with no dot, or with a dot before
                // the underscore, throws here and goes to the fallback.
                timeStamp = packagePath.substring(packagePath.lastIndexOf("_") + 1, packagePath.indexOf("."));
            } else {
                timeStamp = packagePath.substring(0, packagePath.indexOf("."));
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The timestamp is read as seconds, converted to milliseconds and formatted in the
            // default time zone.
            localDate = simpleDateFormat.format(new Date(Long.parseLong(timeStamp) * 1000));
        } catch (Exception e) {
            new StringBuilder().append("解析文件路径中的时间戳出现异常[").append(e.getMessage()).append("]");
            // Any failure above, including a non-numeric timestamp, falls back to eventTime: the
            // part before the first T, or the whole string when it has no T.
            if (eventTime.contains("T")) {
                localDate = eventTime.substring(0, eventTime.indexOf("T"));
            } else {
                localDate = eventTime;
            }
        }
        String targetDirectory = getUserDir(context) + File.separator + localDate;
        FileUtils.createOrExistsDir(targetDirectory);
        String downloadPath = targetDirectory + File.separator + packagePath;
        String homePicDir = AppConstants.HOME_PIC_DIR;
        FileUtils.createOrExistsDir(homePicDir);
        String copyOssPath = homePicDir + File.separator + packagePath;
        // When isDownload is false, nothing is fetched and the file at the computed local path is
        // deleted.
        if (isDownload) {
            OssUtils.downFromOSS(pic, downloadPath, localPath -> onPicDownloaded(isDelete, context, downloadPath,
                    secretKey, timeStampByte, isDisplay, copyOssPath, localPath));
        } else {
            FileUtils.delete(downloadPath);
        }
    }

    /**
     * 下载完成后解密并复制到首页
     */
    public static kotlin.Unit onPicDownloaded(boolean isDelete, Context context, String downloadPath, String secretKey,
                                         byte[] timeStampByte, boolean isDisplay, String copyOssPath, String localPath) {
        // With an empty localPath the method does nothing.
        if (!TextUtils.isEmpty(localPath)) {
            // isDelete only rescans the downloaded file and skips both decryption and the home
            // copy.
            if (isDelete) {
                ScreenUtils.scanMediaFile(context, downloadPath);
            } else {
                if (!TextUtils.isEmpty(secretKey)) {
                    // Decrypts in place, writing over the downloaded file. secretKey must be a
                    // decimal int or parseInt throws, and an empty key skips everything below.
                    int decryptResult = ImageDecrypt.decryptFile(localPath, localPath,
                            Integer.parseInt(secretKey), timeStampByte);
                    if (decryptResult == 0) {
                        ScreenUtils.scanMediaFile(context, downloadPath);
                    }
                    // The home copy and its toast run whatever decryptResult was; only the media
                    // scan depends on a result of 0.
                    if (isDisplay) {
                        ScreenUtils.copyFile(context, downloadPath, copyOssPath, success -> showAddToHomeTips(context, success));
                    } else {
                        ToastUtil.show(context, context.getString(R.string.device_add_to_home));
                    }
                }
            }
        }
        // Returns kotlin.Unit so the lambda given to downFromOSS can return this call directly.
        return kotlin.Unit.INSTANCE;
    }


    /**
     * 获取用户图片等资源的存放路径
     */
    public static String getUserDir(Context context) {
        String userId = SpUtils.getString(context, "USERUID");
        // The per-user folder is the id saved under USERUID, placed under
        // AppConstants.USER_FILE_DIR.
        return AppConstants.USER_FILE_DIR + File.separator + userId;
    }

    /**
     * 获取likePicPath
     */
    public static String getLikePicPath(){
        return ServerConfig.getServerPath("event/pic/like", 0);
    }

    /** getLikePicPath under the name that the like screens call. */
    public static String getLikeUrl() {
        return getLikePicPath();
    }

    /** buildMarvellousParams under the name that the like screens call. */
    public static HashMap<String, String> buildLikeParams(String babyId, String likeId, String status, String userId, String deviceId,
                                                          String type, String praiseAnalysis, String marvellousTime, String thumbnail,
                                                          String img, String secretName, String video) {
        return buildMarvellousParams(babyId, likeId, status, userId, deviceId, type, praiseAnalysis, marvellousTime,
                thumbnail, img, secretName, video);
    }

    public static void showAddToHomeTips(Context context, boolean isAdd) {
        // A failed copy shows nothing.
        if (isAdd) {
            ToastUtil.showMultiCenter(context, context.getString(R.string.device_add_to_home), context.getString(R.string.device_add_to_home_tips));
        }
    }

    /**
     * 构建请求参数
     */
    public static HashMap<String, String> buildMarvellousParams(String babyId, String likeId, String status, String userId, String deviceId,
                                                                String type, String praiseAnalysis, String marvellousTime, String thumbnail,
                                                                String img, String secretName, String video) {
        HashMap<String, String> params = new HashMap<>();
        // The first five keys are put on every call, even with null values, which HashMap accepts;
        // the rest are added only when not null.
        params.put("babyId", babyId);
        params.put("likeId", likeId);
        params.put("status", status);
        params.put("userId", userId);
        params.put("deviceId", deviceId);
        if (type != null) {
            params.put("type", type);
        }
        if (praiseAnalysis != null) {
            params.put("praiseAnalysis", praiseAnalysis);
        }
        if (marvellousTime != null) {
            // A time containing a T becomes space-separated and loses any fraction from the first
            // dot, so a time part of 10:20:30.500 after the T becomes 10:20:30. A time without a T
            // is sent unchanged.
            if (marvellousTime.contains("T")) {
                marvellousTime = marvellousTime.replace("T", " ");
                int dotIndex = marvellousTime.indexOf(".");
                if (dotIndex >= 0) {
                    marvellousTime = marvellousTime.substring(0, dotIndex);
                }
            }
            params.put("marvellousTime", marvellousTime);
        }
        if (thumbnail != null) {
            params.put("thumbnail", thumbnail);
        }
        if (img != null) {
            params.put("img", img);
        }
        if (secretName != null) {
            params.put("secretName", secretName);
        }
        if (video != null) {
            params.put("video", video);
        }
        return params;
    }
}
