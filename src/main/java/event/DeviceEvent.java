package event;

/**
 * Event posted by the live view before it opens the device settings: the device record under "dev".
 */
public class DeviceEvent {
    public final String key;
    public final Object value;

    public DeviceEvent(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
