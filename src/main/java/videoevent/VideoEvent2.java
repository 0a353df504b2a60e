/*
 * Mutable record for one row of the video_event table, filled by VideoEventStore.queryEvents with
 * a timestamp, record length, eat start and end values and a gm_zone value.
 */
package videoevent;

/**
 * Description: 事件
 */
public class VideoEvent2 {

    public long timestamp;

    public long recordLength;

    public long eatStart;

    public long eatEnd;

    /**
     * queryEvents copies the gm_zone of the highest-id row into every event of one result, so the
     * value is per query, not per row.
     */
    public float gmZone;

    public long getEatEnd() {
        return eatEnd;
    }

    public void setEatEnd(long eatEnd) {
        this.eatEnd = eatEnd;
    }

    public long getEatStart() {
        return eatStart;
    }

    public void setEatStart(long eatStart) {
        this.eatStart = eatStart;
    }

    public float getGmZone() {
        return gmZone;
    }

    public void setGmZone(float gmZone) {
        this.gmZone = gmZone;
    }

    public long getRecordLength() {
        return recordLength;
    }

    public void setRecordLength(long recordLength) {
        this.recordLength = recordLength;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
