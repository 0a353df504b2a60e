/*
 * Immutable holder of one boolean, fixed at construction and read through isEnabled.
 */
package app.reminder;

/**
 * 事件：视频可用（收到有画面的帧后发出）。
 */
public class EnabledFlag {
    private final boolean enabled;

    public EnabledFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
