/*
 * Extends b_2 with float, two boolean and DashPathEffect accessors; d_2, g_2 and k_2 extend it.
 */
package j6;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.data.Entry;

public interface h_2<T extends Entry> extends b_2<T> {
    float D();

    boolean R0();

    boolean U0();

    DashPathEffect j0();
}
