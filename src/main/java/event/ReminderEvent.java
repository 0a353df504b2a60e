package event;

/**
 * Event posted by the daily moments' picture page after a like (isLike) or deletion (isDelete):
 * the device in data, babyIds the moments' ids, status the new liked status. The daily moments
 * page reloads its list on it.
 */
public class ReminderEvent {
    public final boolean isDelete;
    public final boolean isLike;
    public final String data;
    public final int type;
    public final String babyIds;
    public final String status;

    public ReminderEvent(boolean isDelete, boolean isLike, String data, int type, String babyIds, String status) {
        this.isDelete = isDelete;
        this.isLike = isLike;
        this.data = data;
        this.type = type;
        this.babyIds = babyIds;
        this.status = status;
    }
}
