/*
 * Narrows e_2 with one int accessor; a_2, c_2 and h_2 extend it.
 */
package j6;

import com.github.mikephil.charting.data.Entry;

public interface b_2<T extends Entry> extends e_2<T> {
    int H0();
}
