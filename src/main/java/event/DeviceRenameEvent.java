package event;

/**
 * Sticky event posted when a device's name or binding changed, so device lists reload.
 */
public class DeviceRenameEvent {
    public final String name;

    public DeviceRenameEvent(String name) {
        this.name = name;
    }
}
