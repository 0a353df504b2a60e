/*
 * Immutable pair of a string key and any Object value, both set once at construction and read
 * through getters.
 */
package app.reminder;

/**
 * 事件：带名字的一个值（如 "camera" 与当前摄像机）。
 */
public class KeyValueNode {
    private final String key;
    private final Object value;

    public KeyValueNode(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
