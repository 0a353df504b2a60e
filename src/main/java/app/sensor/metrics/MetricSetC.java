/*
 * Declares int getters to implement; getDefaultH returns 0 unless overridden.
 */
package app.sensor.metrics;

public interface MetricSetC
{

    default int getDefaultH() {
        return 0;
    }

    int getMetricB();
    int getMetricL();
    int getMetricN();

    int getMetricLowerB();
    int getMetricLowerC0();
    int getMetricLowerF0();
    int getMetricLowerH0();
    int getMetricLowerK();
    int getMetricLowerK0();
    int getMetricLowerN();
    int getMetricLowerU();
}
