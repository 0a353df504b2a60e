// Stand-in for libImageDecrypt: binds B64Codec's native method to ImageDecryptLib under Robolectric.
package libimagedecrypt;

import com.bridarex.baselib.filter.B64Codec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(B64Codec.class)
public class ShadowB64Codec {
    @Implementation
    protected String encode(String data) {
        return ImageDecryptLib.base64(data);
    }
}
