/*
 * Immutable holder of one string, set at construction and read through getLabel.
 */
package app.reminder;

/**
 * 事件：设备回复的一条 IO 控制文本。
 */
public class LabelHolder {
    private final String label;

    public LabelHolder(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
