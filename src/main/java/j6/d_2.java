/*
 * Specializes h_2 for CandleEntry, adding int, float and boolean accessors plus two returning
 * Paint.Style.
 */
package j6;

import android.graphics.Paint;

import com.github.mikephil.charting.data.CandleEntry;

public interface d_2 extends h_2<CandleEntry> {
    int G0();

    Paint.Style L();

    boolean L0();

    float P();

    int V0();

    int b();

    Paint.Style c0();

    boolean l0();

    float n();

    int z0();
}
