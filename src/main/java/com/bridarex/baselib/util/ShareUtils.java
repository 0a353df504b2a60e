/*
 * Shares a video through the system chooser. The file path becomes a content URI from FileProvider
 * under the authority "<package name>.fileprovider", which must match a provider declared in the
 * manifest. FileProvider throws IllegalArgumentException for a file outside that provider's
 * configured paths. The read and write grant flags let the receiving app open the URI.
 */
package com.bridarex.baselib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ShareUtils {
    public static Uri getFileUri(Context context, File outVideoFile) {

        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", outVideoFile);
    }

    public static void shareVideo(Context context, String videoPath, String shareTitle) {
        File f = new File(videoPath);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri uri = getFileUri(context, f);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(shareIntent, shareTitle));
    }
}
