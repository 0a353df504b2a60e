/*
 * Immutable holder of one int, fixed at construction and read through getCount.
 */
package app.reminder;

/**
 * 事件：TUTK 会话或通道的状态码。
 */
public class CountHolder {
    private final int count;

    public CountHolder(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
