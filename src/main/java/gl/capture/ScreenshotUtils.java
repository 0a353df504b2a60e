/*
 * Reads a rectangle of the current GL framebuffer with glReadPixels and turns it into an ARGB_8888
 * Bitmap, so it needs a thread with a current GL context.
 */
package gl.capture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLException;

import java.nio.Buffer;
import java.nio.IntBuffer;

public class ScreenshotUtils {
    public static Bitmap readPixelsToBitmap(int x, int y, int width, int height) throws OutOfMemoryError {
        // Two int arrays of width*height are allocated here, which is where the declared
        // OutOfMemoryError can arise.
        int[] pixels = new int[(width * height)];
        int[] flipped = new int[width * height];
        IntBuffer buffer = IntBuffer.wrap(pixels);
        ((Buffer) buffer).position(0);

        try {
            GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            // flip vertically and swap the red and blue channels
            for (int row = 0; row < height; row++) {
                int srcOffset = width * row;
                // GL rows start at the bottom, so with height 4 source row 0 lands in destination
                // row 3.
                int dstOffset = width * (height - row - 1);
                for (int col = 0; col < width; col++) {
                    int pixel = pixels[srcOffset + col];
                    flipped[dstOffset + col] = (pixel & -16711936) | ((pixel << 16) & 16711680) | ((pixel >> 16) & 255);
                }
            }
            return Bitmap.createBitmap(flipped, width, height, Bitmap.Config.ARGB_8888);
        } catch (GLException e) {
            e.printStackTrace();
            // A GLException is printed and yields null, which callers must handle.
            return null;
        }
    }
}
