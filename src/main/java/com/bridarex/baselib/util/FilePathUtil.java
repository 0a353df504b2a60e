/*
 * Builds the on-disk paths for camera media, per-phone photo and video folders, PAG template
 * files, print crops and timestamped video files by joining a root directory with fixed and
 * caller-given segments through File.separator. Directory getters call FileUtils.createOrExistsDir
 * before returning, so a folder path they hand back already exists. The photo and video folders
 * share one layout: a root from AppConstants, then the value stored under "PHONE", then an
 * optional last segment. createMediaFile feeds buildMediaFileName with seconds parsed from an
 * incoming file name.
 */
package com.bridarex.baselib.util;

import android.content.Context;
import android.text.TextUtils;

import app.config.AppConstants;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.SDCardUtils;


import java.io.File;
import java.util.Calendar;

/**
 * 文件路径管理工具类
 */
public class FilePathUtil {

    /**
     * Uses the app-specific files directory on external storage when SDCardUtils reports the card
     * usable from Environment, otherwise the internal app files directory; the PAG and print
     * folders hang off this value.
     */
    public static String getStorageRoot() {
        return SDCardUtils.isSDCardEnableByEnvironment() ? PathUtils.getExternalAppFilesPath() : PathUtils.getInternalAppFilesPath();
    }

