/*
 * Specializes g_2 for RadarEntry with float, int and boolean accessors.
 */
package j6;

import com.github.mikephil.charting.data.RadarEntry;

public interface j_2 extends g_2<RadarEntry> {
    float F();

    float a();

    int f();

    float h();

    int j();

    int p();

    boolean u();
}
