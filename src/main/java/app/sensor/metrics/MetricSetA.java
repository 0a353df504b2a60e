/*
 * Declares six abstract int getters; getMetricI is also declared in MetricSetB.
 */
package app.sensor.metrics;

public interface MetricSetA
{
    int getMetricM();
    int getMetricR();
    int getMetricW();
    int getMetricY();
    int getMetricI();
    int getMetricN0();
}
