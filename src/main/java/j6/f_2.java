/*
 * Specializes g_2 for plain Entry data, adding accessors that return LineDataSet.Mode,
 * DashPathEffect, a g6.d_2, floats, ints and booleans.
 */
package j6;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

public interface f_2 extends g_2<Entry> {
    float G();

    DashPathEffect I();

    int I0(int index);

    boolean P0();

    float S();

    float S0();

    LineDataSet.Mode W();

    boolean W0();

    int d();

    g6.d_2 l();

    boolean v();

    int z();
}
