package files;

import java.io.File;

/**
 * 文件工具。
 */
public class FileUtil {

    /** Creates the folders above path that do not exist yet. */
    public static void ensureParentDir(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
