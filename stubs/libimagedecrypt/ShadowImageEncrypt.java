// Stand-in for libImageDecrypt: binds ImageEncrypt's native method to ImageDecryptLib under Robolectric.
package libimagedecrypt;

import com.bridarex.baselib.filter.ImageEncrypt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageEncrypt.class)
public class ShadowImageEncrypt {
    @Implementation
    protected int encryptFile(String srcPath, String destPath, byte[] key) {
        return ImageDecryptLib.encryptImage(srcPath, destPath, 0, key);
    }
}
