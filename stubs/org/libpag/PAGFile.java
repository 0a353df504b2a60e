// Stand-in for libpag (org.libpag): its native library does not load on the JVM.
// Load reads the file (or asset); a file that decodes as an image gives its size and picture,
// which the PAG views then show. Load returns null when the file can't be read.
package org.libpag;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PAGFile extends PAGComposition {
    private static final String ASSET_PREFIX = "assets://";
    private final String path;
    private final byte[] bytes;

    private PAGFile(String path, byte[] bytes) {
        this.path = path;
        this.bytes = bytes;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        width = Math.max(options.outWidth, 0);
        height = Math.max(options.outHeight, 0);
    }

    public static PAGFile Load(AssetManager manager, String fileName) {
        try (InputStream in = manager.open(fileName)) {
            return new PAGFile(ASSET_PREFIX + fileName, read(in));
        } catch (IOException e) {
            return null;
        }
    }

    public static PAGFile Load(String path) {
        if (path == null) return null;
        try (InputStream in = new FileInputStream(path)) {
            return new PAGFile(path, read(in));
        } catch (IOException e) {
            return null;
        }
    }

    /** A path as given to Load, or "assets://" and the asset's name. */
    static PAGFile load(android.content.Context context, String path) {
        return path != null && path.startsWith(ASSET_PREFIX)
                ? Load(context.getAssets(), path.substring(ASSET_PREFIX.length())) : Load(path);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public String path() {
        return path;
    }

    /** The picture of the file, or null when it is not an image. */
    Bitmap picture() {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
