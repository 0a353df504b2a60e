// Stand-in for libImageDecrypt: binds ImageEncrypt's native method to ImageDecryptLib under Robolectric.
package libimagedecrypt;

import com.bridarex.baselib.filter.ImageEncrypt;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageEncrypt.class)
public class ShadowImageEncrypt {
    /** The app reads a result above 0 as done (LocalFileUtils): the size of the written file. */
    @Implementation
    protected int encryptFile(String srcPath, String destPath, byte[] key) {
        int result = ImageDecryptLib.encryptImage(srcPath, destPath, 0, key);
        return result == 0 ? (int) new File(destPath).length() : result;
    }
}
