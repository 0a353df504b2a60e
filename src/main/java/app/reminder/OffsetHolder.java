/*
 * Immutable holder of one int, set at construction and read through getOffset.
 */
package app.reminder;

/**
 * 事件：视频流停顿（粘性发布）。
 */
public class OffsetHolder {
    private final int offset;

    public OffsetHolder(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }
}
