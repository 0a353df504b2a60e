/*
 * Immutable holder of one string, set at construction and read through getText.
 */
package app.reminder;

/**
 * 事件：由多段拼合而成的设备回复文本。
 */
public class TextWrapper {
    private final String text;

    public TextWrapper(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
