/*
 * Returns the app's folder under the external files directory, named by the app_name string, or
 * AppConstants.defaultPath when getExternalFilesDir gives null.
 */
package app.config;

import android.content.Context;

import com.bridarex.baselib.R;

import java.io.File;

public class StoragePaths {

    public static String getAppDirectory(Context context) {
        File external = context.getExternalFilesDir("");
        if (external != null) {
            return external.getAbsolutePath() + File.separator + context.getResources().getString(R.string.app_name);
        }
        return AppConstants.defaultPath;
    }
}
