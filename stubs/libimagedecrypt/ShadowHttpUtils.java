// Stand-in for libImageDecrypt: binds HttpUtils' native methods to ImageDecryptLib under Robolectric.
package libimagedecrypt;

import com.bridarex.baselib.filter.HttpUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HttpUtils.class)
public class ShadowHttpUtils {
    @Implementation
    protected String postBody(String body, int mode) {
        return ImageDecryptLib.postBody(body, mode);
    }

    @Implementation
    protected String getBody(String key, String data, String appCode) {
        return ImageDecryptLib.getBody(key, data, appCode);
    }

    @Implementation
    protected String getTencentKey() {
        return ImageDecryptLib.tencentKey();
    }

    @Implementation
    protected String ossInfo(String key) {
        return ImageDecryptLib.ossInfo(key);
    }
}
