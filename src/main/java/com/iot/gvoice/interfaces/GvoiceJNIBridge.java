/*
 * Loads the native library when the class is first used and exposes its init, cancellation and
 * destroy calls. init copies a bundled model asset into app-private storage and passes that path
 * to the native init. A result of 0 also fetches the shared ReportTickUtil, which onReport uses,
 * so onReport depends on an earlier successful init. destroy releases the native side and clears
 * that reference.
 */
package com.iot.gvoice.interfaces;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GvoiceJNIBridge {

    private static String TAG = "com.iot.gvoice.interfaces.GvoiceJNIBridge";
    private static String dseBinName = "dse_v1_239-119-oneref-e.nn";
    private static String dseBinSourcePath;
    private static ReportTickUtil reportTickUtil;

    static {
        System.loadLibrary("mygvoice");
    }

    /**
     * Overwrites any earlier copy on each call, streaming the asset in 4096-byte chunks; both
     * streams are closed in finally whether or not the copy succeeded.
     */
    private static void CopyDseSourceToDest(Context context) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().getAssets().open(dseBinName);
            dseBinSourcePath = context.getFilesDir().getAbsolutePath() + File.separator + dseBinName;
            File outFile = new File(dseBinSourcePath);
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (Exception e) {
            // a failed copy leaves no model path, so init returns -2
            dseBinSourcePath = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e1) {
                    // ignored
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e2) {
                    // ignored
                }
            }
        }
    }

    //init
    public static int init(Context context) {
        //copy dse_v1_239-119-oneref-e.nn to local
        CopyDseSourceToDest(context);

        //dseBinSourcePath is empty
        if (TextUtils.isEmpty(dseBinSourcePath)) {
            // -2 marks a missing model copy, kept apart from whatever initNative returns.
            return -2;
        }

        int init = initNative(dseBinSourcePath);

        // The reference is set only after a 0 result. After destroy, a later successful init
        // fetches it again, and getInstance returns the same singleton, so its reported state
        // carries over.
        if (0 == init && reportTickUtil == null) {
            reportTickUtil = ReportTickUtil.getInstance(context);
        }

        return init;
    }

    public static native int initNative(String file);

    public static native byte[] cancellation(byte[] input, byte[] farend);

    //convenient method
    public static void onReport() {
        reportTickUtil.reportTick();
    }

    //destory
    public static void destroy() {
        destroyNative();
        reportTickUtil = null;
    }

    private static native void destroyNative();
}
