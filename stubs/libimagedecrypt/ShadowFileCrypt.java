// Stand-in for libImageDecrypt: binds FileCrypt's native methods to ImageDecryptLib under Robolectric.
package libimagedecrypt;

import com.bridarex.baselib.filter.FileCrypt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FileCrypt.class)
public class ShadowFileCrypt {
    @Implementation
    protected int fileEncode(String tempImage, String tempCompress) {
        return ImageDecryptLib.fileEncode(tempImage, tempCompress);
    }

    @Implementation
    protected int fileDecode(String tempImage, String tempCompress) {
        return ImageDecryptLib.fileDecode(tempImage, tempCompress);
    }
}
