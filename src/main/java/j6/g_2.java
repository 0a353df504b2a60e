/*
 * Extends h_2 with a Drawable accessor plus boolean, int and float accessors; f_2 and j_2 build on
 * it.
 */
package j6;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;

public interface g_2<T extends Entry> extends h_2<T> {
    Drawable K();

    boolean T();

    int e();

    int i();

    float q();
}
