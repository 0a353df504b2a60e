// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), which no registry serves.
// A data set's entries (in x order) and their bounds.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> extends BaseDataSet<T> {

    /** Which entry to take when none lies exactly at the x asked for. */
    public enum Rounding {
        UP, DOWN, CLOSEST
    }

    protected List<T> mEntries;
    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;
    protected float mXMax = -Float.MAX_VALUE;
    protected float mXMin = Float.MAX_VALUE;

    public DataSet(List<T> entries, String label) {
        super(label);
        mEntries = entries == null ? new ArrayList<T>() : entries;
        calcMinMax();
    }

    @Override
    public void calcMinMax() {
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mXMin = Float.MAX_VALUE;
        for (T e : mEntries) {
            mXMin = Math.min(mXMin, e.getX());
            mXMax = Math.max(mXMax, e.getX());
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        }
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public int getEntryIndex(T e) {
        return mEntries.indexOf(e);
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public T getEntryForXValue(float xValue, float closestToY, Rounding rounding) {
        // closestToY is ignored in this stub; MPAndroidChart uses it to choose among entries that
        // share the same x.
        int index = getEntryIndex(xValue, rounding);
        return index < 0 ? null : mEntries.get(index);
    }

    /** The entry nearest to xValue, moved to the next one up or down as rounding asks. */
    public int getEntryIndex(float xValue, Rounding rounding) {
        if (mEntries.isEmpty()) return -1;
        int closest = 0;
        // A linear scan over all entries here, where MPAndroidChart runs a binary search that
        // relies on the entries being sorted by x.
        for (int i = 1; i < mEntries.size(); i++) {
            if (Math.abs(mEntries.get(i).getX() - xValue) < Math.abs(mEntries.get(closest).getX() - xValue)) {
                closest = i;
            }
        }
        float x = mEntries.get(closest).getX();
        if (rounding == Rounding.UP && x < xValue && closest < mEntries.size() - 1) closest++;
        if (rounding == Rounding.DOWN && x > xValue && closest > 0) closest--;
        return closest;
    }
}
