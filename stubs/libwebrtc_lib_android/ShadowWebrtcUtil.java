// Stand-in for libwebrtc_lib_android, the native echo canceller behind
// com.bridarex.simtutk.util.WebrtcUtil: it can't load on the JVM and is served nowhere. Under
// Robolectric this shadow runs WebrtcUtil's native methods (src/test/resources/robolectric.properties).
// A plain stand-in: set-up succeeds, and the canceller, having no echo model, lets the captured
// sound through unchanged.
package libwebrtc_lib_android;

import com.bridarex.simtutk.util.WebrtcUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebrtcUtil.class)
public class ShadowWebrtcUtil {

    @Implementation
    protected static int init(int sampleRateHz, int analogLevel, int digitalLevel, int frameSize,
                              int noiseSuppressionLevel) {
        return 0;
    }

    @Implementation
    protected static void EchoCancellation(byte[] captureSignal, byte[] renderSignal, byte[] out) {
        System.arraycopy(captureSignal, 0, out, 0, Math.min(captureSignal.length, out.length));
    }
}
