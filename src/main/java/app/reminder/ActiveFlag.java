/*
 * Immutable holder of one boolean, fixed at construction and read through isActive.
 */
package app.reminder;

/**
 * 事件：音频可用（收到有画面的帧后发出）。
 */
public class ActiveFlag {
    private final boolean active;

    public ActiveFlag(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
