// Stand-in for libImageDecrypt: binds ImageDecrypt's native method to ImageDecryptLib under Robolectric.
package libimagedecrypt;

import com.bridarex.baselib.filter.ImageDecrypt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageDecrypt.class)
public class ShadowImageDecrypt {
    @Implementation
    protected static int decryptFile(String srcPath, String destPath, int type, byte[] key) {
        return ImageDecryptLib.decryptFile(srcPath, destPath, key, type);
    }
}
