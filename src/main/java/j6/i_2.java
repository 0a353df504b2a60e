/*
 * Extends e_2 directly for PieEntry, without b_2, adding float, boolean and int accessors and two
 * returning PieDataSet.ValuePosition.
 */
package j6;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public interface i_2 extends e_2<PieEntry> {
    float C0();

    boolean O();

    int U();

    float Y();

    float Z();

    PieDataSet.ValuePosition b0();

    float g();

    PieDataSet.ValuePosition k0();

    boolean n0();

    float q0();

    boolean u0();

    float y0();
}
