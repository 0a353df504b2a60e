// Stand-in for libmygvoice, the native voice echo canceller behind
// com.iot.gvoice.interfaces.GvoiceJNIBridge: it can't load on the JVM and is served nowhere. Under
// Robolectric this shadow runs GvoiceJNIBridge's native methods
// (src/test/resources/robolectric.properties). A plain stand-in: set-up succeeds when the model file
// is there, and cancellation, having no echo model, returns the input unchanged.
package libmygvoice;

import com.iot.gvoice.interfaces.GvoiceJNIBridge;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GvoiceJNIBridge.class)
public class ShadowGvoiceJNIBridge {

    @Implementation
    protected static int initNative(String file) {
        return new File(file).isFile() ? 0 : -1;
    }

    @Implementation
    protected static byte[] cancellation(byte[] input, byte[] farend) {
        return input.clone();
    }

    @Implementation
    protected static void destroyNative() {
    }
}
