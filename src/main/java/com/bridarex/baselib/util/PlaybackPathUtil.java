/*
 * Builds a playback folder path dataRoot/Playback/<type folder>/<userId>/<fileName>/, ending with
 * a separator, and supplies a fixed playback database file name.
 */
package com.bridarex.baselib.util;

import android.app.Application;

import app.config.AppConstants;

import com.blankj.utilcode.util.Utils;

import java.io.File;

/*
    工具类
*/

public class PlaybackPathUtil {
    // 获取回放目录
    public static String buildPlaybackDirectory(String userId, int type, String fileName) {
        // Utils.getApp supplies the Application that AppConstants.getDataRoot needs, so callers
        // pass no Context.
        Application app = Utils.getApp();

        StringBuilder path = new StringBuilder();
        path.append(AppConstants.getDataRoot(app));
        path.append(File.separator);
        path.append("Playback");
        path.append(File.separator);
        // Types 5 and 32 share BABYPRO, and unlisted types use DEFAULT. For example, type 22,
        // userId u1 and fileName f give root/Playback/CHAIR/u1/f/. Nothing is created on disk
        // here.
        switch (type) {
            case 3:
                path.append("BABY");
                break;
            case 5:
                path.append("BABYPRO");
                break;
            case 22:
                path.append("CHAIR");
                break;
            case 9:
                path.append("BABY2");
                break;
            case 32:
                path.append("BABYPRO");
                break;
            default:
                path.append("DEFAULT");
                break;
        }
        path.append(File.separator);
        path.append(userId);

        path.append(File.separator);
        path.append(fileName);
        path.append(File.separator);

        return path.toString();
    }

    // 获取回放数据库文件名
    public static String getPlaybackDbFileName() {
        return "PlaybackFile.db";
    }
}
