package event;

/**
 * EventBus message that liked moments of a device were deleted or had their liked status changed:
 * babyId holds their ids, comma separated, status the new liked status.
 */
public class MainRefreshEvent {
    public final boolean isDelete;
    public final boolean isStatusChanged;
    public final String deviceId;
    public final int type;
    public final String babyId;
    public final String status;

    public MainRefreshEvent(boolean isDelete, boolean isStatusChanged, String deviceId, int type,
                            String babyId, String status) {
        this.isDelete = isDelete;
        this.isStatusChanged = isStatusChanged;
        this.deviceId = deviceId;
        this.type = type;
        this.babyId = babyId;
        this.status = status;
    }
}
