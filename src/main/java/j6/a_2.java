/*
 * Extends b_2 for BarEntry data, adding float, boolean, String-array and int accessors.
 */
package j6;

import com.github.mikephil.charting.data.BarEntry;

public interface a_2 extends b_2<BarEntry> {
    float A();

    boolean D0();

    String[] F0();

    int e0();

    int p0();

    int r();

    int v0();
}
