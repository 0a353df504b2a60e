/*
 * Specializes b_2 for BubbleEntry with two float accessors and one boolean accessor.
 */
package j6;

import com.github.mikephil.charting.data.BubbleEntry;

public interface c_2 extends b_2<BubbleEntry> {
    float B0();

    float a0();

    boolean c();
}
