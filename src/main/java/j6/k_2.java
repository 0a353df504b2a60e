/*
 * Specializes h_2 for plain Entry, adding a float accessor and an o6.a_2 accessor.
 */
package j6;

import com.github.mikephil.charting.data.Entry;

public interface k_2 extends h_2<Entry> {
    float g0();

    o6.a_2 x0();
}
