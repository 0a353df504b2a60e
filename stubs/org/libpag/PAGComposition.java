// Stand-in for libpag (org.libpag): its native library does not load on the JVM.
// A composition of layers; the stand-in keeps only its size.
package org.libpag;

public class PAGComposition {
    protected int width;
    protected int height;

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
