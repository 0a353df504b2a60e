/*
 * Root of the j6 data-set interfaces, generic in the Entry subtype T; every other j6 interface
 * extends it directly or through b_2, h_2 or g_2. Its methods take or return T entries, indexes, x
 * and y floats with a DataSet.Rounding, Typeface, DashPathEffect, YAxis.AxisDependency and
 * Legend.LegendForm values, plus an isVisible check.
 */
package j6;

import android.graphics.DashPathEffect;
import android.graphics.Typeface;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface e_2<T extends Entry> {
    float A0();

    String B();

    void C(g6.e_2 formatter);

    float E();

    boolean E0();

    m6.a_2 H();

    void J(int value);

    YAxis.AxisDependency J0();

    void K0(boolean enabled);

    float M();

    int M0();

    g6.e_2 N();

    p6.e_2 N0();

    int O0();

    float Q();

    boolean Q0();

    T R(int index);

    m6.a_2 T0(int index);

    float V();

    int X(int index);

    Typeface d0();

    boolean f0();

    T h0(float x, float y, DataSet.Rounding rounding);

    int i0(int index);

    boolean isVisible();

    float k();

    float m();

    void m0(float value);

    int o(T entry);

    List<Integer> o0();

    void r0(float from, float to);

    DashPathEffect s();

    List<T> s0(float x);

    T t(float x, float y);

    void t0();

    boolean w();

    List<m6.a_2> w0();

    Legend.LegendForm x();

    void y(Typeface typeface);
}
