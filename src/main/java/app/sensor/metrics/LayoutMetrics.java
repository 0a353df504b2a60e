/*
 * Declares four int getters for layout direction, text gravity and left and right insets.
 */
package app.sensor.metrics;

public interface LayoutMetrics
{
    int getLayoutDirection();
    int getTextGravity();
    int getLeftInset();
    int getRightInset();
}
