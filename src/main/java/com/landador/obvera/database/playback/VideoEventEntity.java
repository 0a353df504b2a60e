/*
 * Holds one video_event row as filled by PlaybackDBHelper.getVideoEvent, with gm_zone taken from
 * the caller's argument. The string setters and getters turn null into an empty string, so readers
 * never get null for event type or detail.
 */
package com.landador.obvera.database.playback;

public class VideoEventEntity {

    private long timestamp;
    private String event_type;
    private String detail;
    private float gm_zone;

    public String getDetail() {
        return detail==null?"":detail;
    }

    public float getGm_zone() {
        return gm_zone;
    }

    public String getEvent_type() { return event_type ==null?"": event_type; }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDetail(String detail) {
        this.detail = detail==null?"":detail;
    }

    public void setGm_zone(float gm_zone) {
        this.gm_zone = gm_zone;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type==null?"":event_type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
