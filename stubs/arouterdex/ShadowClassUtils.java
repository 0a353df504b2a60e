// Stand-in for arouter-api's dex scan (ClassUtils.getFileNameByPackageName), by which ARouter.init
// finds the route tables of com.alibaba.android.arouter.routes: under Robolectric the app's classes
// lie on the JVM's class path, not in dex files, so the tables are listed from there. Bound under
// Robolectric by src/test/resources/robolectric.properties.
package arouterdex;

import android.content.Context;

import com.alibaba.android.arouter.utils.ClassUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(ClassUtils.class)
public class ShadowClassUtils {

    /**
     * The context argument goes unused here, whereas arouter's ClassUtils reads the app's dex
     * paths through it.
     */
    @Implementation
    protected static Set<String> getFileNameByPackageName(Context context, String packageName) throws IOException {
        Set<String> names = new HashSet<>();
        String dir = packageName.replace('.', '/');
        Enumeration<URL> urls = ShadowClassUtils.class.getClassLoader().getResources(dir);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    // Only entries directly in the package's folder are kept, and the folder
                    // branch below lists a single level as well, whereas arouter's scan also takes
                    // classes of subpackages.
                    if (name.startsWith(dir + "/") && name.indexOf('/', dir.length() + 1) < 0) {
                        addClass(names, name);
                    }
                }
            } else {
                File[] files;
                try {
                    files = new File(url.toURI()).listFiles();
                } catch (URISyntaxException e) {
                    continue;
                }
                for (File f : files == null ? new File[0] : files) {
                    addClass(names, dir + "/" + f.getName());
                }
            }
        }
        return names;
    }

    private static void addClass(Set<String> names, String path) {
        if (path.endsWith(".class")) {
            names.add(path.substring(0, path.length() - 6).replace('/', '.'));
        }
    }
}
