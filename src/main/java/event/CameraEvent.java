package event;

/**
 * Event posted by the live view before it opens the device settings: the camera under "camera".
 */
public class CameraEvent {
    public final String key;
    public final Object value;

    public CameraEvent(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
