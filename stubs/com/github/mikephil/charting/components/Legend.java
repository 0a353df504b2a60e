// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), which no registry serves.
// The key below the chart: one coloured square and label per data set.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
