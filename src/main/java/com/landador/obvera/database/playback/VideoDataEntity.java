/*
 * Holds one video_1min row as filled by PlaybackDBHelper.getVideoData. gm_zone is the value the
 * reader takes from the first row read, not from this row. Plain accessors with no checks.
 */
package com.landador.obvera.database.playback;

public class VideoDataEntity {

    private long timestamp;
    private int event_num;
    private int save_flag;
    private float gm_zone;

    public int getEvent_num() {
        return event_num;
    }

    public float getGm_zone() {
        return gm_zone;
    }

    public int getSave_flag() {
        return save_flag;
    }

    public long getTimestamp() {
        return timestamp;
    }


    public void setEvent_num(int event_num) {
        this.event_num = event_num;
    }

    public void setSave_flag(int save_flag) {
        this.save_flag = save_flag;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setGm_zone(float gm_zone) {
        this.gm_zone = gm_zone;
    }

}
