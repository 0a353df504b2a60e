package app.config;

import android.content.Context;
import android.os.Environment;

import com.blankj.utilcode.util.Utils;

import java.io.File;

/**
 * Where the app keeps its files. Everything of the app's own sits under FILE_ROOT, the app folder
 * of StoragePaths.
 */
public class AppConstants {

    public static final String LOG_TAG = "AIoTHD";

    /** Used by StoragePaths when shared storage is unavailable. */
    public static final String defaultPath = Utils.getApp().getFilesDir().getAbsolutePath();

    public static final String FILE_ROOT = StoragePaths.getAppDirectory(Utils.getApp());

    public static final String photoRootDir = FILE_ROOT + File.separator + "Photo";
    public static final String videoRootDir = FILE_ROOT + File.separator + "Video";
    public static final String DOWNLOAD_DIR = FILE_ROOT + File.separator + "Download";
    public static final String cacheDir = FILE_ROOT + File.separator + "Cache";
    public static final String CACHE_FOLDER = cacheDir;

    /** The root of shared storage, where "primary:" document ids point. */
    public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /** The app's private data folder. */
    public static String getDataRoot(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
