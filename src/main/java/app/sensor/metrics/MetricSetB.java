/*
 * Declares int getters for an implementer to supply; two have defaults that return 0, and the rest
 * are abstract.
 */
package app.sensor.metrics;

public interface MetricSetB
{
    /**
     * Both defaults return a constant 0 and read no state. getMetricI has the same signature as
     * MetricSetA's, so a class implementing both interfaces provides one method for the two.
     */
    default int getDefaultMetric() {
        return 0;
    }
    default int getDefaultP() {
        return 0;
    }

    /**
     * Every getter from here down is abstract, so a concrete implementer must define each one.
     */
    int getMetricA();
    int getMetricC();
    int getMetricD();
    int getMetricE();
    int getMetricF();
    int getMetricG();
    int getMetricI();
    int getMetricJ();
    int getMetricK();
    int getMetricO();
    int getMetricQ();
    int getMetricS();
    int getMetricT();
    int getMetricU();
    int getMetricV();
    int getMetricX();
    int getMetricZ();

    int getMetricLowerA();
    int getMetricLowerA0();
    int getMetricLowerB0();
    int getMetricLowerC();
    int getMetricLowerD();
    int getMetricLowerD0();
    int getMetricLowerE();
    int getMetricLowerE0();
    int getMetricLowerF();
    int getMetricLowerG();
    int getMetricLowerG0();
    int getMetricLowerH();
    int getMetricLowerI0();
    int getMetricLowerJ();
    int getMetricLowerJ0();
    int getMetricLowerL();
    int getMetricLowerL0();
    int getMetricLowerM();
    int getMetricLowerM0();
    int getMetricLowerO();
    int getMetricLowerQ();
    int getMetricLowerR();
    int getMetricLowerS();
    int getMetricLowerT();
    int getMetricLowerV();
    int getMetricLowerW();
    int getMetricLowerX();
    int getMetricLowerY();
    int getMetricLowerZ();
}
