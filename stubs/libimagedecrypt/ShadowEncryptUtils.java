// Stand-in for libImageDecrypt: binds EncryptUtils' native methods to ImageDecryptLib under Robolectric.
package libimagedecrypt;

import com.bridarex.baselib.filter.EncryptUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EncryptUtils.class)
public class ShadowEncryptUtils {
    @Implementation
    protected String generatePassword(String time, String uri) {
        return ImageDecryptLib.generatePassword(time, uri);
    }

    @Implementation
    protected String encrypt(String str, String tag) {
        return ImageDecryptLib.encryptCommand(str, tag);
    }
}
