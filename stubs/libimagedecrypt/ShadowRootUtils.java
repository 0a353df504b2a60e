// Stand-in for libImageDecrypt: binds RootUtils' native method to ImageDecryptLib under Robolectric.
package libimagedecrypt;

import com.bridarex.baselib.filter.RootUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RootUtils.class)
public class ShadowRootUtils {
    @Implementation
    protected boolean check() {
        return ImageDecryptLib.rooted();
    }
}
