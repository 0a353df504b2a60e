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

    // The device pages' folders: the album and its caches, downloads, shares and the per-device
    // media kept under the user's folders.
    public static final String ALBUM_ROOT_PATH = FILE_ROOT + File.separator + "Album";
    public static final String ALBUM_DIR = ALBUM_ROOT_PATH;
    public static final String ALBUM_PATH = ALBUM_ROOT_PATH;
    public static final String GALLERY_PATH = ALBUM_ROOT_PATH;
    public static final String BABY_LIKE_DIR_CACHE_PRIVATE = cacheDir + File.separator + "BabyLike";
    public static final String IMAGE_DIR = cacheDir + File.separator + "Image";
    public static final String PICTURE_DIR = FILE_ROOT + File.separator + "Picture";
    public static final String HOME_PIC_DIR = FILE_ROOT + File.separator + "HomePicture";
    public static final String DEFAULT_LOCAL_PATH = DOWNLOAD_DIR;
    public static final String DOWNLOAD_ROOT_PATH = DOWNLOAD_DIR;
    public static final String downloadDir = DOWNLOAD_DIR;
    public static final String downloadPath = DOWNLOAD_DIR;
    public static final String DOWNLOAD_CACHE_DIR = cacheDir + File.separator + "Download";
    public static final String SHARE_DIR = cacheDir + File.separator + "Share";
    /** Pictures saved from the moments' beauty editor. */
    public static final String IMAGE_EDIT_DIR = cacheDir + File.separator + "ImageEdit";
    /** The moments' decrypted pictures, by user and device. */
    public static final String ALBUM_CACHE_DIR = cacheDir + File.separator + "Album";
    public static final String SHARE_PATH = SHARE_DIR;
    /** Cache folders that closing the account deletes with the rest of the cache. */
    public static final String CACHE_PATH_CONTACTS = cacheDir + File.separator + "Contacts";
    public static final String CACHE_PATH_VOLLEY = cacheDir + File.separator + "Volley";
    public static final String CACHE_PATH_FORECAST = cacheDir + File.separator + "Forecast";
    public static final String CACHE_PATH_LIVESTOCK = cacheDir + File.separator + "Livestock";
    public static final String MUSIC_DIR = FILE_ROOT + File.separator + "Music";
    public static final String MUSIC_URL = ServerConfig.baseUrl + "music";
    public static final String USER_FILE_DIR = FILE_ROOT + File.separator + "User";
    /** The time diary's folders, one per user: the local album by date, the capsule material and videos. */
    public static final String USER_DATA_ROOT = FILE_ROOT + File.separator + "TimeDiary";
    /** The time capsules' cover pictures, one folder per user. */
    public static final String THUMBNAIL_ROOT = cacheDir + File.separator + "Thumbnail";
    public static final String cachePath = cacheDir;
    public static final String picturePath = photoRootDir;
    public static final String photoDir = photoRootDir;
    public static final String videoPath = videoRootDir;
    public static final String videoDir = videoRootDir;
    public static final String recordPath = videoRootDir + File.separator + "Record";
    public static final String snapshotPath = photoRootDir + File.separator + "Snapshot";
    public static final String alarmPicturePath = photoRootDir + File.separator + "Alarm";
    public static final String alarmVideoPath = videoRootDir + File.separator + "Alarm";
    public static final String cloudPicturePath = photoRootDir + File.separator + "Cloud";
    public static final String cloudVideoPath = videoRootDir + File.separator + "Cloud";
    public static final String faceDir = FILE_ROOT + File.separator + "Face";
    public static final String voiceDir = FILE_ROOT + File.separator + "Voice";
    public static final String coverDir = FILE_ROOT + File.separator + "Cover";
    public static final String docDir = FILE_ROOT + File.separator + "Doc";
    public static final String tempDir = cacheDir + File.separator + "Temp";
    public static final String logDir = FILE_ROOT + File.separator + "Log";
    public static final String exportDir = FILE_ROOT + File.separator + "Export";
    /** The event messages' pictures (alarm snapshots), by device. */
    public static final String EVENT_IMAGE_DIR = alarmPicturePath;
}
