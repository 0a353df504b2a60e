package com.bridarex.baselib.util;

import java.io.File;

/**
 * The size of a file, or of a folder with everything in it, in a chosen unit: 1 bytes, 2 KB,
 * 3 MB, 4 GB. A missing file has size 0.
 */
public class FileSizeUtils {

    public static double getFileSize(String path, int unit) {
        long bytes = sizeOf(new File(path));
        switch (unit) {
            case 2:
                return bytes / 1024.0;
            case 3:
                return bytes / (1024.0 * 1024);
            case 4:
                return bytes / (1024.0 * 1024 * 1024);
            default:
                return bytes;
        }
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }
}
