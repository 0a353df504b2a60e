/*
 * A string key and any Object value, both final, set by the constructor and read through getKey
 * and getValue.
 */
package app.reminder;

/**
 * 事件：带名字的一个值（如 "camera" 与当前摄像机），发给 com.landador.obvera 的页面。
 */
public class KeyValueRecord {
    private final String key;
    private final Object value;

    public KeyValueRecord(String key, Object value) {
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