    /**
     * Produces names shaped PREFIX_yyyyMMdd_HHmmss plus an extension, read in the device's default
     * time zone through Calendar. MONTH is zero-based, hence the +1, and each field below 10 gets
     * a leading zero. For example, month 3, day 5, hour 9, minute 7 and second 2 in year Y give
     * IMG_Y0305_090702.jpg, or MP4_Y0305_090702.mp4 when isVideo is true.
     */
    public static String buildMediaFileName(long timestampMillis, boolean isVideo) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampMillis);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        StringBuilder result = new StringBuilder();
        if (isVideo) {
            result.append("MP4_");
        } else {
            result.append("IMG_");
        }
        result.append(year);

        if (month < 10) {
            result.append('0');
        }
        result.append(month);

        if (day < 10) {
            result.append('0');
        }
        result.append(day);

        result.append('_');

        if (hour < 10) {
            result.append('0');
        }
        result.append(hour);

        if (minute < 10) {
            result.append('0');
        }
        result.append(minute);

        if (second < 10) {
            result.append('0');
        }
        result.append(second);

        if (isVideo) {
            result.append(".mp4");
        } else {
            result.append(".jpg");
        }

        return result.toString();
    }

    // ==================== 摄像机文件路径 ====================

    /**
     * 获取摄像机文件目录
     *
     * @param productType 设备类型
     * @return 目录路径
     */
    public static String getCameraFolder(int productType) {
        // Types 3, 5, 9 and 32 share one subfolder, 22 has its own, and any other type uses the
        // base Camera folder. Every branch passes the folder to FileUtils.createOrExistsDir before returning it.
        String baseCameraPath = PathUtils.getExternalDcimPath() + File.separator + "Camera";

        switch (productType) {
            case 3:
            case 5:
            case 9:
                String haimabaPath = baseCameraPath + File.separator + "海马爸比";
                FileUtils.createOrExistsDir(haimabaPath);
                return haimabaPath;

            case 22:
                String chairPath = baseCameraPath + File.separator + "餐椅";
                FileUtils.createOrExistsDir(chairPath);
                return chairPath;

            case 32:
                String haimabaPath2 = baseCameraPath + File.separator + "海马爸比";
                FileUtils.createOrExistsDir(haimabaPath2);
                return haimabaPath2;

            default:
                FileUtils.createOrExistsDir(baseCameraPath);
                return baseCameraPath;
        }
    }

    /**
     * 获取摄像机文件路径
     *
     * @param productType 设备类型
     * @param fileName    文件名
     * @return 完整路径
     */
    public static String getCameraFilePath(int productType, String fileName) {
        // Only the folder is created, as a side effect of getCameraFolder; the file itself is not.
        return getCameraFolder(productType) + File.separator + fileName;
    }

    // ==================== 照片路径 ====================

    /**
     * 获取照片目录
     */
    public static String getPhotoDirectory(Context context, String deviceId) {
        String path;
        // A null or empty deviceId drops the last segment, giving root/phone instead of
        // root/phone/deviceId.
        if (!TextUtils.isEmpty(deviceId)) {
            path = AppConstants.photoRootDir + File.separator + SpUtils.getString(context, "PHONE")
                    + File.separator + deviceId;
        } else {
            path = AppConstants.photoRootDir + File.separator + SpUtils.getString(context, "PHONE");
        }
        FileUtils.createOrExistsDir(path);
        return path;
    }

    /**
     * 创建照片文件路径
     */
    public static String createPhotoFilePath(Context context, String timestamp) {
        // The timestamp argument goes where getPhotoDirectory takes a device id, so when it is
        // non-empty it becomes the last folder segment.
        String filePath = getPhotoDirectory(context, timestamp) + File.separator
                + MediaFileNameHelper.createImageFileName();
        // Creates the file as well as its folder, so the returned path already exists.
        FileUtils.createOrExistsFile(filePath);
        return filePath;
    }

    // ==================== 视频路径 ====================

    /**
     * 获取视频目录
     */
    public static String getVideoDirectory(Context context, String deviceId) {
        String path;
        if (!TextUtils.isEmpty(deviceId)) {
            path = AppConstants.videoRootDir + File.separator + SpUtils.getString(context, "PHONE")
                    + File.separator + deviceId;
        } else {
            path = AppConstants.videoRootDir + File.separator + SpUtils.getString(context, "PHONE");
        }
        FileUtils.createOrExistsDir(path);
        return path;
    }

    /**
     * 创建视频文件路径
     */
    public static String createVideoFilePath(Context context, String timestamp) {
        // Uses the same layout as createPhotoFilePath, with the timestamp as the last folder under
        // the video root and an empty file created at the returned path.
        String filePath = getVideoDirectory(context, timestamp) + File.separator
                + MediaFileNameHelper.createVideoFileName();
        FileUtils.createOrExistsFile(filePath);
        return filePath;
    }

    // ==================== PAG模板路径 ====================

    /**
     * 获取PAG模板目录
     *
     * @param templateType 模板类型
     * @return 目录路径
     */
    public static String getPagTemplateDirectory(int templateType) {
        // Template type 2, for instance, maps to root/pag_template/2, where root comes from
        // getStorageRoot.
        String path = getStorageRoot() + File.separator
                + "pag_template" + File.separator + templateType;
        FileUtils.createOrExistsDir(path);
        return path;
    }

    /**
     * 获取PAG模板文件路径
     *
     * @param templateType 模板类型
     * @param fileName     文件名
     * @return 完整路径
     */
    public static String getPagTemplateFilePath(int templateType, String fileName) {
        String filePath = getPagTemplateDirectory(templateType)
                + File.separator + fileName;
        // Any file already at the returned path is removed while the folder is kept, so the caller
        // gets a path with nothing there yet.
        FileUtils.delete(filePath);
        return filePath;
    }

    // ==================== 打印照片路径 ====================

    /**
     * 获取打印照片目录
     */
    public static String getPrintPhotoCutDirectory() {
        String path = getStorageRoot() + File.separator + "PrintPhotoCut";
        FileUtils.createOrExistsDir(path);
        return path;
    }

    /**
     * 创建媒体文件的路径，生成的路径写入 bodyList[0]
     *
     * @param timeHex  子目录名
     * @param fileName 以秒级时间戳开头的文件名
     * @param bodyList 用于返回生成的文件路径
     * @return 对生成路径的检查结果
     */
    public static Boolean createMediaFile(Context context, String timeHex, String fileName, String[] bodyList) {
        // 创建video文件夹
        String DeviceDirectory = AppConstants.videoRootDir + File.separator
                + SpUtils.getString(context, "PHONE") + File.separator + timeHex;
        // The folder is created even when the name parsing below falls back to the current time.
        FileUtils.createOrExistsDir(DeviceDirectory);

        // 获取时间戳
        long timeMillis;
        try {
            // Takes the text before the first dot as seconds, e.g. "123.mp4" gives 123000 ms. With
            // no dot, indexOf returns -1 and substring throws; a null name or a non-numeric prefix
            // also throws, and each of these falls back to the current time.
            String timePart = fileName.substring(0, fileName.indexOf("."));
            timeMillis = Long.parseLong(timePart) * 1000;
        } catch (Exception e) {
            timeMillis = System.currentTimeMillis();
        }

        // bodyList needs at least one slot. The name always takes the video form MP4_...mp4,
        // whatever extension fileName had.
        bodyList[0] = DeviceDirectory + File.separator + buildMediaFileName(timeMillis, true);

        // Only checks the disk and creates nothing, so true means a file with this generated name
        // was already present.
        return FileUtils.isFileExists(bodyList[0]);
    }
}
